/*
 * Runs the in-game dialog that builds or edits one blacklist entry, one answer per call, and
 * writes the finished entry into the config. It also holds the chat checks for caps and repeated
 * sentences. Add moves an entry through steps 0 to 4. Edit seeds an entry from the config at step
 * 1 and stores it under the player's UUID in the plugin's map of entries in progress. The caps
 * checks read their threshold, action and reply text from the config on every call, so a reload
 * takes effect without rebuilding this object.
 */
package io.github.prisavik.chatguardian;

import net.md_5.bungee.api.ChatColor;

import org.apache.commons.lang.StringUtils;
import org.bukkit.entity.Player;

public class Blacklist
{
	/**
	 * Plugin instance giving access to the config, the penalty map and prefixed message sending.
	 */
	private ChatGuardian main;

	public Blacklist(ChatGuardian mainClass)
	{
		this.main = mainClass;
	}

	/**
	 * Consumes one answer for the entry's current step, stores it, advances step and prompts for
	 * the next field. A rejected answer leaves step unchanged, so the player's next answer retries
	 * the same step. Steps beyond 4 are ignored.
	 */
	public void Add(Player p, BlackListEntry entry, String stringToAdd)
	{
		// A single "." is the player's way to give a blank answer, because a blank chat line
		// cannot be sent. Every later step sees it as the empty string.
		if (stringToAdd.equalsIgnoreCase("."))
		{
			stringToAdd = "";
		}
		
		switch (entry.step)
		{
			case 0:
			{
				// Needs more than one character and not all digits: "a", "7" and "42" are rejected
				// and "ab" is accepted. Purely numeric words would clash with remove and edit,
				// which read a numeric argument as a list position.
				// A dot would split the word's config path, so a word with one is refused too.
				if (stringToAdd.contains("."))
				{
					main.sendMessage(p, ChatColor.RED + "You can't blacklist a word with a dot, try again");
					break;
				}
				if (stringToAdd.length() > 1 && !StringUtils.isNumeric(stringToAdd))
				{
					entry.word = stringToAdd;
					entry.step = 1;
					main.sendMessage(p, ChatColor.GREEN + "Added word: '" + ChatColor.LIGHT_PURPLE + stringToAdd + ChatColor.GREEN + "' to the entry");
					main.sendMessage(p, ChatColor.YELLOW +"Insert penalty type, use '/cg penalty list' to see a list of possible penalties");
				}
				else
				{
					main.sendMessage(p, ChatColor.RED + "You can't blacklist single character or numbers, try again");
				}
				
			}
			
			break;
			case 1:
				// Step 1 is the only step after the word that refuses a blank. The reason, time
				// and staff message accept "." as empty.
				if(stringToAdd.equalsIgnoreCase(""))
				{
					main.sendMessage(p, ChatColor.RED + "You can't use . or blanks as penalty type, try again");
				}
				else if (this.main.penelties.containsKey(stringToAdd))
				{
					// Accepted only when the text is a key of the penalty section loaded at enable
					// or reload. It is a map lookup, so the match is case-sensitive.
					entry.penaltyType = stringToAdd;
					entry.step = 2;
					main.sendMessage(p, ChatColor.GREEN + "Added penalty type: '" + ChatColor.LIGHT_PURPLE + stringToAdd + ChatColor.GREEN + "' to the entry.");
					main.sendMessage(p, ChatColor.YELLOW + "Please insert a punishment reason, use a .(dot) to be blank");
				}
				else
				{
					main.sendMessage(p, ChatColor.RED + "Penalty type not found: '" + ChatColor.LIGHT_PURPLE + stringToAdd + ChatColor.RED + "'. Please define this in the config file and reload before using it ingame or enter a valid type");
					main.sendMessage(p, ChatColor.YELLOW + "Use /cg blacklist cancel to stop modifying the blacklist");
				}	
			break;
			case 2:				
				// Reason and time are stored as typed. No format check is done here, so "10m",
				// "1h" or anything else passes through.
				entry.penaltyReason = stringToAdd;
				main.sendMessage(p, ChatColor.GREEN + "Added penalty reason: '" + ChatColor.LIGHT_PURPLE + stringToAdd + ChatColor.GREEN + "'");
				main.sendMessage(p, ChatColor.YELLOW + "Please insert a punishment time, i.e. '10m','1h'. Use a .(dot) to be blank");
				entry.step = 3;
			break;
			case 3:
				entry.penaltyTime = stringToAdd;
				main.sendMessage(p, ChatColor.GREEN + "Added penalty time: '" + ChatColor.LIGHT_PURPLE + stringToAdd + ChatColor.GREEN + "'");
				main.sendMessage(p, ChatColor.YELLOW + "Please insert a staff/OP message, use a .(dot) to be blank");
				entry.step = 4;
				
			break;
			case 4:
				entry.staffMessage = stringToAdd;
				main.sendMessage(p, ChatColor.GREEN + "Added staff message: '" + ChatColor.LIGHT_PURPLE + stringToAdd + ChatColor.GREEN + "'");
				main.sendMessage(p, ChatColor.GREEN + "Finished Adding/Modifying blacklisted word: '" + ChatColor.LIGHT_PURPLE + entry.word + ChatColor.GREEN + "'. You can now use the chat as before");
				// Write the added/edited entry to the config
				entry.finished = true;
				// Writes all four fields under blacklist.<word>. For an edit the word is the
				// existing key, so these writes replace that entry's values.
				main.config.addToPath("blacklist." + entry.word + ".penalty", entry.penaltyType);
				main.config.addToPath("blacklist." + entry.word + ".penalty-time", entry.penaltyTime);
				main.config.addToPath("blacklist." + entry.word + ".penalty-reason", entry.penaltyReason);
				main.config.addToPath("blacklist." + entry.word + ".staff-message", entry.staffMessage);
				
			break;
			
			default:
			break;
		}
		
	}
	
