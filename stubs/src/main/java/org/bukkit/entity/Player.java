/*
 * Stand-in for the Bukkit API's Player, with only the members that the plugin calls.
 * standin.StandInPlayer implements it.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender
{
	UUID getUniqueId();

	boolean isOp();

	boolean hasPermission(String name);
}
