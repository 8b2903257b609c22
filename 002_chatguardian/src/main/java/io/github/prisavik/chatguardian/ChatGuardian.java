/*
 * Main plugin class. It loads the config and penalty map, registers the chat listener, and
 * dispatches every /cg subcommand: reload, mute, clear, blacklist and penalty. It owns the shared
 * state the listener and Blacklist read, namely the global mute flag, the penalty map and the
 * per-player map of blacklist entries in progress. All player output goes through sendMessage,
 * which adds the chat prefix and translates '&' colour codes. handleReload rebuilds the same
 * objects onEnable creates, so the two must stay in step.
 */
package io.github.prisavik.chatguardian;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
	/**
	 * Created in onEnable. Every message helper reads the prefix from it, so no message can be
	 * sent before onEnable runs.
	 */
	public ConfigHandler config;
	/**
	 * Toggled by the mute command and cleared by the delayed unmute task and by reload.
	 */
	public boolean globalChatMute = false;
	/**
	 * Top-level values of the "penalty" config section. Its keys are the valid penalty types
	 * checked in Blacklist.Add.
	 */
	public Map<String, Object> penelties;
	public Blacklist blacklist = new Blacklist(this);
	/**
	 * Holds the entry each player is currently building, keyed by UUID. Entries are put here by
	 * blacklist add and edit and removed by cancel.
	 */
	public Map<UUID, BlackListEntry> addingBlacklistMap = new HashMap<UUID, BlackListEntry>();

	@Override
	public void onEnable()
	{
		this.config = new ConfigHandler(this);
		// Assumes the config has a "penalty" section. Without one, getConfigurationSection returns
		// null and enabling fails.
		this.penelties = this.getConfig().getConfigurationSection("penalty").getValues(false);
		this.getServer().getPluginManager().registerEvents(new Events(this), this);
	}

	@Override
	public void onDisable()
	{
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		// Accepts any of the command's aliases by name.
		if ((cmd.getName().equalsIgnoreCase("chatguard")) || (cmd.getName().equalsIgnoreCase("cg")) || (cmd.getName().equalsIgnoreCase("cguard")) || (cmd.getName().equalsIgnoreCase("chatguardian")))
		{
			Player p = null;
			if (sender instanceof Player)
			{
				p = (Player) sender;
			}

			// With no subcommand, help is shown. The console gets log lines and a player gets chat
			// messages.
			if ((args == null) || (args.length < 1))
			{
				printHelp(sender);
				return true;
			}

			List<String> enabledCommands = this.config.getStringList("commands-enabled",true);
			// List.contains is case-sensitive, so args[0] must match a configured entry exactly.
			// The branches below compare ignoring case, but only exact matches reach them.
			if (!enabledCommands.contains(args[0]))
			{
				printHelp(sender);
				return true;
			} 
		
			// RELOAD command
			if (args[0].equalsIgnoreCase("reload"))
			{
				// The console, where p is null, may always reload. Players must be op.
				if ((p == null) || (p.isOp()))
				{
					handleReload();
				}
				else
				{
					noPermissionMessage(p);
				}
				
				return true;
			} 
			// MUTE command
			else if (args[0].equalsIgnoreCase("mute")) //mute
			{
				if ((p == null) || (p.hasPermission("chatguardian.mute") || p.isOp()))
				{
					int hours = 0;
					int min = 0;
					int sec = 0;
					int totalSec = 0;
					BukkitTask task = null;

					// Timer
					if (args.length >= 2) // Time included
					{
						try
						{
							// Parses h, m and s parts in that order, rewriting args[1] to the
							// rest. For "1h30m": split on "h" gives ["1","30m"], so hours=1 and
							// args[1]="30m". Split on "m" gives ["30"], so min=30. The total is
							// 5400 seconds. For "45s" the first split gives ["45s"], which
							// contains "s", so hours=0 and only the seconds part is parsed.
							String[] hoursString = args[1].toLowerCase().split("h");
							if (!hoursString[0].contains("m") && !hoursString[0].contains("s"))
							{
								hours = Integer.valueOf(hoursString[0]);
							}
							else
							{
								hours = 0;
								args[1] = hoursString[0];
							}

							if (hoursString.length > 1)
							{
								args[1] = hoursString[1];
							}

							if (args[1].contains("m"))
							{
								String[] minString = args[1].toLowerCase().split("m");

								if (minString[0].contains("s"))
								{
									min = 0;
									args[1] = minString[0];
								}
								else
								{
									min = Integer.valueOf(minString[0]);
								}

								if (minString.length > 1)
								{
									args[1] = minString[1];
								}
							}

							if (args[1].contains("s"))
							{
								String[] secString = args[1].toLowerCase().split("s");
								// Text after the "s" unit, as in "10s5", is rejected.
								if (secString.length > 1)
								{
									sendMessage(p,ChatColor.RED + "The time string is not formatted correctly");
									return true;
								}
								sec = Integer.valueOf(secString[0]);
							}
						}
						catch (NumberFormatException e)
						{
							sendMessage(p,ChatColor.RED + "The time string is not formatted correctly");
							return true;
						}
						
						// Worked total: "2m10s" gives 10 + 120 + 0 = 130 seconds.
						totalSec = sec + (min * 60) + (hours * 3600);
						
						//Set delayed unmute
					
						task = Bukkit.getScheduler().runTaskLater(this, new Runnable()
						{
							@Override
							public void run()
							{
								//Only handle if already muted
								if (globalChatMute)
								{
									globalChatMute = !globalChatMute;
									String replacement = "unmuted";
									String muteMessage = config.getString("chat-mute-message");
									muteMessage = muteMessage.replaceAll("%state%" ,replacement);
									broadcast(muteMessage);
								}
							}
						},(totalSec * 20));
					}
				
					// The flag toggles on every call, with or without a time. When the toggle
					// unmutes, the task just scheduled is cancelled, so a timed call while muted
					// simply unmutes.
					globalChatMute = !globalChatMute;
					String muteMessage = config.getString("chat-mute-message");
					String replacement = "muted";
					if (globalChatMute == false)
					{
						replacement = "unmuted";
						if (task != null)
						{
							task.cancel();
						}
					}
					
					muteMessage = muteMessage.replaceAll("%state%" ,replacement);
					
					
					broadcast(muteMessage);
					return true;
				}
				else
				{
					noPermissionMessage(p);
				}
			} 
			// CLEAR command
			else if (args[0].equalsIgnoreCase("clear")) //clear
			{
				if ((p == null) || p.hasPermission("chatguardian.clear") || p.isOp())
				{
					clearChat();
			
				}
				else
				{
					noPermissionMessage(p);
				}	
				
				return true;
			} 
			//BLACKLIST command
			else if (args[0].equalsIgnoreCase("blacklist")) // blacklist
			{
				// Permission node for modifying the blacklist.
				if (!hasPermissionOrOP(p, "chatguardian.modify"))
				{
					noPermissionMessage(p);
					return true;
				}
				
				
				if (args.length >= 2)
				{
					// Read on every blacklist command, so list, remove and edit number entries by
					// the same key iteration order, starting at 1.
					Map<String, Object> blacklisted = this.getConfig().getConfigurationSection("blacklist").getValues(false);
					switch (args[1].toLowerCase()) // add/remove/list/edit/cancel
					{ 
						case "add":
						{ 
							if (!p.hasPermission("chatguardian.modify") && !p.isOp())
							{
								noPermissionMessage(p);
							}
							sendMessage(p, ChatColor.GREEN + "You are now adding an entry to the blacklist, you can always cancel this with /bc blacklist cancel or redo adding with /bc blacklist add");
							sendMessage(p,ChatColor.GREEN + "Use '" + ChatColor.LIGHT_PURPLE + "." + ChatColor.GREEN +  "' for blank fields -> if all text fields/time fields are blank the defaults will be used");
							sendMessage(p,ChatColor.GREEN + "No messages are send to players until you cancel adding or you finish adding the entry");
							sendMessage(p, ChatColor.YELLOW + "Please enter a word or sentence to blacklist");
							// Replaces any entry already in progress for this player with a fresh
							// one at step 0, which restarts the add dialog.
							this.addingBlacklistMap.put(p.getUniqueId(), new BlackListEntry()); // creates and adds an entry
							
							return true;
						} 
						case "remove":
						{ 
							if(args.length >= 3)
							{
								//remove number
								if (StringUtils.isNumeric(args[2]))
								{
									String originalString = args[2];
									// The list is numbered from 1 and getNthElement counts from 0,
									// hence the -1. "remove 2" picks the second listed key. A null
									// result means the number is past the end.
									args[2] = getNthElement(blacklisted.keySet(), Integer.valueOf(args[2]) -1);
									if (args[2] == null)
									{
										sendMessage(p,ChatColor.RED + "Entry number " + originalString + " was not found." );
										return true;
									}
								}
								
								this.blacklist.Remove(p, args[2]); 
								return true;
							}
							else
							{
								sendMessage(p,ChatColor.RED + "You need to specify which blacklist entry you want to delete. Use /cg blacklist list to see a list of blacklisted words");
								return true;
							}
						} 
						case "list":
						{ 
							
							sendSetToPlayer(p, blacklisted.keySet());	
							return true;
						}
						case "edit":
						{ 
							if(args.length >= 3)
							{
								//Edit number
								
								if (StringUtils.isNumeric(args[2]))
								{
									String originalString = args[2];
									args[2] = getNthElement(blacklisted.keySet(), Integer.valueOf(args[2]) -1);
									if (args[2] == null)
									{
										sendMessage(p,ChatColor.RED + "Entry number " + originalString + " was not found." );
										return true;
									}
								}
								this.blacklist.Edit(p, args[2]);
							}
							else
							{
								sendMessage(p,"You need to specify which blacklist entry you want to edit. Use /cg blacklist list to see a list of blacklisted words");
								return true;
							}
							
							return true;
						}
						case "cancel":
						{
							// Removing the in-progress entry ends the dialog. It is harmless when
							// nothing was in progress.
							this.addingBlacklistMap.remove(p.getUniqueId());
							sendMessage(p, ChatColor.YELLOW + "Canceled adding/modifying the blacklist");
							
							return true;
						}
						default:
							break;
				}
					
				} 
				else
				{
					//Show the blacklist help
					sendSetToPlayer(p, blacklistHelpSet());
					return true;
				}
				
				sendSetToPlayer(p, blacklistHelpSet());
				return true;
			}
			// PENALTY COMMANDS
			else if(args[0].equalsIgnoreCase("penalty")) //penalty
			{
				// A penalty subcommand other than "list" falls through to return false.
				if(args.length < 2)
				{
					printHelp(p);
					return true;
				}
				else if (args[1].equals("list")) //penalty list
				{
					sendSetToPlayer(p, this.penelties.keySet());
					return true;
				}
			}
		}	
			
		return false;
	}

	public boolean hasPermissionOrOP(Player p, String permission)
	{
		if (p.hasPermission("*") || p.hasPermission(permission) || p.isOp())
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Walks the set's iterator and returns the element at zero-based position n. It returns null
	 * when n is negative or at least the set size.
	 */
	public String getNthElement(Set<String> set, int n)
	{
		// Iterate through set to get nth element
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
		// HashSet keeps no insertion order, so the help lines may print in any order and their
		// numbers vary.
		Set<String> messages = new HashSet<String>();
		messages.add("Add: " + ChatColor.LIGHT_PURPLE + "Add an entry to the blacklist - /cg blacklist add");
		messages.add("Edit: " + ChatColor.LIGHT_PURPLE + "Edit an entry in the blacklist - /cg blacklist edit <EntryName>");
		messages.add("Remove: " + ChatColor.LIGHT_PURPLE + "Removes an entry from the blacklist - /cg blacklist remove <EntryName>");
		messages.add("List: " + ChatColor.LIGHT_PURPLE + "Lists all entries from the blacklist - /cg blacklist list");
		messages.add("Cancel: " + ChatColor.LIGHT_PURPLE + "Cancels any ongoing modification to the blacklist - /cg blacklist cancel");

		return messages;
	} 
	
	public void sendSetToPlayer(Player p, Set<String> set)
	{
		// Numbers messages from 1 in iteration order. This is the numbering that remove and edit
		// accept.
		int number = 1;
		for (String message : set)
		{
			sendMessage(p,"(" + number + "): " + ChatColor.YELLOW + message);
			number ++;
		}
	}
	
	public void noPermissionMessage(Player p)
	{
		String message = this.config.getString("no-permission-message");
		sendMessage(p,message);
	}
	
	public void broadcast(String message)
	{
		String chatPrefix = this.config.getString("chat-prefix");
		message = chatPrefix + " " + message;
		// '&' colour codes in the prefix or message are turned into chat colours before sending to
		// all players.
		Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
	}
	
		
	
	public void printHelp(CommandSender sender)
	{
		if (!(sender instanceof Player))
		{
			getLogger().info("Help:");
			getLogger().info("cg blacklist: Shows a list of blacklist commands");
			getLogger().info("cg penalty list: Shows a list of penalties");
			getLogger().info("cg mute: mutes the chat");
			getLogger().info("cg clear: clears the chat");
		}
		else
		{
			sendMessage((Player) sender, ChatColor.YELLOW + "Help");
			sendMessage((Player) sender, ChatColor.YELLOW + "/cg blacklist: " + ChatColor.LIGHT_PURPLE + "Shows a list of blacklist commands");
			sendMessage((Player) sender, ChatColor.YELLOW + "/cg penalty list: " + ChatColor.LIGHT_PURPLE + "Shows a list of penalties");
			sendMessage((Player) sender, ChatColor.YELLOW + "/cg mute: " + ChatColor.LIGHT_PURPLE +"Mutes the chat");
			sendMessage((Player) sender, ChatColor.YELLOW + "/cg clear: "  + ChatColor.LIGHT_PURPLE + "Clears the chat");
		}
		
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
	
	/**
	 * Fills placeholders for a punishment message. %player% uses playerInMessage's name when
	 * given, or else the recipient's. An empty template sends nothing.
	 */
	public void sendMessage(Player p, String message, String reason, String time, String word, Player playerInMessage)
	{
		String pName = p.getName();
		if (playerInMessage != null)
		{
			pName = playerInMessage.getName();
		}
		
		if (!message.isEmpty())
		{
			//Fill in the placeholders of the reason before inserting it into the message
			if (reason != null && !reason.isEmpty())
			{
				// The reason's own placeholders are filled first. For example, reason "Said
				// %word%" with word "foo" becomes "Said foo" before it replaces %reason% in the
				// template.
				reason = reason.replaceAll("%word%", word).replaceAll("%player%", pName).replaceAll("%time%", time);
			}
			sendMessage(p, message.replaceAll("%player%" ,pName).replaceAll("%word%", word).replaceAll("%reason%", reason).replaceAll("%time%", time));
		}
	}
	
	public void sendMessage(Player p, String message)
	{
		// Every message carries the configured prefix, separated by a space.
		String chatPrefix = this.config.getString("chat-prefix");
		message = chatPrefix + " " + message;
		if (!message.isEmpty())
		{
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
		}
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
	
	public void reportToStaff(String entry, String message, String reason, String time, String word, Player punishedPlayer)
	{
		if (message.isEmpty())
		{
			return;
		}
		
		for (Player p : getServer().getOnlinePlayers())
		{
			// Recipients are players with the staff-message permission, ops, or holders of "*".
			// Each gets the template filled with the punished player's name.
			if (p.hasPermission("chatguardian.staffmessage") || p.isOp() || p.hasPermission("*"))
			{
				sendMessage(p, message, reason, time, word, punishedPlayer);
			}
		}
	}
	
	/**
	 * Lower-cases the text, then upper-cases the first letter after the start and after each '.':
	 * "HELLO. WORLD" becomes "Hello. World". Non-letters before a letter keep the flag pending.
	 */
	public static String capitalizeString(String string)
	{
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
			{
				found = false;
			}
		}
	  
		return String.valueOf(chars);
	}
	

}
