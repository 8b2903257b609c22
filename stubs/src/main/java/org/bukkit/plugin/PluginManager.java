/*
 * Stand-in for the Bukkit API's PluginManager, with only registerEvents, which the plugin calls.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager
{
	void registerEvents(Listener listener, Plugin plugin);
}
