/*
 * Stand-in for a player on a Bukkit server. Its id is the one an offline-mode server gives the name.
 * As on Bukkit for permission nodes that no plugin declares, an op holds every node and anyone else
 * none. What it receives is kept, without colour codes, and printed as "[NAME] text".
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;

public class StandInPlayer implements Player
{
	private final StandInServer server;
	private final String name;
	public final List<String> received = new ArrayList<String>();

	public StandInPlayer(StandInServer server, String name)
	{
		this.server = server;
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public UUID getUniqueId()
	{
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean isOp()
	{
		return server.isOp(name);
	}

	@Override
	public boolean hasPermission(String name)
	{
		return isOp();
	}

	@Override
	public void sendMessage(String message)
	{
		String text = ChatColor.stripColor(message);
		received.add(text);
		server.print("[" + name + "] " + text);
	}
}
