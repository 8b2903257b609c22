/*
 * Stand-in for the Bukkit API's AsyncPlayerChatEvent: a chat line that a player sends. Unless a
 * handler cancels it, the server shows the event's message to every online player.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent
{
	private String message;
	private boolean cancelled = false;

	public AsyncPlayerChatEvent(Player who, String message)
	{
		super(who);
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancel)
	{
		this.cancelled = cancel;
	}
}
