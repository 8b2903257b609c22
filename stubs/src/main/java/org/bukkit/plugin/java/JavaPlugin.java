/*
 * Stand-in for the Bukkit API's JavaPlugin: the base of a plugin's main class. Its data folder is
 * plugins/<name> below the working directory, and its config.yml is read and written there; the
 * default config.yml comes from the plugin's jar. The stand-in server calls init before onEnable.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin
{
	private Server server;
	private String name;
	private File dataFolder;
	private Logger logger;
	private final FileConfiguration config = new FileConfiguration();

	/**
	 * Stand-in only: gives the plugin its server and the name from its plugin.yml. The logger prints
	 * "[name] message" on the server console.
	 */
	public final void init(Server server, String name)
	{
		this.server = server;
		this.name = name;
		this.dataFolder = new File("plugins", name);
		this.logger = Logger.getAnonymousLogger();
		this.logger.setUseParentHandlers(false);
		this.logger.addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				Bukkit.getConsoleSender().sendMessage("[" + JavaPlugin.this.name + "] " + record.getMessage());
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
	}

	@Override
	public void onEnable()
	{
	}

	@Override
	public void onDisable()
	{
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}

	@Override
	public final String getName()
	{
		return name;
	}

	public final Server getServer()
	{
		return server;
	}

	public final Logger getLogger()
	{
		return logger;
	}

	public FileConfiguration getConfig()
	{
		return config;
	}

	public void saveConfig()
	{
		try
		{
			config.save(new File(dataFolder, "config.yml"));
		}
		catch (IOException e)
		{
			logger.severe("Could not save config.yml: " + e.getMessage());
		}
	}

	/**
	 * Copies the jar's config.yml into the data folder unless one is there already.
	 */
	public void saveDefaultConfig()
	{
		File configFile = new File(dataFolder, "config.yml");
		if (configFile.exists())
		{
			return;
		}
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml"))
		{
			if (in == null)
			{
				throw new IllegalArgumentException("The plugin's jar holds no config.yml");
			}
			dataFolder.mkdirs();
			Files.copy(in, configFile.toPath());
		}
		catch (IOException e)
		{
			logger.severe("Could not save the default config.yml: " + e);
		}
	}
}
