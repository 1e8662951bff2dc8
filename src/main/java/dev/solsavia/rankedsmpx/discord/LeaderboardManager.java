package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.awt.Color;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Manages automatic leaderboard updates in Discord channels.
 * Periodically fetches rank data and updates Discord embed messages.
 */
public class LeaderboardManager {
    
    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;
    private final JDA jda;
    
    private BukkitTask updateTask;
    private String lastLeaderboardHash;
    /**
     * The flag is volatile because the async timer reads it while stopUpdating may set it from
     * another thread.
     */
    private volatile boolean isShuttingDown = false;
    
    /**
     * Creates a new leaderboard manager.
     *
     * @param plugin         Plugin instance
     * @param discordManager Discord manager reference
     * @param jda            JDA instance
     */
    public LeaderboardManager(@NotNull RankedSMPXPlugin plugin,
                              @NotNull DiscordManager discordManager,
                              @NotNull JDA jda) {
        this.plugin = plugin;
        this.discordManager = discordManager;
        this.jda = jda;
        // With no ranked players the generated hash is also "", so nothing is posted until at
        // least one player has a rank.
        this.lastLeaderboardHash = "";
    }
    
    /**
     * Starts automatic leaderboard updates.
     */
    public void startUpdating() {
        // A previous timer is cancelled so that calling this twice does not leave two periodic
        // updates running.
        if (updateTask != null) {
            updateTask.cancel();
        }
        
        int interval = plugin.getDiscordConfig().getInt("leaderboard.update-interval", 300);
        
        // Enforce minimum 60 seconds
        if (interval < 60) {
            interval = 60;
        }
        
        // Seconds become 20-tick units: the default 300 gives 6000 ticks, and a configured 30 is
        // raised to 60, giving 1200.
        long intervalTicks = interval * 20L; // Convert seconds to ticks
        
        // Initial update after 5 seconds (100 ticks)
        SchedulerUtil.runLater(plugin, this::updateLeaderboard, 100L);
        
        // Schedule periodic async updates
        updateTask = (BukkitTask) SchedulerUtil.runTimerAsync(plugin, 
            this::updateLeaderboard, 
            intervalTicks, 
            intervalTicks);
        
        plugin.getLogger().info("Leaderboard auto-update started (every " + interval + " seconds)");
    }
    
    /**
     * Stops automatic leaderboard updates.
     */
    public void stopUpdating() {
        // Nothing in this class clears the flag, so this instance stays silent even if
        // startUpdating is called again.
        isShuttingDown = true;
        
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        
        plugin.getLogger().info("Leaderboard updates stopped");
    }
    
    /**
     * Updates the leaderboard message.
     * Can be called manually or automatically.
     */
    public void updateLeaderboard() {
        // Don't update if shutting down
        if (isShuttingDown) {
            return;
        }
        
        String channelId = plugin.getDiscordConfig().getString("leaderboard.channel-id", "");
        if (channelId.isEmpty()) {
            return; // Leaderboard channel not configured
        }
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Leaderboard channel not found: " + channelId);
            return;
        }
        
        // Build embed
        MessageEmbed embed = buildLeaderboardEmbed();
        
        // Check if leaderboard has changed
        String currentHash = generateLeaderboardHash();
        // The hash covers only UUIDs and rank numbers. Name, link or config changes alone do not
        // trigger an update.
        if (currentHash.equals(lastLeaderboardHash)) {
            return; // No changes, skip update
        }
        
        // The hash is recorded before the send or edit completes. A failed send clears it, so
        // the next run tries again even if the ranking has not changed.
        lastLeaderboardHash = currentHash;
        
        // Send or update message
        String messageId = plugin.getDiscordConfig().getString("leaderboard.message-id", "");
        
