/*
 * Posts game and player announcements as embeds to the single Discord text channel named by
 * updates.channel-id. Each public method checks the same sequence before sending: isJDAAvailable,
 * its own announce-* config flag, a non-empty channel ID, and a channel that resolves. It then
 * builds an embed and queues it asynchronously. The three plain rank gain/loss methods send
 * through postUpdate, while the transfer and removal methods build their own embeds. shutdown sets
 * a volatile flag that makes every later post return at its first check. Queue failures are logged
 * unless their message mentions an interrupt (and, for some methods, "stopped").
 */
package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.awt.Color;
import java.time.Instant;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.jetbrains.annotations.NotNull;

/**
 * Posts game updates to Discord
 */
public class UpdatesManager {

    private final RankedSMPXPlugin plugin;
    private final JDA jda;
    /**
     * Written by shutdown and read by whichever thread calls a post method. Being volatile, the
     * write is seen by those threads without locking.
     */
    private volatile boolean isShuttingDown = false;

    public UpdatesManager(@NotNull RankedSMPXPlugin plugin, @NotNull JDA jda) {
        this.plugin = plugin;
        this.jda = jda;
    }

    /**
     * Check if JDA is available for Discord operations
     * @return true if JDA is available
     */
    private boolean isJDAAvailable() {
        // All conditions must hold: a JDA instance exists, it is neither shut down nor shutting
        // down, and this manager has not been shut down itself.
        return jda != null && 
               jda.getStatus() != JDA.Status.SHUTDOWN &&
               jda.getStatus() != JDA.Status.SHUTTING_DOWN &&
               !isShuttingDown;
    }

    /**
     * Post game started update
     * @param playerCount Number of players
     */
    public void postGameStarted(int playerCount) {
        if (!isJDAAvailable()) {
            return;
        }

        // The default is true, so game-start posts are sent unless they are explicitly disabled.
        if (!plugin.getDiscordConfig().getBoolean("updates.announce-game-start", true)) {
            return;
        }

        // An empty ID, which is also the default when the key is missing, silently disables
        // posting. Only an ID that fails to resolve produces a warning.
        String channelId = plugin.getDiscordConfig().getString("updates.channel-id", "");
        if (channelId.isEmpty()) {
            return;
        }

        // Returns null when the ID does not match a text channel the JDA instance knows. That case
        // is logged and the post is dropped.
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Updates channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        String footerName = plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX");
        embed.setTitle("🎮 " + footerName + " Started!");
        embed.setColor(new Color(0, 255, 0)); // Green
        // Example: with footerName "RankedSMPX" and playerCount 12, the description starts
        // "**RankedSMPX** has started with **12 players**!", followed by a line break and the
        // /rankinfo hint.
        embed.setDescription("**" + footerName + "** has started with **" + playerCount + " players**!\n" +
                
                "Ranks have been randomly assigned. Check `/rankinfo` to see your rank!");
        embed.setFooter(footerName, null);
        embed.setTimestamp(Instant.now());

        try {
            // queue() sends asynchronously, so request failures arrive in the error callback
            // rather than as exceptions here. RejectedExecutionException is thrown synchronously
            // when JDA's requester can no longer accept work.
            channel.sendMessageEmbeds(embed.build()).queue(
                success -> {},
                error -> {
                    // String.valueOf turns a null message into "null", so contains() cannot throw.
                    // Errors whose message mentions "interrupt" or "stopped" are dropped without
                    // logging, and all others are logged as warnings.
                    if (!String.valueOf(error.getMessage()).contains("interrupt") && !String.valueOf(error.getMessage()).contains("stopped")) {
                        plugin.getLogger().warning("Failed to post game start update: " + error.getMessage());
                    }
                }
            );
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Requester stopped during shutdown
            plugin.getLogger().info("Skipping Discord game start message - JDA requester stopped");
        }
    }

