/*
 * Runs the chat-moderation plugin. On enable it loads the config through ConfigHandler, reads the
 * penalty section and registers the Events listener. onCommand dispatches the chatguard
 * subcommands (reload, mute, clear, blacklist, penalty) once each has passed the config's
 * commands-enabled list. Plugin-wide state lives in public fields shared with the other classes:
 * the global mute flag, the penalty map, the Blacklist and the per-player map of entries being
 * built. The message helpers add the configured chat prefix and translate & colour codes.
 * handleReload rebuilds all of this state in the same order as onEnable.
 */
package io.github.prisavik.chatguardian;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class ChatGuardian extends JavaPlugin
{
	public ConfigHandler config;
	/**
	 * Flipped by each mute command and set back to false by a timed unmute or a reload.
	 */
	public boolean globalChatMute = false;
	/**
	 * Top-level keys of the "penalty" section mapped to their values, loaded on enable and again
	 * on reload; "penalty list" shows only the keys.
	 */
	public Map<String, Object> penelties;
	public Blacklist blacklist = new Blacklist(this);
	/**
	 * In-progress blacklist entries keyed by player UUID: "add" stores a fresh one, "cancel"
	 * removes it and reload empties the whole map.
	 */
	public Map<UUID, BlackListEntry> addingBlacklistMap = new HashMap<UUID, BlackListEntry>();
	/**
	 * The unmute timer of the last timed mute, cancelled by an unmute or a reload.
	 */
	private BukkitTask task;
	
	@Override
	public void onEnable()
	{
		// The config handler must come first, because its constructor writes the default
		// config.yml if it is missing and loads it, so the "penalty" section read next exists.
		this.config = new ConfigHandler(this);
		this.penelties = getConfig().getConfigurationSection("penalty").getValues(false);
		getServer().getPluginManager().registerEvents(new Events(this), this);
	}

	@Override
	public void onDisable()
	{

	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		// The same handler serves all four command names, so each alias behaves identically.
		if (cmd.getName().equalsIgnoreCase("chatguard") || cmd.getName().equalsIgnoreCase("cg")
				|| cmd.getName().equalsIgnoreCase("cguard") || cmd.getName().equalsIgnoreCase("chatguardian"))
		{
			
			int count =0, hours =0, min = 0, sec = 0, totalSec =0;
			Player p = null;
			if (sender instanceof Player)
			{
				p = (Player) sender;
			}
			if (args == null || args.length < 1)
			{
				printHelp(sender);
				return true;
			}
			List<String> enabledCommands = this.config.getStringList("commands-enabled", true);
			// This check is exact-case, so a subcommand must match the spelling listed under
			// commands-enabled even though the branches below compare ignoring case.
			if (!enabledCommands.contains(args[0]))
			{
				printHelp(sender);
				return true;
			}
			if (args[0].equalsIgnoreCase("reload"))
			{
				// A null player means the console, which may always reload.
				if (p != null && !p.hasPermission("chatguardian.reload"))
				{
					noPermissionMessage(p);
				}
				else
				{
					handleReload(p);
				}
				return true;
			}
			if (args[0].equalsIgnoreCase("mute"))
			{
				
				if ((p == null) || (p.hasPermission("chatguardian.mute")))
				{
					String muteMessage = this.config.getString("chat-mute-message");
					String stateMessage = "";
					// An optional "-a" flag switches to the anonymous mute message, and "-s"
					// clears the message so nothing is broadcast; each flag adds one to count.
					if (args.length >= 2)
					{
						if (args[1].equalsIgnoreCase("-a")){
							count += 1;
							muteMessage = this.config.getString("chat-annmounous-mute-message");
						}
						else if (args[1].equalsIgnoreCase("-s")){
							stateMessage = "-s"; 
								muteMessage = ""; 
								count +=1;							
						}						
						
						// With a third argument the time string moves into args[1], so "/cg mute
						// -s 1h30m" parses "1h30m" with count 2.
						if (args.length >= 3){
							this.getLogger().info("got here: " +args[1]+ "--" + args[2]);
							args[1]= args[2];
							count +=1;
						}
						this.getLogger().info("count:"+count+"-- "+args[1]);
					    // A timer is parsed only for "flag plus time" (count 2) or a lone time
					    // argument (count 0); "/cg mute -a" alone gives count 1 and just toggles.
					    if (count == 2 || count == 0 ){
					    	try {
					    	// The time is peeled apart as hours, then minutes, then seconds. For
					    	// "1h30m", splitting on "h" gives ["1","30m"], so hours is 1 and
					    	// args[1] becomes "30m"; splitting that on "m" gives min 30. For
					    	// "45s", the "h" split leaves "45s", so hours is 0 and sec is 45.
					    	String[] hoursString =  args[1].toLowerCase().split("h");
					    	if((hoursString[0].contains("m"))|| (hoursString[0].contains("s")))
					    		{args[1] = hoursString[0];
					    		hours = 0;}
					    	else{
						  hours =Integer.valueOf(hoursString[0]);
					    	}if(hoursString.length>1){args[1] = hoursString[1];}
						if(args[1].contains("m")){
							String[] minString = args[1].toLowerCase().split("m");
							if(minString[0].contains("s")){
								min = 0;
								args[1] = minString[0];
							}else{
								min = Integer.valueOf(minString[0]);
							}
							if(minString.length>1){args[1] = minString[1];}
							
						}if(args[1].contains("s")){
							String[] secString = args[1].toLowerCase().split("s");
							// Text after the "s" is rejected, so "10s5" splits into two parts and
							// is reported as badly formatted.
							if(secString.length >1){sendMessage(p, ChatColor.RED + "The time string is not formatted correctly"); return true;}
							sec =Integer.valueOf(secString[0]);
						
					    }
					    	} catch (Exception e) {
					    		sendMessage(p, ChatColor.RED + "The time string is not formatted correctly");
					    		return true;
					    	}
						
						// For example, 1h30m gives 0 + 30*60 + 1*3600 = 5400 seconds.
						totalSec = sec+ (min*60)+ (hours*3600);
						final String state = stateMessage;
						
						// The delay is in server ticks, at 20 per second, so 5400 seconds becomes
						// 108000 ticks. When the timer fires it only unmutes if the chat is still
						// muted.
						if (task != null){task.cancel();}
						task = Bukkit.getScheduler().runTaskLater(this, new Runnable(){
							@Override
							public void run(){
								if(globalChatMute){
								globalChatMute = !globalChatMute;
								//don't send broadcast if silent
								String replacement = "unmuted";
								if (!state.equalsIgnoreCase("-s"))
								{
									// The timed unmute always uses the anonymous template,
									// whichever flag started the mute.
									String muteMessage = config.getString("chat-annmounous-mute-message");
									muteMessage = muteMessage.replaceAll("%state%", replacement);
									broadcast(muteMessage);					
								}
								}
								
							}
						}
						,totalSec*20
								);
					    
						
					    }}
					
					// The toggle runs whether or not a timer was parsed, so a second "/cg mute"
					// unmutes a muted chat.
					globalChatMute = !globalChatMute;
					String replacement = "muted";
					// Unmuting also cancels the timer of an earlier timed mute.
					if (!globalChatMute){ replacement = "unmuted";if (task != null){task.cancel();}}
					// Silent mode leaves muteMessage empty, so the toggle happens without any
					// broadcast.
					if (muteMessage.isEmpty()){return true;}
					muteMessage = muteMessage.replaceAll("%state%", replacement).replaceAll("%player%", sender.getName());
					broadcast(muteMessage);
					return true;
				}
				else
				{
					noPermissionMessage(p);
				}
			}
			else if (args[0].equalsIgnoreCase("clear"))
			{
				if (p == null || p.hasPermission("chatguardian.clear") || p.isOp())
				{
					clearChat(p);
				}
				else
				{
					noPermissionMessage(p);
				}
				return true;
			}
			else if (args[0].equalsIgnoreCase("blacklist"))
			{
				if (p != null && !hasPermissionOrOP(p, "chatguardian.modify"))
				{
					noPermissionMessage(p);
					return true;
				}
				if (args.length >= 2)
				{
					// The add, edit and cancel dialog runs in a player's chat, which the console lacks.
					if (p == null && args[1].toLowerCase().matches("add|edit|cancel"))
					{
						sendMessage(p, ChatColor.RED + "Only players can add, edit or cancel blacklist entries");
						return true;
					}
					// getValues(false) returns only the top-level blacklist keys, which are the
					// entry names that "list" numbers.
					Map<String, Object> blacklisted = getConfig().getConfigurationSection("blacklist").getValues(false);
					switch (args[1].toLowerCase())
					{
					case "list":
						sendSetToPlayer(p, blacklisted.keySet());
						return true;
					case "add":
						if (!p.hasPermission("chatguardian.modify") && !p.isOp())
						{
							noPermissionMessage(p);
						}
						sendMessage(p, ChatColor.GREEN
								+ "You are now adding an entry to the blacklist, you can always cancel this with /bc blacklist cancel or redo adding with /bc blacklist add");
						sendMessage(p, ChatColor.GREEN + "Use '" + ChatColor.LIGHT_PURPLE + "." + ChatColor.GREEN
								+ "' for blank fields -> if all text fields/time fields are blank the defaults will be used");
						sendMessage(p, ChatColor.GREEN
								+ "No messages are send to players until you cancel adding or you finish adding the entry");
						sendMessage(p, ChatColor.YELLOW + "Please enter a word or sentence to blacklist");
						// put replaces any entry this player already had in progress, so "add"
						// restarts at step 0 with the ADD action.
						addingBlacklistMap.put(p.getUniqueId(), new BlackListEntry());
						return true;
					case "cancel":
						addingBlacklistMap.remove(p.getUniqueId());
						sendMessage(p, ChatColor.YELLOW + "Canceled adding/modifying the blacklist");
						return true;
					case "remove":
						if (args.length >= 3)
						{
							if (StringUtils.isNumeric(args[2]))
							{
								String originalString = args[2]; 
								// The number typed is 1-based like the list output, so "remove 2"
								// looks up index 1, while "remove 0" looks up -1 and is reported
								// as not found.
								args[2] = getNthElement(blacklisted.keySet(), Integer.valueOf(args[2]) - 1);
								if (args[2] == null)
								{
									sendMessage(p, ChatColor.RED + "Entry number " + originalString + " was not found.");
									return true;
								}
							}
							// args[2] is now either the name as typed or the name resolved from
							// its number.
							this.blacklist.Remove(p, args[2]);
							return true;
						}
						sendMessage(p, ChatColor.RED
								+ "You need to specify which blacklist entry you want to delete. Use /cg blacklist list to see a list of blacklisted words");
						return true;
					case "edit":
						if (args.length >= 3)
						{
							if (StringUtils.isNumeric(args[2]))
							{
								String originalString = args[2]; 
								args[2] = getNthElement(blacklisted.keySet(), Integer.valueOf(args[2]) - 1);
								if (args[2] == null)
								{
									sendMessage(p, ChatColor.RED + "Entry number " + originalString + " was not found.");
									return true;
								}
							}
							this.blacklist.Edit(p, args[2]);
							return true;
						}
						sendMessage(p,
								"You need to specify which blacklist entry you want to edit. Use /cg blacklist list to see a list of blacklisted words");
						return true;
					default:
						sendSetToPlayer(p, blacklistHelpSet());
						return true;
					}
				}
				else
				{
					sendSetToPlayer(p, blacklistHelpSet());
					return true;
				}
			}
			else if (args[0].equalsIgnoreCase("penalty"))
			{
				if (args.length < 2)
				{
					printHelp(p);
					return true;
				}
				if (args[1].equals("list"))
				{
					sendSetToPlayer(p, this.penelties.keySet());
					return true;
				}
			}

		}
		// Returning false makes Bukkit show the command's usage text; this happens for unknown
		// command names and for a "penalty" subcommand other than "list".
		return false;
	}

	public boolean hasPermissionOrOP(Player p, String permission)
	{
		// Any one of the wildcard permission, the specific permission or op status is enough.
		if (p.hasPermission("*") || p.hasPermission(permission) || p.isOp())
		{
			return true;
		}
		return false;
	}

	/**
	 * Walks the set in iteration order and returns the zero-based n-th element; a negative n or
	 * one past the end yields null.
	 */
	public String getNthElement(Set<String> set, int n)
	{
		Iterator<String> iter = set.iterator();
		int i = 0;
		while (iter.hasNext())
		{
			String val = iter.next();
			if (i == n)
			{
				return val;
			}
			i++;
		}

		return null;
	}

	public Set<String> blacklistHelpSet()
	{
		// A HashSet has no fixed order, so the numbering that sendSetToPlayer adds to these lines
		// can differ from the order they are added here.
		Set<String> messages = new HashSet<String>();
		messages.add(
				"Add: " + ChatColor.LIGHT_PURPLE + "Add an entry to the blacklist - /cg blacklist add");
		messages.add(
				"Edit: " + ChatColor.LIGHT_PURPLE + "Edit an entry in the blacklist - /cg blacklist edit <EntryName>");
		messages.add(
				"Remove: " + ChatColor.LIGHT_PURPLE + "Removes an entry from the blacklist - /cg blacklist remove <EntryName>");
		messages.add(
				"List: " + ChatColor.LIGHT_PURPLE + "Lists all entries from the blacklist - /cg blacklist list");
		messages.add(
				"Cancel: " + ChatColor.LIGHT_PURPLE + "Cancels any ongoing modification to the blacklist - /cg blacklist cancel");
		return messages;
	}

	public void sendSetToPlayer(Player p, Set<String> set)
	{
		// Numbering starts at 1, which is the base the remove and edit commands expect back.
		int number = 1;
		for (String message : set)
		{
			sendMessage(p, "(" + number + "): " + ChatColor.YELLOW + message);
			number++;
		}
	}

	public void noPermissionMessage(Player p)
	{
		String message = this.config.getString("no-permission-message");
		sendMessage(p, message);
		return;
	}

	public void broadcast(String message)
	{
		// An empty message, such as an unset clear or reload text, produces no broadcast at all.
		if (!message.isEmpty())
		{

			String chatPrefix = this.config.getString("chat-prefix");
			message = chatPrefix + " " + message;
			Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
		}
	}

	public void printHelp(CommandSender sender)
	{
		if (sender instanceof Player)
		{
			sendMessage((Player) sender, ChatColor.YELLOW + "Help");
			sendMessage((Player) sender,
					ChatColor.YELLOW + "/cg blacklist: " + ChatColor.LIGHT_PURPLE + "Shows a list of blacklist commands");
			sendMessage((Player) sender,
					ChatColor.YELLOW + "/cg penalty list: " + ChatColor.LIGHT_PURPLE + "Shows a list of penalties");
			sendMessage((Player) sender, ChatColor.YELLOW + "/cg mute: " + ChatColor.LIGHT_PURPLE + "Mutes the chat");
			sendMessage((Player) sender, ChatColor.YELLOW + "/cg clear: " + ChatColor.LIGHT_PURPLE + "Clears the chat");
		}
		else
		{
			this.getLogger().info("Help:");
			this.getLogger().info("cg blacklist: Shows a list of blacklist commands");
			this.getLogger().info("cg penalty list: Shows a list of penalties");
			this.getLogger().info("cg mute: mutes the chat");
			this.getLogger().info("cg clear: clears the chat");
		}
	}

	public void handleReload(Player p)
	{
		// Removing every listener this plugin registered first keeps the new Events instance from
		// running alongside the old one.
		HandlerList.unregisterAll(this);
		// A new ConfigHandler rereads config.yml from disk, which is what makes the edited values
		// take effect.
		this.config = new ConfigHandler(this);
		this.blacklist = new Blacklist(this);
		this.addingBlacklistMap = new HashMap<UUID, BlackListEntry>();
		this.globalChatMute = false;
		if (task != null){task.cancel();}
		this.penelties = getConfig().getConfigurationSection("penalty").getValues(false);
		getServer().getPluginManager().registerEvents(new Events(this), this);
		String reloadMessage = this.config.getString("reload-success-message");
		// From the console there is no player name, so %player% stays in the text as written.
		if(p != null){
			reloadMessage = reloadMessage.replaceAll("%player%", p.getName());
		}
		this.reportToReloladPerm(reloadMessage);
		this.getLogger().info(reloadMessage );
	}	

	public void clearChat(Player p)
	{
		// Sends 1000 empty lines to each player without the bypass permission, pushing earlier
		// chat out of view.
		for (int i = 0; i < 1000; i++)
		{
			for (Player player : Bukkit.getOnlinePlayers())
			{
				if (player.hasPermission("chatguardian.bypass.clear"))
				{
					continue;
				}
				player.sendMessage("");
			}
		}
		String message = this.config.getString("chat-clear-message");
		if(p != null){
			message = message.replaceAll("%player%", p.getName());
		}
		broadcast(message);
	}

	public void handleReload()
	{
		// Listeners are unregistered before a new Events is registered. Otherwise each chat event
		// would be handled once per reload.
		HandlerList.unregisterAll(this);
		
		this.config = new ConfigHandler(this);
		this.blacklist = new Blacklist(this);
		// Reload discards every add or edit in progress and lifts any global mute.
		this.addingBlacklistMap = new HashMap<UUID, BlackListEntry>();
		this.globalChatMute = false;
		this.penelties = this.getConfig().getConfigurationSection("penalty").getValues(false);
		this.getServer().getPluginManager().registerEvents(new Events(this), this);
		String reloadMessage = this.config.getString("reload-success-message");
		reportToOP(reloadMessage);
		getLogger().info(reloadMessage);
	}
	

	public void clearChat()
	{
		// Pushes 1000 empty lines to each online player so earlier chat scrolls out of view, then
		// announces the clear.
		for (int i = 0; i < 1000; i++)
		{
			for (Player player : Bukkit.getOnlinePlayers())
			{
				player.sendMessage("");
			}
		}
		String message = this.config.getString("chat-clear-message");
		broadcast(message);
	}

	public void reportToOP(String message)
	{
		for (Player p : getServer().getOnlinePlayers())
		{
			if (p.isOp() || p.hasPermission("*"))
			{
				sendMessage(p, message);
			}
		}
	}

	public void sendMessage(Player p, String message, String reason, String time, String word,
			Player playerInMessage)
	{
		// %player% names the punished player when one is given, and otherwise the recipient.
		String pName = p.getName();
		if (playerInMessage != null)
		{
			pName = playerInMessage.getName();
		}
		if (!message.isEmpty())
		{
			if(reason != null && !reason.isEmpty()){
				// The reason's own placeholders are expanded first, so they are already resolved
				// when it is inserted for %reason% below.
				reason = reason.replaceAll("%word%", word).replaceAll("%player%", pName).replaceAll("%time%", time);
			}
			
			// The values pass through String.replaceAll, where a '$' or '\' in the replacement
			// text is read as a group reference or an escape.
			this.sendMessage(p,message.replaceAll("%player%", pName).replaceAll("%word%", word).replaceAll("%reason%", reason).replaceAll("%time%", time));
		}
	}

	public void sendMessage(Player p, String message)
	{
		String chatPrefix = this.config.getString("chat-prefix");
		// Every direct message gets the configured prefix and a space, then its & colour codes are
		// translated.
		message = chatPrefix + " " + message;
		if (message != null && !message.isEmpty())
		{
			// A null player is the console, for which onCommand passes no player.
			(p != null ? p : Bukkit.getConsoleSender()).sendMessage(ChatColor.translateAlternateColorCodes('&', message));
		}
	}

	public void reportToReloladPerm(String message)
	{
		for (Player p : this.getServer().getOnlinePlayers())
		{
			if (p.hasPermission("chatguardian.reload"))
			{
				this.sendMessage(p, message);
			}
		}
	}

	public void reportToStaff(String entry, String message, String reason, String time, String word,
			Player punishedPlayer)
	{
		// An empty staff message means staff notification is off for that case, so nobody is
		// messaged.
		if (message.isEmpty())
		{
			return;
		}
		for (Player p : this.getServer().getOnlinePlayers())
		{
			if (p.hasPermission("chatguardian.staffmessage"))
			{
				this.sendMessage(p, message, reason, time, word, punishedPlayer);
			}
		}
	}

	public static String capitalizeString(String string)
	{
		// Lowercases everything, then capitalises the first letter at the start and after each
		// '.', so "hello. WORLD" becomes "Hello. World".
		char[] chars = string.toLowerCase().toCharArray();
		boolean found = false;
		for (int i = 0; i < chars.length; i++)
		{
			if (!found && Character.isLetter(chars[i]))
			{
				chars[i] = Character.toUpperCase(chars[i]);
				found = true;
			}
			else if (chars[i] == '.')
			{ // You can add other chars here
				found = false;
			}
		}
		return String.valueOf(chars);
	}

	public static boolean hasip(String text)
	{
		Pattern p = Pattern.compile(
				"^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
		Matcher m = p.matcher(text);
		return m.find();
	}

}
