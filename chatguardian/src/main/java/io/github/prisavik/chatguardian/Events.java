/*
 * Filters player chat on a Bukkit server and penalizes players who use blacklisted words or
 * phrases. Join and quit handlers set the join and quit broadcasts and create or drop each
 * player's last-message and repeat-count entries, which the chat handler reads. The chat handler
 * runs a fixed chain of checks: it first hands an operator's in-progress blacklist addition their
 * message as input, then checks the whitelist, minimum length, repeats, caps, global mute and each
 * word. A failed check cancels the event. A blacklist hit goes through a per-player cooldown
 * before penalize reads the configured penalty and runs its command from the console on the main
 * thread.
 */
package io.github.prisavik.chatguardian;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class Events implements Listener {

    ChatGuardian main;
    /**
     * Players penalized within the cooldown window. The set is concurrent because async chat
     * threads add to it and an async scheduler task removes from it.
     */
    private Set<UUID> playerPenalizedSet = Collections.newSetFromMap(
            new ConcurrentHashMap<UUID, Boolean>());
    /**
     * Seeded with an empty string on join, so the first real message never counts as a repeat;
     * players with no entry skip repeat tracking entirely.
     */
    public Map<UUID, String> lastMessage = new ConcurrentHashMap<>();
    public Map<UUID, Integer> repeatCounts = new ConcurrentHashMap<>();
    public Events(ChatGuardian mainClass) {
        this.main = mainClass;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // An empty configured message suppresses the broadcast by passing null rather than an
        // empty string.
        String joinMessage = main.config.getString("player-join-message").replaceAll("%player%",
                event.getPlayer()
                        .getName());

        if (joinMessage.isEmpty()) event.setJoinMessage(null);

        else event.setJoinMessage(joinMessage);

        // Without these entries the repeat check in onPlayerChat is skipped for this player,
        // because that check starts with containsKey.
        lastMessage.put(event.getPlayer().getUniqueId(), "");
        repeatCounts.put(event.getPlayer().getUniqueId(), 0);
    }

    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        String quitMessage = main.config.getString("player-quit-message").replaceAll("%player%",
                event.getPlayer()
                        .getName());
        if (quitMessage.isEmpty()) event.setQuitMessage(null);

        else event.setQuitMessage(quitMessage);

        // Dropping both entries on quit keeps the maps from growing with every player who has
        // left.
        if (lastMessage.containsKey(event.getPlayer().getUniqueId())) {
            lastMessage.remove(event.getPlayer().getUniqueId());
        }
        if (repeatCounts.containsKey(event.getPlayer().getUniqueId())) {
            repeatCounts.remove(event.getPlayer().getUniqueId());
        }
    }


    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // HIGHEST priority runs this after most other listeners, so messages they already
        // cancelled are ignored here.
        if (event.isCancelled()) return;

        // Split before the caps step can rewrite the message, so the per-word checks below see the
        // original words.
        String[] messages = event.getMessage().split(" ");

        if (event.getPlayer() != null &&
                (event.getPlayer().isOp() || event.getPlayer().hasPermission("*") || event.getPlayer().hasPermission("chatguardian.modify"))) {
            // For staff midway through adding a blacklist entry, the chat line becomes input to
            // blacklist.Add and is never broadcast; once the entry is finished, the map entry is
            // removed and the message goes through the normal checks.
            BlackListEntry addEntry = main.addingBlacklistMap.get(event.getPlayer().getUniqueId());
            if (addEntry != null) {
                if (addEntry.finished == false) {
                    main.blacklist.Add(event.getPlayer(), addEntry, event.getMessage());
                    event.setCancelled(true);
                    return;
                }
                else main.addingBlacklistMap.remove(event.getPlayer().getUniqueId());
            }

        }

        // An exact, case-sensitive whitelist match of the whole message skips every later check,
        // including the global mute.
        if (isWhitlisted(event.getMessage())) return;

        // Length is measured after trimming: with a minimum of 3, "  hi " becomes "hi" (length 2)
        // and is cancelled.
        if (isTooShort(event.getMessage().trim())) {
            String reportMessage = main.config.getString("message-lenght-min-output");
            main.sendMessage(event.getPlayer(), reportMessage, null, null, null, null);
            event.setCancelled(true);
            return;
        }

        if (lastMessage.containsKey(event.getPlayer().getUniqueId())) {

            // Repeats are compared ignoring case. With stored "hello" and count 1, sending "HELLO"
            // raises the count to 2 and blockRepeatMessages decides whether to block; any
            // different message is stored and resets the count to 1.
            if (event.getMessage()
                    .equalsIgnoreCase(lastMessage.get(event.getPlayer().getUniqueId()))) {
                repeatCounts.put(event.getPlayer().getUniqueId(),
                        repeatCounts.get(event.getPlayer().getUniqueId())
                                + 1);
                if (main.blacklist.blockRepeatMessages(event.getPlayer(),
                        repeatCounts.get(event.getPlayer().getUniqueId()))) {
                    event.setCancelled(true);
                    return;
                }
            } else {
                lastMessage.put(event.getPlayer().getUniqueId(), event.getMessage());
                repeatCounts.put(event.getPlayer().getUniqueId(), 1);
            }
        }

        // handleCapsBlocked may edit the builder in place; false cancels the message, true
        // replaces it with the edited text.
        if (main.blacklist.isCapsBlocked(event.getMessage())) {

            StringBuilder messageBuilder = new StringBuilder(event.getMessage());

            if (!main.blacklist.handleCapsBlocked(event.getPlayer(), messageBuilder)) {
                event.setCancelled(true);
                return;
            } else {
                event.setMessage(messageBuilder.toString());
            }
        }

        // The mute check comes after the repeat step, so muted players' repeat counts still
        // change.
        if (main.globalChatMute && !event.getPlayer().hasPermission("chatguardian.bypass.mute")) {
            main.sendMessage(event.getPlayer(), main.config.getString("chat-mute-reply"));
            event.setCancelled(true);
            return;
        }


        // A whitelisted word ends the whole loop without cancelling. A blacklist hit cancels but
        // the loop goes on, so later words can still be checked, with the cooldown limiting
        // repeated penalties.
        for (String msg : messages) {

            if (isWhitlisted(msg.toLowerCase())) return;

            if (main.blacklist.blockIP(event.getPlayer(), msg)) {
                event.setCancelled(true);
                return;
            }
            if (main.blacklist.blockLinks(event.getPlayer(), msg.toLowerCase())) {
                event.setCancelled(true);
                return;
            }

            if (event.getPlayer() instanceof Player && isBlocked(event.getPlayer(), msg,
                    event.getMessage())) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Returns true once and marks the player; later calls return false until the async task
     * unmarks them. The delay is in seconds, converted to ticks at 20 per second, so 5 gives 100
     * ticks.
     */
    public boolean canBePenalized(Player p) {
        if (playerPenalizedSet.contains(p.getUniqueId())) return false;

        int delayBetweenPenalty = main.config.getInt("minimum-time-between-penalty", true);

        playerPenalizedSet.add(p.getUniqueId());
        final UUID playerUUID = p.getUniqueId();

        Bukkit.getScheduler().runTaskLaterAsynchronously(main, new Runnable() {

            @Override
            public void run() {
                playerPenalizedSet.remove(playerUUID);
            }

        }, 20 * delayBetweenPenalty);

        return true;
    }

    /**
     * Blacklist keys containing a space are phrases matched against the whole message; other keys
     * are scored character by character against this single word.
     */
    public boolean isBlocked(Player p, String message, String fullMsg) {
        if (!(p instanceof Player) || p.hasPermission("chatguardian.bypass.blacklist")) return false;

        // Capped at 100, the highest score a full match can reach.
        int familiarPercent = main.config.getInt("similarity-percentage", true);

        if (familiarPercent > 100) familiarPercent = 100;

        double correctPercent = 0;
        ConfigurationSection blacklisted = main.getConfig()
                .getConfigurationSection("blacklist");
        Map<String, Object> blacklistMap = blacklisted.getValues(false);

        for (String entry : blacklistMap.keySet()) {

            if (entry.trim()
                    .contains(" ")) {

                if (fullMsg.trim()
                        .equalsIgnoreCase(entry.trim())) {

                    // While on cooldown the message is still reported as blocked, so it is
                    // cancelled without a second penalty.
                    if (!canBePenalized(p)) return true;

                    penalize(p, entry);
                    return true;
                }

                continue;
            }

            // Compares up to the shorter length and tests the score after each character. For
            // "badx" and entry "bad", each match adds 25, so three matches reach 75; a mismatch
            // subtracts the integer 100/length, which for length 3 is 33 against a gain of 33.33.
            for (int i = 0; i < entry.length() && i < message.length(); i++) {
                if (entry.toLowerCase()
                        .charAt(i) == message.toLowerCase()
                        .charAt(i)) {
                    correctPercent += 100d / message.length();
                } else {
                    correctPercent -= (100 / message.length());
                }

                if (Math.round(correctPercent) >= familiarPercent) {

                    if (!canBePenalized(p)) return true;

                    penalize(p, entry);
                    return true;
                }
            }

            // The score restarts for each entry so earlier entries do not carry over.
            correctPercent = 0d;
        }
        return false;
    }

    public boolean isTooShort(String message) {

        int minLength = main.config.getInt("message-lenght-min", true);

        if (message.length() < minLength) return true;


        return false;

    }

    public boolean isWhitlisted(String entry) {

        // The check is case-sensitive; callers lowercase single words but pass the whole message
        // unchanged.
        List<String> whitelist = main.config.getStringList("whitelist", true);

        if (whitelist.isEmpty()) return false;

        if (whitelist.contains(entry)) return true;

        return false;
    }

    public void penalize(Player p, String entry) {

        // With an undefined penalty type the method only logs, while the caller still cancels the
        // message.
        String penaltyType = main.config.getString("blacklist." + entry + ".penalty");

        if (!main.penelties.containsKey(penaltyType)) {
            main.getLogger()
                    .info("penalty not defined for: " + entry + ". Type found: " + penaltyType);
            return;
        }

        String penaltyCommand = main.config.getString("penalty." + penaltyType + ".command-format");
        StringBuilder penaltyTime = new StringBuilder(
                main.config.getString("blacklist." + entry + ".penalty-time"));
        StringBuilder penaltyReason = new StringBuilder(
                main.config.getString("blacklist." + entry + ".penalty-reason"));
        StringBuilder staffMsg = new StringBuilder(
                main.config.getString("blacklist." + entry + ".staff-message"));
        boolean notifyPlayer = main.config.getBoolean("penalty." + penaltyType + ".notify-player");
        boolean notifyStaff = main.config.getBoolean("penalty." + penaltyType + ".notify-staff");

        // Defaults are filled in only when time, reason and staff message are all empty; if any
        // one of them is set, the others stay as configured.
        useDefaultIfNotDefined(penaltyType, penaltyTime, penaltyReason, staffMsg);
        if (notifyPlayer) main.sendMessage(p, penaltyReason.toString(), null, penaltyTime.toString(),
                entry, p);
        if (notifyStaff) main.reportToStaff(entry, staffMsg.toString(), penaltyReason.toString(),
                        penaltyTime.toString(), entry, p);

        // dispatchCommand takes the command without its leading slash, so one is stripped if
        // present.
        if (!penaltyCommand.isEmpty() && penaltyCommand.charAt(0) == '/') penaltyCommand = penaltyCommand.substring(1);

        final String commandToExecute = formatCommand(penaltyCommand, p, penaltyReason.toString(),
                penaltyTime.toString());
        // The chat event is asynchronous, so the command is scheduled onto the main server thread;
        // an empty command does nothing.
        Bukkit.getScheduler()
                .runTask(main, new Runnable() {
                    public void run() {
                        if (!commandToExecute.isEmpty()) {
                            Bukkit.getServer()
                                    .dispatchCommand(Bukkit.getConsoleSender(), commandToExecute);
                        }
                    }
                });

    }

    public String formatCommand(String command, Player p, String reason, String time) {

        // Substitutes the player name, reason and time into the penalty command's placeholders.
        return command.replace("%player%", p.getName())
                .replaceAll("%reason%", reason)
                .replaceAll("%time%", time);

    }

    public void useDefaultIfNotDefined(String penaltyType, StringBuilder time, StringBuilder reason,
                                       StringBuilder staffmessage) {

        // Returns early unless all three builders are empty, since appending to a builder that
        // already holds text would join the two values.
        if (!(time.toString()
                .isEmpty() && reason.toString()
                .isEmpty() && staffmessage.toString()
                .isEmpty())) return;

        time.append(main.config.getString("penalty." + penaltyType + ".default-time"));
        reason.append(main.config.getString("penalty." + penaltyType + ".default-reason"));
        staffmessage.append(main.config.getString("penalty." + penaltyType + ".default-staff-message"));

    }

}
