/*
 * Stand-in for the Bukkit API's Plugin: what the server starts, stops and hands its commands to.
 */
package org.bukkit.plugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public interface Plugin
{
	String getName();

	void onEnable();

	void onDisable();

	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
