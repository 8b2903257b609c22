/*
 * Stand-in for the Bukkit API's MemorySection: a section of a configuration held in memory, with
 * Bukkit's rules. Paths are dotted ("penalty.kick.command-format"); keys keep the order they were read
 * or set in; a nested section is a map; getString gives toString() of any value there, a section
 * included; set(path, null) removes the value.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemorySection implements ConfigurationSection
{
	protected final Map<String, Object> map;

	protected MemorySection(Map<String, Object> map)
	{
		this.map = map;
	}

	@Override
	public Map<String, Object> getValues(boolean deep)
	{
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : map.entrySet())
		{
			ConfigurationSection section = getConfigurationSection(entry.getKey());
			values.put(entry.getKey(), section == null ? entry.getValue() : section);
			if (deep && section != null)
			{
				for (Map.Entry<String, Object> child : section.getValues(true).entrySet())
				{
					values.put(entry.getKey() + "." + child.getKey(), child.getValue());
				}
			}
		}
		return values;
	}

	public Object get(String path)
	{
		Object value = map;
		for (String key : path.split("\\."))
		{
			if (!(value instanceof Map))
			{
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}

	public boolean contains(String path)
	{
		return get(path) != null;
	}

	public String getString(String path)
	{
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path)
	{
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path)
	{
		return Boolean.TRUE.equals(get(path));
	}

	public List<String> getStringList(String path)
	{
		List<String> strings = new ArrayList<String>();
		Object value = get(path);
		if (value instanceof List)
		{
			for (Object item : (List<?>) value)
			{
				// Every item is turned into a string, a nested map or a null item included, unlike
				// Bukkit, which keeps only strings and primitive wrappers.
				strings.add(String.valueOf(item));
			}
		}
		return strings;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value)
	{
		String[] keys = path.split("\\.");
		Map<String, Object> parent = map;
		for (int i = 0; i < keys.length - 1; i++)
		{
			Object child = parent.get(keys[i]);
			if (!(child instanceof Map))
			{
				if (value == null)
				{
					return;
				}
				child = new LinkedHashMap<String, Object>();
				parent.put(keys[i], child);
			}
			parent = (Map<String, Object>) child;
		}
		if (value == null)
		{
			parent.remove(keys[keys.length - 1]);
		}
		else
		{
			parent.put(keys[keys.length - 1], value);
		}
	}

	public ConfigurationSection createSection(String path)
	{
		set(path, new LinkedHashMap<String, Object>());
		return getConfigurationSection(path);
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path)
	{
		Object value = get(path);
		return value instanceof Map ? new MemorySection((Map<String, Object>) value) : null;
	}

	@Override
	public String toString()
	{
		// Gives the held map's keys and values, so getString on a section gives them too, unlike
		// Bukkit, which gives the class name, path and root.
		return map.toString();
	}
}