    /**
     * Post game stopped update
     */
    public void postGameStopped() {
        // Edge case: Check if JDA is available
        if (!isJDAAvailable()) {
            return;
        }

        // The default is true, matching game-start posts.
        if (!plugin.getDiscordConfig().getBoolean("updates.announce-game-end", true)) {
            return;
        }

        String channelId = plugin.getDiscordConfig().getString("updates.channel-id", "");
        if (channelId.isEmpty()) {
            return;
        }

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Updates channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        String footerName = plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX");
        embed.setTitle("🛑 " + footerName + " Ended");
        embed.setColor(new Color(255, 0, 0)); // Red
        // The footer name from config is reused in the title, the description and the footer.
        // Changing embed-footer-name therefore changes the wording of all three.
        embed.setDescription("**" + footerName + "** has ended. All ranks have been reset.");
        embed.setFooter(footerName, null);
        embed.setTimestamp(Instant.now());

        try {
            channel.sendMessageEmbeds(embed.build()).queue(
                success -> {},
                error -> {
                    if (!String.valueOf(error.getMessage()).contains("interrupt") && !String.valueOf(error.getMessage()).contains("stopped")) {
                        plugin.getLogger().warning("Failed to post game stop update: " + error.getMessage());
                    }
                }
            );
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Requester stopped during shutdown
            plugin.getLogger().info("Skipping Discord game stop message - JDA requester stopped");
        }
    }

    /**
     * Post player joined
     * @param playerName Player name
     */
    public void postPlayerJoin(@NotNull String playerName) {
        if (!isJDAAvailable()) {
            return;
        }

        // The default is false, so join posts are opt-in. The same holds for leave and death
        // posts.
        if (!plugin.getDiscordConfig().getBoolean("updates.announce-player-join", false)) {
            return;
        }

        String channelId = plugin.getDiscordConfig().getString("updates.channel-id", "");
        if (channelId.isEmpty()) {
            return;
        }

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Updates channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("👋 Player Joined");
        embed.setColor(new Color(100, 200, 100)); // Light green
        embed.setDescription("**" + playerName + "** joined the server");
        embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
        embed.setTimestamp(Instant.now());

        try {
            // The same queue, error-filter and rejected-execution handling as the game posts,
            // differing only in the log wording.
            channel.sendMessageEmbeds(embed.build()).queue(
                success -> {},
                error -> {
                    if (!String.valueOf(error.getMessage()).contains("interrupt") && !String.valueOf(error.getMessage()).contains("stopped")) {
                        plugin.getLogger().warning("Failed to post player join update: " + error.getMessage());
                    }
                }
            );
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Requester stopped during shutdown
            plugin.getLogger().info("Skipping Discord player join message - JDA requester stopped");
        }
    }

    /**
     * Post player left
     * @param playerName Player name
     */
    public void postPlayerLeave(@NotNull String playerName) {
        if (!isJDAAvailable()) {
            return;
        }

        // The default is false, so leave posts appear only when enabled.
        if (!plugin.getDiscordConfig().getBoolean("updates.announce-player-leave", false)) {
            return;
        }

        String channelId = plugin.getDiscordConfig().getString("updates.channel-id", "");
        if (channelId.isEmpty()) {
            return;
        }

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Updates channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("👋 Player Left");
        embed.setColor(new Color(200, 100, 100)); // Light red
        embed.setDescription("**" + playerName + "** left the server");
        embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
        embed.setTimestamp(Instant.now());

        try {
            channel.sendMessageEmbeds(embed.build()).queue(
                success -> {},
                error -> {
                    if (!String.valueOf(error.getMessage()).contains("interrupt") && !String.valueOf(error.getMessage()).contains("stopped")) {
                        plugin.getLogger().warning("Failed to post player leave update: " + error.getMessage());
                    }
                }
            );
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Requester stopped during shutdown
            plugin.getLogger().info("Skipping Discord player leave message - JDA requester stopped");
        }
    }

