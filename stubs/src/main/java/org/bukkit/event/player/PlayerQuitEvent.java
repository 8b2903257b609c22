/*
 * Stand-in for the Bukkit API's PlayerQuitEvent: a player leaves; the server shows the quit message
 * to those still online unless a handler set it to null.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent
{
	private String quitMessage;

	public PlayerQuitEvent(Player who, String quitMessage)
	{
		super(who);
		this.quitMessage = quitMessage;
	}

	public String getQuitMessage()
	{
		return quitMessage;
	}

	public void setQuitMessage(String quitMessage)
	{
		this.quitMessage = quitMessage;
	}
}
