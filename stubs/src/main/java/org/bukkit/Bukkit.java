/*
 * Stand-in for the Bukkit API's Bukkit class: static access to the one running server, with only the
 * members that the plugin calls. The stand-in server in package standin sets it when it starts.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit
{
	private static Server server;

	private Bukkit()
	{
	}

	public static Server getServer()
	{
		return server;
	}

	public static void setServer(Server server)
	{
		Bukkit.server = server;
	}

	public static BukkitScheduler getScheduler()
	{
		return server.getScheduler();
	}

	public static Collection<? extends Player> getOnlinePlayers()
	{
		return server.getOnlinePlayers();
	}

	public static int broadcastMessage(String message)
	{
		return server.broadcastMessage(message);
	}

	public static ConsoleCommandSender getConsoleSender()
	{
		return server.getConsoleSender();
	}
}
