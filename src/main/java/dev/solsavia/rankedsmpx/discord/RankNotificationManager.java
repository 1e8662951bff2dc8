package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.awt.Color;
import java.time.Instant;
import java.util.UUID;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages Discord DM notifications for rank changes.
 * Handles embed creation and sending of the direct messages.
 */
public class RankNotificationManager {
    
    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;
    /**
     * The JDA instance is supplied from outside, and shutdown() here never closes it.
     */
    private final JDA jda;
    /**
     * Volatile because shutdown() runs on the server thread while the JDA callbacks read this flag
     * on JDA's own threads. Nothing resets it, so once set this instance sends no further DMs.
     */
    private volatile boolean isShuttingDown = false;
    
    /**
     * Create a new rank notification manager.
     * 
     * @param plugin The plugin instance
     * @param discordManager The discord manager
     * @param jda The JDA instance
     */
    public RankNotificationManager(@NotNull RankedSMPXPlugin plugin, @NotNull DiscordManager discordManager, @NotNull JDA jda) {
        this.plugin = plugin;
        this.discordManager = discordManager;
        this.jda = jda;
    }
    
    /**
     * Send a DM to a user when they gain a rank.
     * 
     * @param uuid The player UUID
     * @param rank The new rank
     * @param reason The reason for the rank change
     */
    public void sendRankGainedDM(@NotNull UUID uuid, int rank, @NotNull String reason) {
        if (isShuttingDown) return;
        // Both the master switch and the per-event switch default to true when their keys are
        // missing, so notifications are on unless explicitly disabled.
        if (!plugin.getConfig().getBoolean("discord.notifications.enabled", true)) {
            return;
        }
        
        if (!plugin.getConfig().getBoolean("discord.notifications.notify-on-gain", true)) {
            return;
        }
        
        String discordId = getDiscordIdFromUUID(uuid);
        // A null ID means the player has no linked account, so this returns without logging. A
        // badly formatted ID is logged here, but the rank-lost and unranked paths skip it
        // silently.
        if (discordId == null || !isValidDiscordId(discordId)) {
            if (discordId != null) {
                plugin.getLogger().warning("Invalid Discord ID format: " + discordId + " - skipping DM notification");
            }
            return;
        }
        
        // The raw Discord ID and the rank are logged at info level for every gain notification.
        plugin.getLogger().info("Sending rank gained DM to Discord ID: " + discordId + " for rank #" + rank);
        
        // queue() is asynchronous: this method returns at once, and the lambdas below run later on
        // JDA threads. That is why each stage checks isShuttingDown again.
        jda.retrieveUserById(discordId).queue(
            user -> {
                if (isShuttingDown) return;
                
                plugin.getLogger().info("Retrieved Discord user: " + user.getName());
                
                // Get emoji configuration
                String heartEmoji = plugin.getConfig().getString("discord.emojis.heart", "\u2764");
                // Each emoji falls back to its built-in default when the key is missing. A
                // configured value is inserted unchanged, so it can be any text Discord accepts.
                String potionEmoji = plugin.getConfig().getString("discord.emojis.potion", "\u2697");
                String xpEmoji = plugin.getConfig().getString("discord.emojis.xp", "\u2728");
                String inventoryEmoji = plugin.getConfig().getString("discord.emojis.inventory", "\ud83c\udf92");
                String rankUpEmoji = plugin.getConfig().getString("discord.emojis.rank_up", "\u2b50");
                
                // Get managers for buff info
                dev.solsavia.rankedsmpx.managers.HealthManager healthManager = plugin.getHealthManager();
                dev.solsavia.rankedsmpx.managers.PotionManager potionManager = plugin.getPotionManager();
                dev.solsavia.rankedsmpx.managers.XPManager xpManager = plugin.getXPManager();
                dev.solsavia.rankedsmpx.managers.ConfigManager configManager = plugin.getConfigManager();
                
                // The Discord user has already been fetched by this point. If any of the four
                // managers is null, the DM is dropped with only a warning.
                if (healthManager == null || potionManager == null || xpManager == null || configManager == null) {
                    plugin.getLogger().warning("Cannot send DM: One or more managers are null");
                    return;
                }
                
                // Calculate buffs
                double hearts = healthManager.calculateHearts(rank);
                double potionMultiplier = potionManager.calculateMultiplier(rank);
                double xpMultiplier = xpManager.calculateMultiplier(rank);
                // Extra slots come from the ConfigManager's config, not the plugin config. Rank 3
                // reads "inventory.slots.3", and a missing key counts as 0.
                int extraSlots = configManager.getConfig().getInt("inventory.slots." + rank, 0);
                
                // Create embed
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle(rankUpEmoji + " You received Rank #" + rank + "!");
                // The gain colour depends on the rank, while loss always uses red and unranked
                // always uses dark gray.
                embed.setColor(getRankColor(rank));
                
                // Build description with markdown formatting
                StringBuilder description = new StringBuilder();
                description.append("**Buffs & Perks:**\n");
                // String.format uses the default locale, so the decimal separator may differ by
                // server. For example, 12.0 hearts shows as "12.0", and a multiplier of 1.5 shows
                // as "1.50x".
                description.append(heartEmoji).append(" Hearts: `").append(String.format("%.1f", hearts)).append("`\n");
                description.append(potionEmoji).append(" Potion Duration: `").append(String.format("%.2fx", potionMultiplier)).append("`\n");
                description.append(xpEmoji).append(" XP Multiplier: `").append(String.format("%.2fx", xpMultiplier)).append("`\n");
                
                // On gain, the inventory line is left out when there are no extra slots. The loss
                // message shows "None" instead.
                if (extraSlots > 0) {
                    description.append(inventoryEmoji).append(" Extra Inventory: `").append(extraSlots).append(" slots`\n");
                }
                
                // The reason is appended as-is, so any Discord markdown in it is rendered inside
                // the embed.
                description.append("\n**Reason:** ").append(reason);
                
                embed.setDescription(description.toString());
                
                // Set footer with server name
                String footerName = discordManager.getEmbedFooterName();
                // The footer has text only; the icon URL is passed as null.
                embed.setFooter(footerName, null);
                // The timestamp is taken when the embed is built, after the user lookup, not when
                // the rank changed.
                embed.setTimestamp(Instant.now());
                
                // Send DM
                user.openPrivateChannel().queue(
                    channel -> {
                        // This is the last shutdown check before sending. A send queued past this
                        // point still goes out even if shutdown() runs meanwhile.
                        if (isShuttingDown) return;
                        plugin.getLogger().info("Opened DM channel, sending message...");
                        // Every notification opens the private channel and sends exactly one
                        // embed. Nothing is retried on failure.
                        channel.sendMessageEmbeds(embed.build()).queue(
                            success -> {
                                plugin.getLogger().info("Successfully sent DM to " + user.getName());
                            },
                            error -> {
                                // Failures whose message contains the lowercase substring
                                // "interrupt" are dropped without logging. Every other failure is
                                // logged as a warning.
                                if (String.valueOf(error.getMessage()).contains("interrupt")) {
                                    // Interruption is expected during shutdown
                                } else {
                                    plugin.getLogger().warning("Failed to send DM to " + user.getName() + ": " + error.getMessage());
                                }
                            }
                        );
                    },
                    error -> {
                        if (String.valueOf(error.getMessage()).contains("interrupt")) {
                            // Interruption is expected during shutdown
                        } else {
                            plugin.getLogger().warning("Failed to open DM channel for " + user.getName() + ": " + error.getMessage());
                        }
                    }
                );
            },
            error -> {
                if (String.valueOf(error.getMessage()).contains("interrupt")) {
                    // Interruption is expected during shutdown
                } else {
                    plugin.getLogger().warning("Failed to retrieve Discord user " + discordId + ": " + error.getMessage());
                }
            }
        );
    }
    
