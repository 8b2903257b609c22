/*
 * One test for each thing the plugin does, run as console lines on the stand-in server.
 */
package io.github.prisavik.chatguardian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drives the plugin through console lines, one test per feature. A line "chat <name> <text>" makes
 * that player speak or run a slash command, a bare line runs a console command, and replies
 * returns what one player received during the given lines. Most checks read Eve's list, since she
 * lacks the permissions Bob passes, so one list shows both broadcasts and cancelled chat. Config
 * changes go through editConfig with the old text and its replacement, stored values are read back
 * with onDisk, and server.tick advances scheduled tasks.
 */
class JobsTest extends ServerTest
{
	@Test
	void enableWritesTheConfigAndItsBackupAndListensToChat() throws IOException
	{
		// The written config.yml and the backup copy beside it must both equal the bundled default
		// byte for byte.
		try (InputStream jarConfig = getClass().getClassLoader().getResourceAsStream("config.yml"))
		{
			String expected = new String(jarConfig.readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(expected, Files.readString(CONFIG));
			assertEquals(expected, Files.readString(CONFIG.resolveSibling("comment backup config.yml")));
		}
		// A one-letter line being cancelled with the too-short message shows the Events listener
		// was registered on enable.
		assertEquals(List.of("[ChatGuardian] Your message is too short."), replies("Eve", "chat Eve k"));
	}

	@Test
	void cgAloneShowsTheHelp()
	{
		// With no arguments onCommand calls printHelp, which sends a player five prefixed lines,
		// the mute line being the fourth.
		List<String> help = replies("Eve", "chat Eve /cg");
		assertEquals(5, help.size());
		assertEquals("[ChatGuardian] /cg mute: Mutes the chat", help.get(3));
		// From the console the same help goes to the logger, in its lowercase wording.
		run("cg");
		assertTrue(server.output.contains("[ChatGuardian] cg mute: mutes the chat"));
	}

	@Test
	void reloadRereadsTheConfigAndLiftsTheMute() throws IOException
	{
		// The mute is set first so the reload has one to lift; Eve's plain chat later goes through
		// only because reload sets globalChatMute back to false.
		run("cg mute");
		// The text changes on disk only, so the old message stays in use until a new ConfigHandler
		// rereads config.yml.
		Files.writeString(CONFIG, Files.readString(CONFIG).replace("Your message is too short.", "Too short!"));
		// Eve lacks chatguardian.reload, so she gets only the no-permission message and nothing is
		// reloaded.
		assertEquals(List.of("[ChatGuardian] You do not have permission to do that."), replies("Eve", "chat Eve /cg reload"));
		assertEquals(List.of("[ChatGuardian] ChatGuardian has been reloaded."), replies("Bob", "chat Bob /cg reload"));
		assertTrue(server.output.contains("[ChatGuardian] ChatGuardian has been reloaded."));
		assertEquals(List.of("<Eve> hello there", "[ChatGuardian] Too short!"), replies("Eve", "chat Eve hello there", "chat Eve k"));
	}

	@Test
	void muteCancelsChatOfPlayersWithoutBypassUntilUnmuted()
	{
		// Eve sees Bob's mute broadcast, with %player% filled from the sender's name.
		assertEquals(List.of("[ChatGuardian] The chat has been muted by Bob."), replies("Eve", "chat Bob /cg mute"));
		assertEquals(List.of("[ChatGuardian] The chat is muted."), replies("Eve", "chat Eve hello there"));
		// Bob's own chat still shows while the chat is muted.
		assertEquals(List.of("<Bob> ops may talk"), replies("Eve", "chat Bob ops may talk"));
		assertEquals(List.of("[ChatGuardian] The chat has been unmuted by Bob."), replies("Eve", "chat Bob /cg mute"));
		// The -a flag switches to the anonymous template, which carries no name.
		assertEquals(List.of("[ChatGuardian] The chat has been muted."), replies("Eve", "chat Bob /cg mute -a"));
		assertEquals(List.of("[ChatGuardian] The chat has been unmuted."), replies("Eve", "chat Bob /cg mute -a"));
		// The -s flag empties the message, so the toggle broadcasts nothing, yet the next line
		// shows the chat is muted.
		assertEquals(List.of(), replies("Eve", "chat Bob /cg mute -s"));
		assertEquals(List.of("[ChatGuardian] The chat is muted."), replies("Eve", "chat Eve still there"));
	}

	@Test
	void clearPushesEmptyLinesToPlayersWithoutBypass()
	{
		// clearChat sends 1000 empty lines to each player without chatguardian.bypass.clear and
		// then one broadcast, so Eve gets 1001 lines while Bob gets only the broadcast.
		List<String> eve = replies("Eve", "chat Bob /cg clear");
		assertEquals(1001, eve.size());
		assertEquals(Collections.nCopies(1000, ""), eve.subList(0, 1000));
		assertEquals("[ChatGuardian] The chat has been cleared.", eve.get(1000));
		assertEquals(List.of("[ChatGuardian] The chat has been cleared."), server.player("Bob").received);
	}

	@Test
	void blacklistListNumbersEntriesInConfigOrder() throws IOException
	{
		// The new entry is inserted just after the section header, so it precedes badword and
		// sendSetToPlayer numbers it 1.
		editConfig("blacklist:\n", "blacklist:\n  zealot:\n    penalty: warn\n    penalty-time: ''\n    penalty-reason: ''\n    staff-message: ''\n");
		assertEquals(List.of("[ChatGuardian] (1): zealot", "[ChatGuardian] (2): badword"), replies("Bob", "chat Bob /cg blacklist list"));
		// With no player, sendMessage writes to the console sender.
		run("cg blacklist list");
		assertTrue(server.output.contains("[ChatGuardian] (1): zealot"));
	}

	@Test
	void blacklistAddChecksEachAnswerAndWritesTheEntry() throws IOException
	{
		// The answers are checked in turn: "a" and "42" are refused as single character or number,
		// "bad.word" for its dot, "abuse" is taken as the word, "ban" is an unknown penalty type,
		// then kick, the reason, "." for a blank time and the staff message.
		List<String> bob = replies("Bob", "chat Bob /cg blacklist add", "chat Bob a", "chat Bob 42", "chat Bob bad.word", "chat Bob abuse",
				"chat Bob ban", "chat Bob kick", "chat Bob Be nice", "chat Bob .", "chat Bob %player% said it");
		assertEquals(2, Collections.frequency(bob, "[ChatGuardian] You can't blacklist single character or numbers, try again"));
		assertTrue(bob.contains("[ChatGuardian] You can't blacklist a word with a dot, try again"));
		assertTrue(bob.contains("[ChatGuardian] Penalty type not found: 'ban'. Please define this in the config file and reload before using it ingame or enter a valid type"));
		assertEquals("[ChatGuardian] Finished Adding/Modifying blacklisted word: 'abuse'. You can now use the chat as before", bob.get(bob.size() - 1));
		// None of Bob's dialog answers reach Eve as chat.
		assertEquals(List.of(), server.player("Eve").received);
		// The "." answer is stored as an empty time, and %player% stays literal in the stored
		// staff message.
		assertEquals(List.of("kick", "", "Be nice", "%player% said it"), List.of(onDisk("blacklist.abuse.penalty"),
				onDisk("blacklist.abuse.penalty-time"), onDisk("blacklist.abuse.penalty-reason"), onDisk("blacklist.abuse.staff-message")));
		// The console is refused before the add dialog starts, because it has no chat to answer
		// in.
		run("cg blacklist add");
		assertTrue(server.output.contains("[ChatGuardian] Only players can add, edit or cancel blacklist entries"));
	}

	@Test
	void blacklistEditReplacesTheEntrysValues() throws IOException
	{
		// Edit asks no word; the answers fill penalty, reason, time and staff message in that
		// order, and "." leaves the staff message empty.
		run("chat Bob /cg blacklist edit badword", "chat Bob kick", "chat Bob Be nice", "chat Bob 1h", "chat Bob .");
		assertEquals(List.of("kick", "1h", "Be nice", ""), List.of(onDisk("blacklist.badword.penalty"),
				onDisk("blacklist.badword.penalty-time"), onDisk("blacklist.badword.penalty-reason"), onDisk("blacklist.badword.staff-message")));
		assertEquals(List.of("[ChatGuardian] Can't find word: 'nope' in the blacklist. See list of blacklisted words with /cg blacklist list"),
				replies("Bob", "chat Bob /cg blacklist edit nope"));
	}

	@Test
	void blacklistRemoveDeletesTheEntry() throws IOException
	{
		// A second remove of the same name finds nothing, since the first took it out of the
		// config.
		assertEquals(List.of("[ChatGuardian] Removed blacklisted word/sentence: 'badword'"), replies("Bob", "chat Bob /cg blacklist remove badword"));
		assertNull(onDisk("blacklist.badword"));
		assertEquals(List.of("[ChatGuardian] Can't find word: 'badword' in the blacklist. See list of blacklisted words with /cg blacklist list"),
				replies("Bob", "chat Bob /cg blacklist remove badword"));
	}

	@Test
	void blacklistCancelEndsTheDialogAndOtherSubcommandsShowHelp()
	{
		// After cancel, Bob's next line is ordinary chat again rather than an answer to the
		// dialog.
		run("chat Bob /cg blacklist add", "chat Bob /cg blacklist cancel");
		assertEquals(List.of("<Bob> hello there"), replies("Eve", "chat Bob hello there"));
		// No subcommand and an unknown one both send blacklistHelpSet, whose five lines come in
		// HashSet order, so the add line is looked for anywhere.
		for (String line : new String[] {"chat Bob /cg blacklist", "chat Bob /cg blacklist what"})
		{
			List<String> help = replies("Bob", line);
			assertEquals(5, help.size());
			assertTrue(help.stream().anyMatch(message -> message.endsWith("Add: Add an entry to the blacklist - /cg blacklist add")));
		}
	}

	@Test
	void penaltyListShowsThePenaltyTypes()
	{
		// The keys of the penalty section are numbered from 1 in the order the config holds them.
		assertEquals(List.of("[ChatGuardian] (1): kick", "[ChatGuardian] (2): warn"), replies("Bob", "chat Bob /cg penalty list"));
		run("cg penalty list");
		assertTrue(server.output.contains("[ChatGuardian] (2): warn"));
	}

	@Test
	void joinAndQuitMessagesNameThePlayerAndAnEmptyOneIsHidden() throws IOException
	{
		// Join and quit messages reach other players without the chat prefix.
		assertEquals(List.of("Zed has joined the server"), replies("Eve", "join Zed"));
		assertEquals(List.of("Zed has left the server"), replies("Eve", "quit Zed"));
		// An empty join message sends nothing.
		editConfig("player-join-message: '&e%player% has joined the server'", "player-join-message: ''");
		assertEquals(List.of(), replies("Eve", "join Zed"));
	}

	@Test
	void chatChecksPassWhitelistedAndCancelShortMessages()
	{
		// Three identical "gg" lines all pass, so neither the length check nor the repeat limit
		// stops them, unlike the one-letter "k".
		assertEquals(List.of("<Eve> gg", "<Eve> gg", "<Eve> gg"), replies("Eve", "chat Eve gg", "chat Eve gg", "chat Eve gg"));
		assertEquals(List.of("[ChatGuardian] Your message is too short."), replies("Eve", "chat Eve k"));
	}

	@Test
	void ipAddressesAndLinksAreCancelled()
	{
		assertEquals(List.of("[ChatGuardian] Please do not post IP addresses."), replies("Eve", "chat Eve meet me at 10.1.2.3"));
		assertEquals(List.of("[ChatGuardian] Please do not post links."), replies("Eve", "chat Eve see www.example.com"));
		// A dotted version number is not taken for an IP address or a link.
		assertEquals(List.of("<Eve> version 1.2 is out"), replies("Eve", "chat Eve version 1.2 is out"));
	}

	@Test
	void aBlacklistedWordIsCancelledAndPenalized() throws IOException
	{
		// Eve's line is cancelled with the warning, and Bob, as staff, is told who was warned for
		// which word.
		assertEquals(List.of("[ChatGuardian] Please do not say badword."), replies("Eve", "chat Eve you badword"));
		assertEquals(List.of("[ChatGuardian] Eve was warned for saying badword."), server.player("Bob").received);
		editConfig("penalty: warn", "penalty: kick");
		run("chat Eve badword again");
		// The kick command is not run at once but after one tick.
		assertFalse(server.output.contains("Server runs: kick Eve Watch your language"));
		server.tick(1);
		assertTrue(server.output.contains("Server runs: kick Eve Watch your language"));
	}
}
