/*
 * Stand-in for the Bukkit API's HandlerList. It keeps, for the whole server as Bukkit's does, which
 * listeners are registered and by which plugin; the stand-in server calls their handlers from it.
 */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class HandlerList
{
	private static final Map<Listener, Plugin> registered = new LinkedHashMap<Listener, Plugin>();

	/**
	 * Stand-in only: records a listener, as PluginManager.registerEvents does on a real server.
	 */
	public static void register(Listener listener, Plugin plugin)
	{
		registered.put(listener, plugin);
	}

	/**
	 * Stand-in only: the registered listeners in the order they were registered.
	 */
	public static List<Listener> getRegisteredListeners()
	{
		return new ArrayList<Listener>(registered.keySet());
	}

	public static void unregisterAll(Plugin plugin)
	{
		registered.values().removeIf(plugin::equals);
	}

	public static void unregisterAll()
	{
		registered.clear();
	}
}
