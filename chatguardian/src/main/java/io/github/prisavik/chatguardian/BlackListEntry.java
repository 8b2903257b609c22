/*
 * Holds one blacklist entry that a player is building over several chat steps, with its progress
 * and action.
 */
package io.github.prisavik.chatguardian;

public class BlackListEntry
{
	public String word = null;
	public String penaltyType = null;
	public String penaltyTime = null;
	public String penaltyReason = null;
	public String staffMessage = null;
	public boolean finished = false;
	public int step = 0;
	public EntryActionType action = EntryActionType.ADD;
}
