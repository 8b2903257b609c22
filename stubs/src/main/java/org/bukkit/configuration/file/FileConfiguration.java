/*
 * Stand-in for the Bukkit API's FileConfiguration: a configuration read from and written to a YAML
 * file with snakeyaml, keeping the order of its keys.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends MemorySection
{
	public FileConfiguration()
	{
		super(new LinkedHashMap<String, Object>());
	}

	/**
	 * Replaces everything held with the file's contents.
	 */
	public void load(File file) throws IOException
	{
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			Object root = new Yaml().load(reader);
			map.clear();
			if (root instanceof Map)
			{
				map.putAll(withStringKeys((Map<?, ?>) root));
			}
		}
	}

	public void save(File file) throws IOException
	{
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new Yaml(options).dump(map).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * YAML may read a key such as 10 or yes as a number or a boolean; a configuration's keys are
	 * strings, so each is turned into one, in nested sections too.
	 */
	private static Map<String, Object> withStringKeys(Map<?, ?> yaml)
	{
		Map<String, Object> section = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> entry : yaml.entrySet())
		{
			Object value = entry.getValue();
			section.put(String.valueOf(entry.getKey()), value instanceof Map ? withStringKeys((Map<?, ?>) value) : value);
		}
		return section;
	}
}