    /**
     * Post player death
     * @param playerName Player name
     * @param deathMessage Death message
     */
    public void postPlayerDeath(@NotNull String playerName, @NotNull String deathMessage) {
        if (!isJDAAvailable()) {
            return;
        }

        // The default is false, so death posts are opt-in.
        if (!plugin.getDiscordConfig().getBoolean("updates.announce-player-death", false)) {
            return;
        }

        String channelId = plugin.getDiscordConfig().getString("updates.channel-id", "");
        if (channelId.isEmpty()) {
            return;
        }

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Updates channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("💀 Player Death");
        embed.setColor(new Color(128, 128, 128)); // Gray
        // The description is the caller's deathMessage exactly as given. The title is fixed, so
        // the message itself carries the details.
        embed.setDescription(deathMessage);
        embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
        embed.setTimestamp(Instant.now());

        try {
            channel.sendMessageEmbeds(embed.build()).queue(
                success -> {},
                error -> {
                    if (!String.valueOf(error.getMessage()).contains("interrupt") && !String.valueOf(error.getMessage()).contains("stopped")) {
                        plugin.getLogger().warning("Failed to post death update: " + error.getMessage());
                    }
                }
            );
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Requester stopped during shutdown
            plugin.getLogger().info("Skipping Discord death message - JDA requester stopped");
        }
    }

    /**
     * Post rank gained update
     * @param playerName Player who gained the rank
     * @param rank Rank number
     * @param reason Reason
     */
    public void postRankGained(@NotNull String playerName, int rank, @NotNull String reason) {
        // Edge case: Skip if shutting down
        if (!isJDAAvailable()) {
            // Rank posts, like the others, also skip while JDA itself is stopping or stopped.
            return;
        }

        // All rank-change methods share this single flag, which defaults to false. Enabling it
        // turns on gained, lost, unranked, transferred and removed posts together.
        if (!plugin.getDiscordConfig().getBoolean("updates.announce-rank-changes", false)) {
            return;
        }

        // Example: postRankGained("Steve", 3, "Won a duel") posts the title "⭐ Rank Gained" and
        // the description "**Steve** gained **Rank #3**", with "**Reason:** Won a duel" on a
        // second line.
        postUpdate(playerName, rank, "gained", reason, new Color(0, 255, 0)); // Green
    }

    /**
     * Post rank lost update
     * @param playerName Player who lost the rank
     * @param oldRank Old rank number
     * @param newRank New rank number
     * @param reason Reason
     */
    public void postRankLost(@NotNull String playerName, int oldRank, int newRank, @NotNull String reason) {
        // Edge case: Skip if shutting down
        if (!isJDAAvailable()) {
            return;
        }

        if (!plugin.getDiscordConfig().getBoolean("updates.announce-rank-changes", false)) {
            return;
        }

        // Only oldRank is placed in the embed, so the post reads "lost **Rank #<oldRank>**" in
        // red.
        postUpdate(playerName, oldRank, "lost", reason, new Color(255, 0, 0)); // Red
    }

    /**
     * Post rank lost to unranked update
     * @param playerName Player who lost the rank
     * @param oldRank Old rank number
     * @param reason Reason
     */
    public void postRankLostToUnranked(@NotNull String playerName, int oldRank, @NotNull String reason) {
        // Edge case: Skip if shutting down
        if (!isJDAAvailable()) {
            return;
        }

        if (!plugin.getDiscordConfig().getBoolean("updates.announce-rank-changes", false)) {
            return;
        }

        // The unranked case is shown only by appending to the reason. For example, "Died" becomes
        // "Died (now unranked)", under the same "📉 Rank Lost" title.
        postUpdate(playerName, oldRank, "lost", reason + " (now unranked)", new Color(255, 0, 0)); // Red
    }

    /**
     * Post rank transfer update
     * @param fromPlayer Player transferring rank
     * @param toPlayer Player receiving rank
     * @param rank Rank number
     */
    public void postRankTransferred(@NotNull String fromPlayer, @NotNull String toPlayer, int rank) {
        // Edge case: Skip if shutting down
        if (!isJDAAvailable()) {
            return;
        }

        if (!plugin.getDiscordConfig().getBoolean("updates.announce-rank-changes", false)) {
            return;
        }

        // Same channel checks as postUpdate, repeated here because this method builds its own
        // embed instead of calling postUpdate.
        String channelId = plugin.getDiscordConfig().getString("updates.channel-id", "");
        if (channelId.isEmpty()) {
            return;
        }

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Updates channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("🔄 Rank Transferred");
        embed.setColor(new Color(100, 149, 237)); // Cornflower blue
        // Example: fromPlayer "Steve", toPlayer "Alex" and rank 2 give "**Steve** transferred
        // their **Rank #2** to **Alex**".
        embed.setDescription("**" + fromPlayer + "** transferred their **Rank #" + rank + "** to **" + toPlayer + "**");
        embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
        embed.setTimestamp(Instant.now());

        // Success logs an info line. The error filter here checks only for "interrupt", so other
        // failure messages, including ones mentioning "stopped", are logged as warnings.
        channel.sendMessageEmbeds(embed.build()).queue(
            success -> plugin.getLogger().info("Posted rank transfer update to Discord"),
            error -> {
                // Ignore interrupt errors
                if (!String.valueOf(error.getMessage()).contains("interrupt")) {
                    plugin.getLogger().warning("Failed to post rank transfer update: " + error.getMessage());
                }
            }
        );
    }