        // The message ID is persisted so later runs, including after a restart, edit one message
        // instead of posting new ones.
        if (messageId.isEmpty()) {
            // Send new message
            channel.sendMessageEmbeds(embed).queue(
                message -> {
                    plugin.getDiscordConfig().set("leaderboard.message-id", message.getId());
                    plugin.saveDiscordConfig();
                    plugin.getLogger().info("Leaderboard message created: " + message.getId());
                },
                error -> {
                    // Failures whose message contains "interrupt" are dropped silently. All others
                    // are logged.
                    lastLeaderboardHash = null;
                    if (!String.valueOf(error.getMessage()).contains("interrupt")) {
                        plugin.getLogger().warning("Failed to send leaderboard: " + error.getMessage());
                    }
                }
            );
        } else {
            // Update existing message
            channel.retrieveMessageById(messageId).queue(
                message -> message.editMessageEmbeds(embed).queue(
                    success -> {},
                    error -> {
                        // When an edit fails, a fresh message is posted and its ID replaces the
                        // stored one. The old message is left in the channel.
                        if (!String.valueOf(error.getMessage()).contains("interrupt")) {
                            // Edit failed, send new one
                            channel.sendMessageEmbeds(embed).queue(
                                newMessage -> {
                                    plugin.getDiscordConfig().set("leaderboard.message-id", newMessage.getId());
                                    plugin.saveDiscordConfig();
                                },
                                sendError -> {
                                    lastLeaderboardHash = null;
                                    if (!String.valueOf(sendError.getMessage()).contains("interrupt")) {
                                        plugin.getLogger().warning("Failed to send leaderboard: " + sendError.getMessage());
                                    }
                                }
                            );
                        }
                    }
                ),
                error -> {
                    // The stored message could not be retrieved, so the same repost-and-store path
                    // is used.
                    if (!String.valueOf(error.getMessage()).contains("interrupt")) {
                        // Message not found, send new one
                        channel.sendMessageEmbeds(embed).queue(
                            newMessage -> {
                                plugin.getDiscordConfig().set("leaderboard.message-id", newMessage.getId());
                                plugin.saveDiscordConfig();
                            },
                            sendError -> {
                                lastLeaderboardHash = null;
                                if (!String.valueOf(sendError.getMessage()).contains("interrupt")) {
                                    plugin.getLogger().warning("Failed to send leaderboard: " + sendError.getMessage());
                                }
                            }
                        );
                    }
                }
            );
        }
    }
    
    /**
     * Builds the leaderboard embed.
     *
     * @return MessageEmbed with leaderboard
     */
    private MessageEmbed buildLeaderboardEmbed() {
        EmbedBuilder builder = new EmbedBuilder();
        
        String footerName = plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX");
        
        builder.setTitle("🏆 " + footerName + " Leaderboard");
        builder.setColor(new Color(0, 255, 255));
        builder.setTimestamp(Instant.now());
        builder.setFooter("Auto-updates every " + 
                         Math.max(60, plugin.getDiscordConfig().getInt("leaderboard.update-interval", 300)) + 
                         " seconds");
        
        // Get all ranks and sort by rank number (lower is better)
        Map<UUID, Integer> ranks = plugin.getRankManager().getAllRanks();
        
        if (ranks.isEmpty()) {
            builder.setDescription("*No players are currently ranked.*\n\nUse `/rsmp start` in-game to begin the season!");
            return builder.build();
        }
        
        // Sort by rank (ascending - 1, 2, 3, ...)
        List<Map.Entry<UUID, Integer>> sortedRanks = ranks.entrySet().stream()
            .sorted(Map.Entry.comparingByValue())
            .collect(Collectors.toList());
        
        // Limit to configured max players
        int maxPlayers = plugin.getDiscordConfig().getInt("leaderboard.max-players", 20);
        // A value of 0 or less means no limit. The cut happens before unlinked players are
        // skipped, so hiding them can leave fewer than maxPlayers lines.
        if (maxPlayers > 0 && sortedRanks.size() > maxPlayers) {
            sortedRanks = sortedRanks.subList(0, maxPlayers);
        }
        
        boolean showUnlinked = plugin.getDiscordConfig().getBoolean("leaderboard.show-unlinked", true);
        
        // Build description
        StringBuilder description = new StringBuilder();
        description.append("━━━━━━━━━━━━━━━━━━━━━━\n\n");
        
        for (Map.Entry<UUID, Integer> entry : sortedRanks) {
            UUID uuid = entry.getKey();
            int rank = entry.getValue();
            
            // Get player name
            String playerName = plugin.getRankManager().getPlayerName(uuid);
            // The Bukkit fallback only finds online players, so an offline player with no stored
            // name stays "Unknown".
            if (playerName == null || playerName.equals("Unknown")) {
                // Try to get from Bukkit
                Player player = Bukkit.getPlayer(uuid);
                playerName = player != null ? player.getName() : "Unknown";
            }
            
            // Check if player is linked to Discord
            String discordId = discordManager.getDiscordId(uuid);
            
            if (!showUnlinked && discordId == null) {
                continue; // Skip unlinked players
            }
            
            // Format rank with medal emojis for top 3
            String rankEmoji = getRankEmoji(rank);
            
            description.append(rankEmoji).append(" **").append(playerName).append("**");
            
            // Add Discord tag if linked
            if (discordId != null) {
                // <@id> is Discord's mention syntax and renders as the linked user.
                description.append(" (<@").append(discordId).append(">)");
            } else {
                description.append(" *(Not Linked)*");
            }
            
            description.append("\n");
            
            description.append("   └ Rank: **#").append(rank).append("**/")
                       .append(plugin.getConfigManager().getTotalRanks());

            description.append("\n\n");
        }
        
        builder.setDescription(description.toString());
        return builder.build();
    }
    
    /**
     * Gets emoji for rank position.
     *
     * @param rank Rank number (1 = highest)
     * @return Position emoji
     */
    private String getRankEmoji(int rank) {
        return switch (rank) {
            case 1 -> "🥇";
            case 2 -> "🥈";
            case 3 -> "🥉";
            // Ranks from 4 upward show as plain text, for example "#4".
            default -> "#" + rank;
        };
    }
    
    /**
     * Generates a hash of current leaderboard state.
     * Used to detect changes.
     *
     * @return Hash string
     */
    private String generateLeaderboardHash() {
        // The entries are ordered by rank and joined as "uuid:rank;" pairs. The comparison uses
        // the full string, not a digest.
        Map<UUID, Integer> ranks = plugin.getRankManager().getAllRanks();
        StringBuilder sb = new StringBuilder();
        
        ranks.entrySet().stream()
            .sorted(Map.Entry.comparingByValue())
            .forEach(entry -> {
                sb.append(entry.getKey()).append(":")
                  .append(entry.getValue()).append(";");
            });
        
        return sb.toString();
    }
}
