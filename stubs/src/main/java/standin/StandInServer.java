/*
 * Stand-in for a Minecraft server running Bukkit; no registry serves one. Started in a folder whose
 * plugins/ holds plugin jars, it loads each by its plugin.yml, enables it, ticks its scheduler 20
 * times a second and reads console lines:
 *   join NAME, op NAME, chat NAME TEXT (TEXT starting with / is a command), quit NAME, stop,
 *   and anything else as a console command.
 * Everything a player receives is printed as "[NAME] text", console messages as they are. Tests
 * use the same class: they load the plugin on their class path, send lines and advance ticks.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager
{
	/**
	 * Every line printed on the console, player messages included.
	 */
	public final List<String> output = new ArrayList<String>();
	private final StandInScheduler scheduler = new StandInScheduler();
	private final Map<String, StandInPlayer> online = new LinkedHashMap<String, StandInPlayer>();
	private final Set<String> ops = new HashSet<String>();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final List<Plugin> plugins = new ArrayList<Plugin>();
	private final ConsoleCommandSender console = new ConsoleCommandSender()
	{
		@Override
		public String getName()
		{
			return "CONSOLE";
		}

		@Override
		public void sendMessage(String message)
		{
			print(ChatColor.stripColor(message));
		}
	};

	/**
	 * A command from a plugin.yml, with the plugin that owns it and its usage text.
	 */
	private static class PluginCommand extends Command
	{
		private final Plugin owner;
		private final String usage;

		PluginCommand(String name, Plugin owner, String usage)
		{
			super(name);
			this.owner = owner;
			this.usage = usage;
		}
	}

	public StandInServer()
	{
		Bukkit.setServer(this);
		HandlerList.unregisterAll();
		new File("plugins").mkdirs();
	}

	public static void main(String[] args) throws InterruptedException
	{
		StandInServer server = new StandInServer();
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars)
		{
			try
			{
				server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
			}
			catch (Exception e)
			{
				server.print("Could not load " + jar + ": " + e);
				e.printStackTrace();
			}
		}
		server.print("Done: " + server.plugins.size() + " plugin(s) loaded. Type join, op, chat, quit, stop or a command.");
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() ->
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
			{
				for (String line = in.readLine(); line != null; line = in.readLine())
				{
					lines.add(line);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		// At most one console line a tick, so what a line schedules for the next tick comes before
		// the line after it, even when the lines are piped in.
		while (true)
		{
			String line = lines.poll();
			try
			{
				if (line != null && !server.line(line))
				{
					return;
				}
			}
			catch (RuntimeException e)
			{
				server.print("Could not run '" + line + "': " + e);
			}
			server.tick(1);
			Thread.sleep(50);
		}
	}

	/**
	 * Creates and enables the plugin whose plugin.yml the class loader holds, and takes its commands.
	 */
	public Plugin load(ClassLoader loader) throws Exception
	{
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml"))
		{
			description = new Yaml().load(in);
		}
		String name = String.valueOf(description.get("name"));
		Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
		JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
		plugin.init(this, name);
		Object commandsDescribed = description.get("commands");
		if (commandsDescribed instanceof Map)
		{
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) commandsDescribed).entrySet())
			{
				Map<?, ?> details = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : Collections.emptyMap();
				Object usage = details.get("usage");
				// The command's permission and permission-message entries are not read, so every
				// sender reaches onCommand, unlike Bukkit, which first checks the permission and
				// refuses a sender without it.
				PluginCommand command = new PluginCommand(String.valueOf(entry.getKey()), plugin, usage == null ? "/<command>" : usage.toString());
				commands.put(command.getName().toLowerCase(), command);
				Object aliases = details.get("aliases");
				for (Object alias : aliases instanceof List ? (List<?>) aliases : aliases == null ? Collections.emptyList() : Collections.singletonList(aliases))
				{
					commands.put(String.valueOf(alias).toLowerCase(), command);
				}
			}
		}
		print("Enabling " + name);
		plugin.onEnable();
		plugins.add(plugin);
		return plugin;
	}

	/**
	 * Runs one console line; false for stop, after every plugin is disabled.
	 */
	public boolean line(String line)
	{
		String[] words = line.trim().split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0])
		{
			case "join":
			{
				StandInPlayer player = new StandInPlayer(this, rest);
				// A name that is already online is replaced with no quit event, unlike Bukkit,
				// which kicks the player who joined earlier.
				online.put(rest, player);
				PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + rest + " joined the game");
				callEvent(event);
				if (event.getJoinMessage() != null)
				{
					broadcastMessage(event.getJoinMessage());
				}
				return true;
			}
			case "op":
				ops.add(rest);
				print("Made " + rest + " a server operator");
				return true;
			case "chat":
			{
				String[] nameAndText = rest.split(" ", 2);
				StandInPlayer player = online.get(nameAndText[0]);
				if (player == null || nameAndText.length < 2)
				{
					print("Use: chat NAME TEXT, for a player who has joined");
				}
				else if (nameAndText[1].startsWith("/"))
				{
					dispatchCommand(player, nameAndText[1].substring(1));
				}
				else
				{
					// The event is fired on the thread that runs line, before the broadcast,
					// whereas Bukkit fires it off the main server thread.
					AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, nameAndText[1]);
					callEvent(event);
					if (!event.isCancelled())
					{
						broadcastMessage("<" + player.getName() + "> " + event.getMessage());
					}
				}
				return true;
			}
			case "quit":
			{
				StandInPlayer player = online.remove(rest);
				if (player != null)
				{
					PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + rest + " left the game");
					callEvent(event);
					if (event.getQuitMessage() != null)
					{
						broadcastMessage(event.getQuitMessage());
					}
				}
				return true;
			}
			case "stop":
				// Plugins are disabled in load order and keep their listeners and scheduled tasks,
				// unlike Bukkit, which disables them in reverse order, unregistering each one's
				// listeners and cancelling its tasks.
				for (Plugin plugin : plugins)
				{
					plugin.onDisable();
				}
				print("Stopped");
				return false;
			default:
				dispatchCommand(console, line);
				return true;
		}
	}

	public void tick(int ticks)
	{
		for (int i = 0; i < ticks; i++)
		{
			scheduler.tick();
		}
	}

	public StandInPlayer player(String name)
	{
		return online.get(name);
	}

	boolean isOp(String name)
	{
		return ops.contains(name);
	}

	void print(String line)
	{
		System.out.println(line);
		output.add(line);
	}

	/**
	 * Calls each registered listener's @EventHandler methods that take this event, LOWEST first.
	 */
	private void callEvent(Event event)
	{
		for (EventPriority priority : EventPriority.values())
		{
			for (Listener listener : HandlerList.getRegisteredListeners())
			{
				// getMethods gives only public methods, so a non-public @EventHandler method is
				// never called here, unlike Bukkit, which also finds the class's declared ones.
				for (Method method : listener.getClass().getMethods())
				{
					EventHandler handler = method.getAnnotation(EventHandler.class);
					if (handler != null && handler.priority() == priority && method.getParameterCount() == 1
							&& method.getParameterTypes()[0].isInstance(event))
					{
						try
						{
							method.invoke(listener, event);
						}
						catch (InvocationTargetException | IllegalAccessException e)
						{
							print("Could not pass " + event.getClass().getSimpleName() + " to " + listener.getClass().getName() + ": " + e.getCause());
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine)
	{
		String[] words = commandLine.trim().split(" ");
		PluginCommand command = commands.get(words[0].toLowerCase());
		if (command == null)
		{
			// The sender is told nothing of an unknown command, unlike Bukkit, which sends it an
			// unknown-command message.
			print("Server runs: " + commandLine);
			return false;
		}
		try
		{
			if (!command.owner.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)))
			{
				sender.sendMessage(command.usage.replace("<command>", words[0]));
			}
		}
		catch (RuntimeException e)
		{
			sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
			print("Command '" + commandLine + "' failed: " + e);
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin)
	{
		HandlerList.register(listener, plugin);
	}

	@Override
	public PluginManager getPluginManager()
	{
		return this;
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers()
	{
		// Gives a copy of who is online now, whereas Bukkit gives a live view that cannot be
		// changed.
		return new ArrayList<StandInPlayer>(online.values());
	}

	@Override
	public StandInScheduler getScheduler()
	{
		return scheduler;
	}

	@Override
	public int broadcastMessage(String message)
	{
		for (StandInPlayer player : online.values())
		{
			player.sendMessage(message);
		}
		console.sendMessage(message);
		return online.size();
	}

	@Override
	public ConsoleCommandSender getConsoleSender()
	{
		return console;
	}
}
