/*
 * The rules the jobs rest on: mute times, blacklist matching and penalties, repeats, capitals,
 * entry numbers, the commands-enabled gate and what ops bypass.
 */
package io.github.prisavik.chatguardian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks the edge cases behind each feature, mostly by sending Eve a line and reading what comes
 * back: timed mutes and what cancels them, bad time strings, blacklist matching, penalty defaults
 * and cooldown, the repeat limit, capitals, 1-based entry numbers, the commands-enabled gate and
 * the op bypass.
 */
class RulesTest extends ServerTest
{
	private static final String MUTED = "[ChatGuardian] The chat is muted.";
	/**
	 * Counter that makes each probe line from muted() differ, so repeated probes never trip the
	 * repeat limit.
	 */
	private int lines = 0;

	private boolean muted()
	{
		return replies("Eve", "chat Eve line " + lines++).contains(MUTED);
	}

	@Test
	void aTimedMuteEndsAfterItsTime()
	{
		// Ticks are seconds times 20: 5400 s gives 108000, 45 s gives 900 and 10 s gives 200; the
		// silent case expects no unmute broadcast.
		Object[][] cases = {{"1h30m", 108000, List.of("[ChatGuardian] The chat has been unmuted.")}, {"45s", 900, List.of("[ChatGuardian] The chat has been unmuted.")}, {"-s 10s", 200, List.of()}};
		for (Object[] timed : cases)
		{
			run("chat Bob /cg mute " + timed[0]);
			// One tick short of the delay the chat must still be muted, and the last tick runs the
			// timer.
			server.tick((Integer) timed[1] - 1);
			assertTrue(muted(), (String) timed[0]);
			server.player("Eve").received.clear();
			server.tick(1);
			assertEquals(timed[2], server.player("Eve").received, (String) timed[0]);
			assertFalse(muted(), (String) timed[0]);
		}
		// Both a plain mute toggle and a reload cancel the pending timer, so the mute made
		// afterwards outlasts the old timer's 200 ticks; the final toggle unmutes for the next
		// round.
		for (String unmute : new String[] {"chat Bob /cg mute", "cg reload"})
		{
			run("chat Bob /cg mute 10s", unmute, "chat Bob /cg mute");
			server.tick(200);
			assertTrue(muted(), unmute);
			run("chat Bob /cg mute");
		}
	}

	@Test
	void aBadTimeIsAnsweredAndDoesNotMute()
	{
		for (String time : new String[] {"10s5", "1x"})
		{
			// "10s5" is refused for text after the s, and "1x" fails Integer.valueOf; both return
			// before the toggle, so the chat stays unmuted.
			assertEquals(List.of("[ChatGuardian] The time string is not formatted correctly"), replies("Bob", "chat Bob /cg mute " + time));
		}
		assertFalse(muted());
	}

	@Test
	void blacklistMatchesExactAndCloseWordsAndWholePhrases() throws IOException
	{
		editConfig("blacklist:\n", "blacklist:\n  you are silly:\n    penalty: warn\n    penalty-time: ''\n    penalty-reason: ''\n    staff-message: ''\n");
		// An exact word, the word with an extra letter and a whole phrase are cancelled, while
		// another word and the phrase with more text after it pass.
		for (String line : new String[] {"you badword", "so badwords", "you are silly"})
		{
			assertFalse(replies("Eve", "chat Eve " + line).contains("<Eve> " + line), line);
		}
		for (String line : new String[] {"goodword", "you are silly today"})
		{
			assertTrue(replies("Eve", "chat Eve " + line).contains("<Eve> " + line), line);
		}
	}

	@Test
	void penaltyDefaultsApplyOnlyWhenTimeReasonAndStaffMessageAreAllBlank() throws IOException
	{
		// A reason alone drops the defaults, so Eve gets the reason with %word% filled, and Bob
		// gets nothing because an empty staff message makes reportToStaff return.
		editConfig("    penalty-reason: ''", "    penalty-reason: 'No %word% here'");
		assertEquals(List.of(), replies("Bob", "chat Eve badword"));
		assertEquals(List.of("[ChatGuardian] No badword here"), server.player("Eve").received);
	}

	@Test
	void oneBlacklistPenaltyPerCooldownButEveryMessageCancelled()
	{
		String penalty = "[ChatGuardian] Please do not say badword.";
		// Each badword line is cancelled, but the penalty message comes again only after 200
		// ticks.
		assertEquals(List.of(penalty), replies("Eve", "chat Eve badword"));
		assertEquals(List.of(), replies("Eve", "chat Eve badword again"));
		server.tick(200);
		assertEquals(List.of(penalty), replies("Eve", "chat Eve badword once more"));
	}

	@Test
	void aSentenceMayBeRepeatedUpToTheLimit()
	{
		// Case is ignored, so the third copy of the sentence is the one refused.
		assertEquals(List.of("<Eve> hello there", "<Eve> Hello there", "[ChatGuardian] Please do not repeat yourself."),
				replies("Eve", "chat Eve hello there", "chat Eve Hello there", "chat Eve hello there"));
	}

	@Test
	void capsAreFixedOrBlockedPerCapsAction() throws IOException
	{
		String capsMessage = "[ChatGuardian] Please do not use so many capitals.";
		// Under the default caps action the warning is sent and the line passes in sentence case,
		// as capitalizeString would give it.
		assertEquals(List.of(capsMessage, "<Eve> This is loud. Very loud"), replies("Eve", "chat Eve THIS IS LOUD. VERY LOUD"));
		editConfig("caps-action: fix", "caps-action: block");
		assertEquals(List.of(capsMessage), replies("Eve", "chat Eve STILL LOUD"));
		// A line with no letters is not counted as capitals.
		assertEquals(List.of("<Eve> 10 20 30 :)"), replies("Eve", "chat Eve 10 20 30 :)"));
	}

	@Test
	void entryNumbersCountFromOne() throws IOException
	{
		// Numbers 0 look up index -1 and 2 is past the single entry, so all four are not found.
		for (String command : new String[] {"remove 0", "remove 2", "edit 0", "edit 2"})
		{
			assertEquals(List.of("[ChatGuardian] Entry number " + command.split(" ")[1] + " was not found."), replies("Bob", "chat Bob /cg blacklist " + command));
		}
		// "edit 1" resolves to badword, and the fourth reply asks for its penalty.
		assertEquals(List.of("[ChatGuardian] Please enter a new penalty type for the entry"), replies("Bob", "chat Bob /cg blacklist edit 1").subList(3, 4));
		run("chat Bob /cg blacklist cancel", "chat Bob /cg blacklist remove 1");
		assertNull(onDisk("blacklist.badword"));
	}

	@Test
	void subcommandsMissingFromCommandsEnabledShowTheHelp() throws IOException
	{
		// Without clear in commands-enabled, onCommand prints the help instead and no empty lines
		// reach Eve.
		editConfig("- clear\n", "");
		assertEquals("[ChatGuardian] Help", replies("Bob", "chat Bob /cg clear").get(0));
		assertEquals(List.of(), server.player("Eve").received);
	}

	@Test
	void opsBypassTheBlacklist()
	{
		// Bob's blacklisted word passes unchanged.
		assertEquals(List.of("<Bob> badword"), replies("Eve", "chat Bob badword"));
	}
}