    /**
     * Post rank removed update
     * @param playerName Player who lost the rank
     * @param oldRank Old rank number
     * @param reason Reason for removal
     */
    public void postRankRemoved(@NotNull String playerName, int oldRank, @NotNull String reason) {
        // Edge case: Skip if shutting down
        if (!isJDAAvailable()) {
            return;
        }

        if (!plugin.getDiscordConfig().getBoolean("updates.announce-rank-changes", false)) {
            return;
        }

        String channelId = plugin.getDiscordConfig().getString("updates.channel-id", "");
        if (channelId.isEmpty()) {
            return;
        }

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Updates channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("💔 Rank Removed");
        embed.setColor(new Color(128, 128, 128)); // Gray
        // Unlike postUpdate, this embed has a fixed gray "Rank Removed" title. The reason goes on
        // its own line after the rank.
        embed.setDescription("**" + playerName + "** lost their **Rank #" + oldRank + "**\n**Reason:** " + reason);
        embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
        embed.setTimestamp(Instant.now());

        // Same success/error handling as the transfer post: info on success, and a warning unless
        // the message mentions "interrupt".
        channel.sendMessageEmbeds(embed.build()).queue(
            success -> plugin.getLogger().info("Posted rank removed update to Discord"),
            error -> {
                // Ignore interrupt errors
                if (!String.valueOf(error.getMessage()).contains("interrupt")) {
                    plugin.getLogger().warning("Failed to post rank removed update: " + error.getMessage());
                }
            }
        );
    }

    /**
     * Post update to Discord
     * @param playerName Player name
     * @param rank Rank number
     * @param action "gained" or "lost"
     * @param reason Reason for change
     * @param color Embed color
     */
    private void postUpdate(@NotNull String playerName, int rank, @NotNull String action, 
                           @NotNull String reason, @NotNull Color color) {
        // postUpdate does not check isJDAAvailable or the announce flag itself. Its callers run
        // both checks before delegating, so any new caller must do the same.
        String channelId = plugin.getDiscordConfig().getString("updates.channel-id", "");
        if (channelId.isEmpty()) {
            return;
        }

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Updates channel not found: " + channelId);
            return;
        }

        // Any action other than exactly "gained" gets the "Rank Lost" title. The action word is
        // also used verbatim in the description and in the success log line.
        String title = action.equals("gained") ? "⭐ Rank Gained" : "📉 Rank Lost";
        
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(title);
        embed.setColor(color);
        embed.setDescription("**" + playerName + "** " + action + " **Rank #" + rank + "**\n" +
                "**Reason:** " + reason);
        embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
        embed.setTimestamp(Instant.now());

        // Error handling here filters only "interrupt", so shutdown-time failures that mention
        // "stopped" are still logged as warnings.
        channel.sendMessageEmbeds(embed.build()).queue(
            success -> plugin.getLogger().info("Posted rank " + action + " update to Discord"),
            error -> {
                // Ignore interrupt errors
                if (!String.valueOf(error.getMessage()).contains("interrupt")) {
                    plugin.getLogger().warning("Failed to post rank update: " + error.getMessage());
                }
            }
        );
    }

    /**
     * Shutdown manager
     */
    public void shutdown() {
        // Only sets the flag and logs, leaving the JDA instance untouched. Nothing in this class
        // clears the flag again, so after this every post method returns at its isJDAAvailable
        // check.
        isShuttingDown = true;
        plugin.getLogger().info("Updates manager shutdown");
    }
}
