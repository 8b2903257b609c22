/*
 * Stand-in for the Bukkit API's ConfigurationSection, with only getValues, which the plugin calls
 * on a section. MemorySection implements it.
 */
package org.bukkit.configuration;

import java.util.Map;

public interface ConfigurationSection
{
	Map<String, Object> getValues(boolean deep);
}
