/*
 * Stand-in for the Bukkit API's BukkitScheduler: runs tasks on later server ticks, 20 a second.
 * standin.StandInScheduler implements it.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler
{
	BukkitTask runTask(Plugin plugin, Runnable task);

	BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

	BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);
}
