/*
 * Stand-in for the Bukkit API's ChatColor: only translateAlternateColorCodes, which hands on to
 * BungeeCord's ChatColor, as Bukkit's own does the same work.
 */
package org.bukkit;

public enum ChatColor
{
	;

	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate)
	{
		return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, textToTranslate);
	}
}