	public void Remove(Player p, String entryName)
	{
		// Checks that the entry exists by looking up its config path, then removes the whole
		// section so all four sub-keys go together.
		if (main.config.getString("blacklist." + entryName) != null)
		{
			main.config.removeSection("blacklist." + entryName);
			main.sendMessage(p, ChatColor.GREEN + "Removed blacklisted word/sentence: '" + ChatColor.LIGHT_PURPLE + entryName + ChatColor.GREEN + "'");
		}
		else
		{
			main.sendMessage(p, ChatColor.RED + "Can't find word: '" + ChatColor.LIGHT_PURPLE + entryName + ChatColor.RED + "' in the blacklist. See list of blacklisted words with /cg blacklist list");
		}
	}
	
	public void Edit(Player p, String entryName)
	{
			if (main.config.getString("blacklist." + entryName) != null)
			{
				String penaltyTypeName = main.config.getString("blacklist." + entryName +".penalty");
				String penaltyTime = main.config.getString("blacklist." + entryName +".penalty-time");
				String penaltyReason = main.config.getString("blacklist." + entryName +".penalty-reason");
				String staffMessage = main.config.getString("blacklist." + entryName +".staff-message");
				
				
				// Fields are pre-filled from the config, but each step overwrites its field. The
				// values only survive when the player cancels before that step.
				BlackListEntry entry = new BlackListEntry();
				entry.word = entryName;
				entry.penaltyReason = penaltyReason;
				entry.penaltyTime = penaltyTime;
				entry.staffMessage = staffMessage;
				entry.penaltyType = penaltyTypeName;
				// Starts at step 1, so an edit never asks for the word and the config key cannot
				// change. The UUID-keyed put replaces any add or edit the player already had in
				// progress.
				entry.step = 1;
				entry.action = EntryActionType.EDIT;
				main.addingBlacklistMap.put(p.getUniqueId(), entry);
				
				main.sendMessage(p, ChatColor.GREEN + "You are now editing the entry '" + ChatColor.LIGHT_PURPLE + entryName + ChatColor.GREEN + "', you can always cancel this with /bc blacklist cancel or redo editing with /bc blacklist edit " + entryName);
				main.sendMessage(p, ChatColor.GREEN + "Use '" + ChatColor.LIGHT_PURPLE + "." + ChatColor.GREEN +"' for blank fields -> if all text fields/time fields are blank the defaults will be used");
				main.sendMessage(p, ChatColor.GREEN + "No messages are send to players until you cancel editing or you finish editing the entry");
				main.sendMessage(p, ChatColor.YELLOW + "Please enter a new penalty type for the entry");
			}
			else
			{
				main.sendMessage(p, ChatColor.RED + "Can't find word: '" + ChatColor.LIGHT_PURPLE + entryName + ChatColor.GREEN + "' in the blacklist. See list of blacklisted words with /cg blacklist list");
			}
	}
	