    /**
     * Send a DM to a user when they lose a rank.
     * 
     * @param uuid The player UUID
     * @param oldRank The old rank
     * @param newRank The new rank
     * @param reason The reason for the loss
     */
    public void sendRankLostDM(@NotNull UUID uuid, int oldRank, int newRank, @NotNull String reason) {
        if (isShuttingDown) return;
        if (!plugin.getConfig().getBoolean("discord.notifications.enabled", true)) {
            return;
        }
        
        // The notify-on-loss toggle also gates sendUnrankedDM, so turning it off silences both the
        // rank-lost and the unranked messages.
        if (!plugin.getConfig().getBoolean("discord.notifications.notify-on-loss", true)) {
            return;
        }
        
        String discordId = getDiscordIdFromUUID(uuid);
        if (discordId == null || !isValidDiscordId(discordId)) {
            return;
        }
        
        jda.retrieveUserById(discordId).queue(
            user -> {
                if (isShuttingDown) return;
                
                // Get emoji configuration
                String heartEmoji = plugin.getConfig().getString("discord.emojis.heart", "\u2764");
                String potionEmoji = plugin.getConfig().getString("discord.emojis.potion", "\u2697");
                String xpEmoji = plugin.getConfig().getString("discord.emojis.xp", "\u2728");
                String inventoryEmoji = plugin.getConfig().getString("discord.emojis.inventory", "\ud83c\udf92");
                String rankDownEmoji = plugin.getConfig().getString("discord.emojis.rank_down", "\ud83d\udc94");
                
                // Get managers for buff info
                dev.solsavia.rankedsmpx.managers.HealthManager healthManager = plugin.getHealthManager();
                dev.solsavia.rankedsmpx.managers.PotionManager potionManager = plugin.getPotionManager();
                dev.solsavia.rankedsmpx.managers.XPManager xpManager = plugin.getXPManager();
                dev.solsavia.rankedsmpx.managers.ConfigManager configManager = plugin.getConfigManager();
                
                if (healthManager == null || potionManager == null || xpManager == null || configManager == null) {
                    plugin.getLogger().warning("Cannot send DM: One or more managers are null");
                    return;
                }
                
                // Calculate new buffs
                double hearts = healthManager.calculateHearts(newRank);
                double potionMultiplier = potionManager.calculateMultiplier(newRank);
                double xpMultiplier = xpManager.calculateMultiplier(newRank);
                int extraSlots = configManager.getConfig().getInt("inventory.slots." + newRank, 0);
                
                // Create embed
                EmbedBuilder embed = new EmbedBuilder();
                // The title shows the old rank, while the body shows the new rank and its buffs.
                // For example, dropping from #2 to #5 gives the title "Rank #2" and the body "#5".
                embed.setTitle(rankDownEmoji + " You lost your Rank #" + oldRank + "!");
                embed.setColor(Color.RED);
                
                // Build description with markdown formatting
                StringBuilder description = new StringBuilder();
                description.append("**Your new rank:** #").append(newRank).append("\n\n");
                description.append("**New Buffs:**\n");
                description.append(heartEmoji).append(" Hearts: `").append(String.format("%.1f", hearts)).append("`\n");
                description.append(potionEmoji).append(" Potion Duration: `").append(String.format("%.2fx", potionMultiplier)).append("`\n");
                description.append(xpEmoji).append(" XP Multiplier: `").append(String.format("%.2fx", xpMultiplier)).append("`\n");
                
                if (extraSlots > 0) {
                    description.append(inventoryEmoji).append(" Extra Inventory: `").append(extraSlots).append(" slots`\n");
                } else {
                    description.append(inventoryEmoji).append(" Extra Inventory: `None`\n");
                }
                
                description.append("\n**Reason:** ").append(reason);
                
                embed.setDescription(description.toString());
                
                // Set footer with server name
                String footerName = discordManager.getEmbedFooterName();
                embed.setFooter(footerName, null);
                embed.setTimestamp(Instant.now());
                
                // Send DM
                user.openPrivateChannel().queue(
                    channel -> {
                        if (isShuttingDown) return;
                        channel.sendMessageEmbeds(embed.build()).queue(
                            success -> {
                                // Success handled silently
                            },
                            error -> {
                                if (String.valueOf(error.getMessage()).contains("interrupt")) {
                                    // Interruption is expected during shutdown
                                } else {
                                    plugin.getLogger().warning("Failed to send DM to " + user.getName() + ": " + error.getMessage());
                                }
                            }
                        );
                    },
                    error -> {
                        if (String.valueOf(error.getMessage()).contains("interrupt")) {
                            // Interruption is expected during shutdown
                        } else {
                            plugin.getLogger().warning("Failed to open DM channel for " + user.getName());
                        }
                    }
                );
            },
            error -> {
                if (String.valueOf(error.getMessage()).contains("interrupt")) {
                    // Interruption is expected during shutdown
                } else {
                    plugin.getLogger().warning("Failed to retrieve user: " + error.getMessage());
                }
            }
        );
    }
    
