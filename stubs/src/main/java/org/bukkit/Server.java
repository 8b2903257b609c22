/*
 * Stand-in for the Bukkit API's Server interface, with only the members that the plugin and the
 * Bukkit class call. standin.StandInServer implements it.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server
{
	PluginManager getPluginManager();

	Collection<? extends Player> getOnlinePlayers();

	boolean dispatchCommand(CommandSender sender, String commandLine);

	BukkitScheduler getScheduler();

	int broadcastMessage(String message);

	ConsoleCommandSender getConsoleSender();
}