	public boolean isCapsBlocked(String fullMessage)
	{
		// Threshold is stored as a string and parsed as a double on each call, for example "70"
		// gives 70.0. A value that is not a number throws NumberFormatException here.
		double blockedPercent = Double.valueOf(main.config.getString("block-caps-percentage")) ;
		// Inclusive comparison: with a threshold of 70, a message scoring exactly 70 is blocked.
		if (getCapsPercentage(fullMessage) >= blockedPercent)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Always sends the configured caps reply first. It returns false only for the "block" action.
	 * "fix" rewrites the caller's builder in place and returns true, and any other action leaves
	 * the text unchanged and returns true.
	 */
	public boolean handleCapsBlocked(Player p, StringBuilder fullMessage)
	{
		String capsAction = main.config.getString("caps-action");
		String antiCapsMessage = main.config.getString("caps-message");
		main.sendMessage(p,antiCapsMessage);
		if (capsAction.equalsIgnoreCase("block"))
		{
			return false;
		}
		else if (capsAction.equalsIgnoreCase("fix"))
		{
			// The builder is emptied and refilled, not replaced, so the caller sees the rewritten
			// text through its own reference.
			String tempMessage = fullMessage.toString().toLowerCase();
			fullMessage.setLength(0);
			tempMessage = ChatGuardian.capitalizeString(tempMessage);
			fullMessage.append(tempMessage);
		}
		
		return true;
	}
	/**
	 * Percentage of characters that equal their own upper-case form. Digits, spaces and
	 * punctuation, like any character without a case, are left out: "Hi!" gives 50, "123" 0.
	 * An empty string returns 0.
	 */
	private double getCapsPercentage(String text)
	{
		text = text.replaceAll("[^\\p{Lu}\\p{Ll}]", "");
		double percentage = 0;

		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == text.toUpperCase().charAt(i))
			{
				// Each match adds an equal share of 100, so an all-capitals message adds up to
				// 100, give or take floating-point rounding.
				percentage += 100.0 / text.length();
            }
		}

		return percentage;
	}
	
	public boolean blockRepeatMessages(Player p, int repeats)
	{
		// A configured limit of 0 turns the repeat check off entirely.
		int maxRepeats = main.config.getInt("sentence-max-repeats",true);
		if (maxRepeats == 0 )
		{
			return false;
		}
		
		// Strictly greater than: with a limit of 2, repeats of 1 and 2 pass and 3 is blocked with
		// the configured reply.
		if (repeats > maxRepeats)
		{
			String message = main.config.getString("repeat-sentence-reply");
			main.sendMessage(p,message);
			
			return true;
		}
		
		return false;
		
	}
	
	public boolean blockIP(Player p, String word)
	{
		// Only a word that is a whole IP address, such as 10.1.2.3, is refused; "1.2" passes.
		if (ChatGuardian.hasip(word))
		{
			main.sendMessage(p, main.config.getString("ip-reply"));
			return true;
		}
		
		return false;
	}
	
	public boolean blockLinks(Player p, String word)
	{
		if (word.contains("http://") || word.contains("https://") || word.contains("www."))
		{
			main.sendMessage(p, main.config.getString("link-reply"));
			return true;
		}
		
		return false;
	}
}