    /**
     * Send a DM when a user becomes unranked.
     * 
     * @param uuid The player UUID
     * @param oldRank The old rank
     * @param reason The reason for becoming unranked
     */
    public void sendUnrankedDM(@NotNull UUID uuid, int oldRank, @NotNull String reason) {
        if (isShuttingDown) return;
        if (!plugin.getConfig().getBoolean("discord.notifications.enabled", true)) {
            return;
        }
        
        if (!plugin.getConfig().getBoolean("discord.notifications.notify-on-loss", true)) {
            return;
        }
        
        String discordId = getDiscordIdFromUUID(uuid);
        if (discordId == null || !isValidDiscordId(discordId)) {
            return;
        }
        
        jda.retrieveUserById(discordId).queue(
            user -> {
                if (isShuttingDown) return;
                
                // Get emoji configuration
                String heartEmoji = plugin.getConfig().getString("discord.emojis.heart", "\u2764");
                String potionEmoji = plugin.getConfig().getString("discord.emojis.potion", "\u2697");
                String xpEmoji = plugin.getConfig().getString("discord.emojis.xp", "\u2728");
                String inventoryEmoji = plugin.getConfig().getString("discord.emojis.inventory", "\ud83c\udf92");
                String rankDownEmoji = plugin.getConfig().getString("discord.emojis.rank_down", "\ud83d\udc94");
                
                // Get unranked buffs
                double unrankedHearts = plugin.getConfig().getDouble("health.unranked-hearts", 10.0);
                
                // Create embed
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle(rankDownEmoji + " You lost your Rank #" + oldRank + "!");
                embed.setColor(Color.DARK_GRAY);
                
                // Build description
                StringBuilder description = new StringBuilder();
                description.append("**You are now unranked.**\n\n");
                description.append("**Stats:**\n");
                description.append(heartEmoji).append(" Hearts: `").append(String.format("%.1f", unrankedHearts)).append("`\n");
                // This is written "1.0x", while the ranked messages format multipliers with two
                // decimals, such as "1.00x".
                description.append(potionEmoji).append(" Potion Duration: `1.0x`\n");
                description.append(xpEmoji).append(" XP Multiplier: `1.0x`\n");
                description.append(inventoryEmoji).append(" Extra Inventory: `None`\n");
                description.append("\n**Reason:** ").append(reason);
                
                embed.setDescription(description.toString());
                
                // Set footer with server name
                String footerName = discordManager.getEmbedFooterName();
                embed.setFooter(footerName, null);
                embed.setTimestamp(Instant.now());
                
                // Send DM
                user.openPrivateChannel().queue(
                    channel -> {
                        if (isShuttingDown) return;
                        channel.sendMessageEmbeds(embed.build()).queue(
                            success -> {
                                // Success handled silently
                            },
                            error -> {
                                if (String.valueOf(error.getMessage()).contains("interrupt")) {
                                    // Interruption is expected during shutdown
                                } else {
                                    plugin.getLogger().warning("Failed to send DM to " + user.getName() + ": " + error.getMessage());
                                }
                            }
                        );
                    },
                    error -> {
                        if (String.valueOf(error.getMessage()).contains("interrupt")) {
                            // Interruption is expected during shutdown
                        } else {
                            plugin.getLogger().warning("Failed to open DM channel for " + user.getName());
                        }
                    }
                );
            },
            error -> {
                if (String.valueOf(error.getMessage()).contains("interrupt")) {
                    // Interruption is expected during shutdown
                } else {
                    plugin.getLogger().warning("Failed to retrieve user: " + error.getMessage());
                }
            }
        );
    }
    
