/*
 * Starts the stand-in server on the plugin of the test class path, with a fresh config.yml, the op
 * Bob and the player Eve online.
 */
package io.github.prisavik.chatguardian;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInServer;

abstract class ServerTest
{
	static final Path CONFIG = Path.of("plugins", "ChatGuardian", "config.yml");
	StandInServer server;

	@BeforeEach
	void startServer() throws Exception
	{
		Files.deleteIfExists(CONFIG);
		Files.deleteIfExists(CONFIG.resolveSibling("comment backup config.yml"));
		server = new StandInServer();
		server.load(getClass().getClassLoader());
		run("join Bob", "op Bob", "join Eve");
		server.player("Bob").received.clear();
		server.player("Eve").received.clear();
	}

	void run(String... lines)
	{
		for (String line : lines)
		{
			server.line(line);
		}
	}

	/**
	 * What the player receives while the lines run.
	 */
	List<String> replies(String player, String... lines)
	{
		server.player(player).received.clear();
		run(lines);
		return new ArrayList<String>(server.player(player).received);
	}

	/**
	 * Edits config.yml on disk and reloads it from the console.
	 */
	void editConfig(String text, String replacement) throws IOException
	{
		String config = Files.readString(CONFIG);
		assertTrue(config.contains(text), text);
		Files.writeString(CONFIG, config.replace(text, replacement));
		run("cg reload");
	}

	String onDisk(String path) throws IOException
	{
		FileConfiguration config = new FileConfiguration();
		config.load(new File(CONFIG.toString()));
		return config.getString(path);
	}
}