    /**
     * Send a DM to a user when they lose their rank completely.
     * 
     * @param uuid The player UUID
     * @param oldRank The old rank
     * @param reason The reason for the loss
     */
    public void sendRankLostToUnrankedDM(@NotNull UUID uuid, int oldRank, @NotNull String reason) {
        // Delegate to sendUnrankedDM
        sendUnrankedDM(uuid, oldRank, reason);
    }
    
    /**
     * Shutdown the notification manager.
     */
    public void shutdown() {
        // Mark as shutting down to stop processing new notifications
        isShuttingDown = true;
        
        // Requests already queued with JDA are not cancelled. Callbacks that fire later stop at
        // their own flag checks, and any errors they report that mention "interrupt" are dropped.
        plugin.getLogger().info("Notification manager shutdown");
    }
    
    /**
     * Get Discord ID from player UUID.
     * 
     * @param uuid The player UUID
     * @return The Discord ID or null if not found
     */
    @Nullable
    private String getDiscordIdFromUUID(UUID uuid) {
        // Returns null when the player has no linked Discord account. Callers treat that as "send
        // nothing".
        return discordManager.getDiscordId(uuid);
    }
    
    /**
     * Validate Discord ID format.
     * Discord IDs should be 17-19 digit numbers (snowflakes).
     * 
     * @param discordId The Discord ID to validate
     * @return true if valid, false otherwise
     */
    private boolean isValidDiscordId(String discordId) {
        // Callers already reject null IDs, but the method checks again so it still works when
        // called on its own.
        if (discordId == null || discordId.isEmpty()) {
            return false;
        }
        
        // Discord IDs are 17-19 digit numbers (snowflakes)
        if (!discordId.matches("\\d{17,19}")) {
            return false;
        }
        
        // Try to parse as long to ensure it's valid
        try {
            // The regex alone admits up to 19 digits, but Long.MAX_VALUE is 9223372036854775807,
            // so an ID such as "9999999999999999999" passes the pattern and is rejected only by
            // this parse.
            Long.parseLong(discordId);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * Get color for rank embed based on rank tier.
     * 
     * @param rank The rank number
     * @return The appropriate color
     */
    private Color getRankColor(int rank) {
        // Ranks 1 to 3 get medal colours and ranks up to 10 get cyan. Because the test is only
        // rank <= 10, 0 and negative ranks are also cyan. For example, rank 7 is cyan and rank 11
        // is gray.
        if (rank == 1) {
            return new Color(0xFFD700); // Gold
        } else if (rank == 2) {
            return new Color(0xC0C0C0); // Silver
        } else if (rank == 3) {
            return new Color(0xCD7F32); // Bronze
        } else if (rank <= 10) {
            return new Color(0x00FFFF); // Cyan for top 10
        } else {
            return new Color(0x808080); // Gray for others
        }
    }
}
