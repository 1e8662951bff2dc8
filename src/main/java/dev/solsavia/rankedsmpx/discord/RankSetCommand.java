/*
 * Lets Discord administrators assign a ranked-SMP rank from 1 to 20, or clear it with 0, either
 * through the /rankset slash command or a "?rankset" text message. Both listeners funnel into
 * handleRankSet, which checks ADMINISTRATOR permission, parses the target and rank, and resolves
 * the target to a Minecraft UUID. It then hands the actual change to SchedulerUtil, which updates
 * rank storage, health, extra inventory and the hammer holder, answers on Discord, broadcasts in
 * game and optionally sends Discord notifications. For slash commands, validation errors are
 * answered with an ephemeral reply; every later message goes through the interaction hook after
 * deferReply.
 */
package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Admin command to set a player's rank
 * Usage: /rankset or ?rankset <@mention|username> <rank>
 * Requires ADMINISTRATOR permission
 */
public class RankSetCommand extends ListenerAdapter {

    /**
     * Entry point to the rank, health, inventory, message, database and game managers that the
     * scheduled task uses.
     */
    private final RankedSMPXPlugin plugin;
    /**
     * Used only for account-link lookups. The scheduled task reaches Discord notifications through
     * plugin.getDiscordManager() instead.
     */
    private final DiscordManager discordManager;

    public RankSetCommand(@NotNull RankedSMPXPlugin plugin, @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }

    /**
     * Build the slash command definition
     */
    public static CommandData getCommandData() {
        // Discord enforces the 0 to 20 bounds for the slash form only. handleRankSet repeats the
        // range check because the text form has no such limit.
        OptionData rankOption = new OptionData(OptionType.INTEGER, "rank", "Rank to set (1-20, or 0 for unranked)", true)
                .setMinValue(0)
                .setMaxValue(20);
        
        // The player and username options are both optional, so handleRankSet rejects the case
        // where neither is given. The default permission hides the command from non-admins, but
        // the handler still checks the member's permission itself.
        return Commands.slash("rankset", "Set a player's rank")
                .addOptions(rankOption)
                .addOption(OptionType.USER, "player", "Player to set rank for (Discord mention)", false)
                .addOption(OptionType.STRING, "username", "Player's Minecraft username", false)
                .setDefaultPermissions(DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // This listener receives every slash command, so other command names are ignored here.
        if (!event.getName().equals("rankset")) return;
        
        handleRankSet(event, null);
    }

    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {
        // Bot messages are dropped so that bots, including this one, cannot trigger the text
        // command.
        if (event.getAuthor().isBot()) return;
        
        String message = event.getMessage().getContentRaw();
        
        // Text form of the command
        if (!message.startsWith("?rankset")) return;

        // A null slash event tells handleRankSet to parse text arguments and reply to the message.
        handleRankSet(null, event);
    }

    /**
     * Exactly one of the two events is non-null, and isSlash selects the reply route for every
     * message. Before the slash interaction is deferred, replies go through reply(); after
     * deferral they go through getHook(). Text commands always reply to the original message.
     */
    private void handleRankSet(SlashCommandInteractionEvent slashEvent, MessageReceivedEvent textEvent) {
        boolean isSlash = slashEvent != null;
        
        // Check if user has admin permission
        Member member = isSlash ? slashEvent.getMember() : textEvent.getMember();
        // JDA returns no member for messages outside a guild, so commands sent by direct message
        // are refused here.
        if (member == null || !member.hasPermission(Permission.ADMINISTRATOR)) {
            String errorMsg = "❌ You don't have permission to use this command!";
            if (isSlash) {
                slashEvent.reply(errorMsg).setEphemeral(true).queue();
            } else {
                textEvent.getMessage().reply(errorMsg).queue();
            }
            return;
        }

        // Parse arguments
        User mentionedUser = null;
        String username = null;
        // The value -1 is a placeholder: the slash path always overwrites it because the option is
        // required, and the text path overwrites it or returns early.
        int rank = -1;

        if (isSlash) {
            // getOption returns null when an optional option was not supplied, hence the check
            // before each read.
            mentionedUser = slashEvent.getOption("player") != null ? slashEvent.getOption("player").getAsUser() : null;
            username = slashEvent.getOption("username") != null ? slashEvent.getOption("username").getAsString() : null;
            rank = slashEvent.getOption("rank").getAsInt();
        } else {
            // Splitting on runs of spaces turns "?rankset  Steve 5" into ["?rankset", "Steve",
            // "5"]; any arguments beyond the third are ignored.
            String[] args = textEvent.getMessage().getContentRaw().split(" +");
            if (args.length < 3) {
                textEvent.getMessage().reply("❌ Usage: `?rankset @mention <rank>` or `?rankset <username> <rank>`\nRank: 1-20 or 0 for unranked").queue();
                return;
            }
            
            // When any user is mentioned, the first mention is the target and args[1] is not used
            // as a username. The rank is still read from args[2].
            if (!textEvent.getMessage().getMentions().getUsers().isEmpty()) {
                mentionedUser = textEvent.getMessage().getMentions().getUsers().get(0);
            } else {
                username = args[1];
            }
            
            try {
                // A non-numeric value such as "five" throws here and gets the usage-style error
                // instead of falling through.
                rank = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                textEvent.getMessage().reply("❌ Invalid rank! Use a number (1-20) or 0 for unranked").queue();
                return;
            }
        }

        // Only the slash path can reach this, because the text path always sets either a mentioned
        // user or args[1].
        if (mentionedUser == null && username == null) {
            String errorMsg = "❌ You must specify either a Discord user or Minecraft username!";
            if (isSlash) {
                slashEvent.reply(errorMsg).setEphemeral(true).queue();
            } else {
                textEvent.getMessage().reply(errorMsg).queue();
            }
            return;
        }

        // Validate rank
        if (rank < 0 || rank > 20) {
            // A text command such as "?rankset Steve 25" is rejected here; slash values already
            // arrive within 0 to 20.
            String errorMsg = "❌ Invalid rank! Use 0-20 (0 = unranked)";
            if (isSlash) {
                slashEvent.reply(errorMsg).setEphemeral(true).queue();
            } else {
                textEvent.getMessage().reply(errorMsg).queue();
            }
            return;
        }

        if (isSlash) {
            // The slash interaction is acknowledged before the lookups and scheduled work, so
            // every later slash response in this method uses getHook().
            slashEvent.deferReply().queue();
        }

        // Effectively-final copy so the scheduled lambda can capture the parsed rank.
        final int finalRank = rank;

        // Get player UUID and check if online
        UUID uuid = null;
        String playerName = null;

        if (mentionedUser != null) {
            // Get UUID from Discord ID
            uuid = getUUIDFromDiscordId(mentionedUser.getId());
            // A null result means the Discord account has no linked Minecraft UUID.
            if (uuid == null) {
                String errorMsg = "❌ " + mentionedUser.getAsMention() + " is not linked!";
                if (isSlash) {
                    slashEvent.getHook().sendMessage(errorMsg).queue();
                } else {
                    textEvent.getMessage().reply(errorMsg).queue();
                }
                return;
            }
            // A linked player may be offline, so the name comes from the getUsername fallback
            // chain rather than from an online Player.
            playerName = getUsername(uuid);
        } else {
            // Get UUID from Minecraft username (must be online)
            Player player = Bukkit.getPlayerExact(username);
            if (player == null) {
                String errorMsg = "❌ Player `" + username + "` not found or not online!";
                if (isSlash) {
                    slashEvent.getHook().sendMessage(errorMsg).queue();
                } else {
                    textEvent.getMessage().reply(errorMsg).queue();
                }
                return;
            }
            uuid = player.getUniqueId();
            playerName = player.getName();
        }

        if (uuid == null) {
            String errorMsg = "❌ Could not find player!";
            if (isSlash) {
                slashEvent.getHook().sendMessage(errorMsg).queue();
            } else {
                textEvent.getMessage().reply(errorMsg).queue();
            }
            return;
        }

        // Set the rank
        final UUID finalUuid = uuid;
        final String finalPlayerName = playerName;

        // All state changes and the final responses happen inside this task, after the Discord
        // reply has already been deferred.
        SchedulerUtil.run(plugin, () -> {
            if (finalRank == 0) {
                // Remove rank (set unranked)
                Integer oldRank = plugin.getRankManager().getRank(finalUuid);
                plugin.getRankManager().removeRank(finalUuid);
                
                // Health reset and extra-inventory removal apply only if the player is online.
                Player onlinePlayer = Bukkit.getPlayer(finalUuid);
                if (onlinePlayer != null) {
                    plugin.getHealthManager().resetHealth(onlinePlayer);
                    plugin.getInventoryManager().removeExtraInventory(finalUuid);
                }
                
                // Update hammer holder (rank removed)
                plugin.getHierarchyHammerManager().updateHammerHolder();
                
                String successMsg = "✅ Removed rank from **" + finalPlayerName + "** (now unranked)";
                if (isSlash) {
                    slashEvent.getHook().sendMessage(successMsg).queue();
                } else {
                    textEvent.getMessage().reply(successMsg).queue();
                }
                
                // Send title to player if online
                Player onlinePlayerForTitle = Bukkit.getPlayer(finalUuid);
                if (onlinePlayerForTitle != null) {
                    // The title text is a fixed colour-coded literal, while the subtitle comes
                    // from the message configuration.
                    String removeTitle = plugin.getMessageManager().colorize("&c&l✦ UNRANKED ✦");
                    String removeSubtitle = plugin.getMessageManager().getMessage("rank.change.subtitle-lost");
                    plugin.getMessageManager().sendTitle(onlinePlayerForTitle, removeTitle, removeSubtitle, 10, 70, 20);
                }
                
                // Broadcast removal to server
                if (oldRank != null) {
                    java.util.Map<String, String> broadcastPlaceholders = java.util.Map.of(
                        "player", finalPlayerName,
                        "rank", "0",
                        "old_rank", String.valueOf(oldRank),
                        "reason", "Removed by admin via Discord"
                    );
                    String broadcast = plugin.getMessageManager().getMessage("rank.change.broadcast-lost", broadcastPlaceholders);
                    Bukkit.broadcastMessage(broadcast);
                }

                // Send rank lost DM, update role, and post to updates channel (if enabled)
                if (oldRank != null && plugin.getConfig().getBoolean("discord.notifications.notify-on-admin-change", true)) {
                    // Each Discord manager may be absent, so each is null-checked independently.
                    // The config flag defaults to true when the key is missing.
                    var notificationManager = plugin.getDiscordManager().getNotificationManager();
                    if (notificationManager != null) {
                        notificationManager.sendUnrankedDM(finalUuid, oldRank, "Removed by admin via Discord");
                    }
                    
                    var roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
                    if (roleSyncManager != null) {
                        roleSyncManager.syncPlayerRole(finalUuid, null); // Remove all rank roles
                    }
                    
                    var updatesManager = plugin.getDiscordManager().getUpdatesManager();
                    if (updatesManager != null) {
                        updatesManager.postRankRemoved(finalPlayerName, oldRank, "Removed by admin");
                    }
                }
                
            } else {
                // Blacklisted players cannot be given a rank
                if (plugin.getDatabaseManager().isBlacklisted(finalUuid)) {
                    // The blacklist check runs before any rank is touched. Because it returns from
                    // the lambda, forceUpdate is also skipped.
                    String errorMsg = "❌ Cannot set rank for **" + finalPlayerName + "**! They are blacklisted from receiving ranks.";
                    if (isSlash) {
                        slashEvent.getHook().sendMessage(errorMsg).queue();
                    } else {
                        textEvent.getMessage().reply(errorMsg).queue();
                    }
                    return;
                }
                
                // Find current holder of the target rank
                UUID currentHolder = null;
                // Linear scan of all ranks that stops at the first entry holding finalRank. The
                // Integer value is unboxed for the comparison, so for target 7 the first UUID
                // mapped to 7 becomes currentHolder.
                for (java.util.Map.Entry<UUID, Integer> entry : plugin.getRankManager().getAllRanks().entrySet()) {
                    if (entry.getValue() == finalRank) {
                        currentHolder = entry.getKey();
                        break;
                    }
                }
                
                // Take the rank away from another holder, if any
                if (currentHolder != null && !currentHolder.equals(finalUuid)) {
                    // Displacement is skipped when the target already holds this rank, so
                    // re-setting a player's own rank does not strip it first.
                    OfflinePlayer oldHolder = Bukkit.getOfflinePlayer(currentHolder);
                    // The previous holder loses the rank before setRank assigns it to the target.
                    plugin.getRankManager().removeRank(currentHolder);
                    // getName can be null for a player the server has never seen, so "Unknown" is
                    // used in the log line.
                    String oldHolderName = oldHolder.getName() != null ? oldHolder.getName() : "Unknown";
                    plugin.getLogger().info("Removed rank #" + finalRank + " from " + oldHolderName + " (Discord admin reassignment)");
                    
                    // getPlayer returns null when the previous holder is offline. In that case
                    // only the stored rank is removed, and health, inventory, tab list and chat
                    // notice are left alone.
                    Player oldHolderOnline = oldHolder.getPlayer();
                    if (oldHolderOnline != null && oldHolderOnline.isOnline()) {
                        plugin.getHealthManager().resetHealth(oldHolderOnline);
                        plugin.getInventoryManager().removeExtraInventory(currentHolder);
                        
                        // Both tab-list integrations are optional and refreshed only when present.
                        if (plugin.getTabIntegration() != null) {
                            plugin.getTabIntegration().updatePlayer(oldHolderOnline);
                        }
                        if (plugin.getVanillaTabManager() != null) {
                            plugin.getVanillaTabManager().updatePlayer(oldHolderOnline);
                        }
                        
                        oldHolderOnline.sendMessage(plugin.getMessageManager().getPrefix() + 
                            "§cYour rank #" + finalRank + " was taken by an admin via Discord and given to §e" + finalPlayerName);
                    }
                }
                
                // Set the rank
                plugin.getRankManager().setRank(finalUuid, finalRank);
                
                // Auto-enable game when a rank is assigned
                if (!plugin.getGameManager().isGameActive()) {
                    // Only a non-zero assignment activates the game; removing a rank with 0 never
                    // does.
                    plugin.getGameManager().setGameActive(true);
                    plugin.getLogger().info("Game activated via Discord rank assignment");
                }

                // Health is applied according to the new rank. As in the removal branch, the extra
                // inventory is removed for an online player.
                Player onlinePlayer = Bukkit.getPlayer(finalUuid);
                if (onlinePlayer != null) {
                    plugin.getHealthManager().applyHealth(onlinePlayer);
                    plugin.getInventoryManager().removeExtraInventory(finalUuid);
                }
                
                // Update hammer holder (rank changed)
                plugin.getHierarchyHammerManager().updateHammerHolder();

                String successMsg = "✅ Set **" + finalPlayerName + "** to rank **#" + finalRank + "**";
                if (isSlash) {
                    slashEvent.getHook().sendMessage(successMsg).queue();
                } else {
                    textEvent.getMessage().reply(successMsg).queue();
                }

                // Send title to player if online
                Player onlinePlayerForTitle = Bukkit.getPlayer(finalUuid);
                if (onlinePlayerForTitle != null) {
                    // The title-gained message receives the new rank through the "rank"
                    // placeholder.
                    java.util.Map<String, String> titlePlaceholders = java.util.Map.of("rank", String.valueOf(finalRank));
                    String gainTitle = plugin.getMessageManager().getMessage("rank.change.title-gained", titlePlaceholders);
                    String gainSubtitle = plugin.getMessageManager().getMessage("rank.change.subtitle-gained");
                    plugin.getMessageManager().sendTitle(onlinePlayerForTitle, gainTitle, gainSubtitle, 10, 70, 20);
                }
                
                // Broadcast rank assignment to server
                java.util.Map<String, String> broadcastPlaceholders = java.util.Map.of(
                    "player", finalPlayerName,
                    "rank", String.valueOf(finalRank),
                    "reason", "Set by admin via Discord"
                );
                // Unlike removal, the gain broadcast is sent unconditionally, because a rank was
                // definitely assigned.
                String broadcast = plugin.getMessageManager().getMessage("rank.change.broadcast-gained", broadcastPlaceholders);
                Bukkit.broadcastMessage(broadcast);

                // Send rank gained DM, update role, and post to updates channel (if enabled)
                if (plugin.getConfig().getBoolean("discord.notifications.notify-on-admin-change", true)) {
                    // Gain notifications depend only on the config flag, not on whether the player
                    // previously held a rank.
                    var notificationManager = plugin.getDiscordManager().getNotificationManager();
                    if (notificationManager != null) {
                        notificationManager.sendRankGainedDM(finalUuid, finalRank, "Set by admin via Discord");
                    }
                    
                    var roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
                    if (roleSyncManager != null) {
                        roleSyncManager.syncPlayerRole(finalUuid, finalRank); // Add role for new rank
                    }
                    
                    var updatesManager = plugin.getDiscordManager().getUpdatesManager();
                    if (updatesManager != null) {
                        updatesManager.postRankGained(finalPlayerName, finalRank, "Set by admin");
                    }
                }
            }

            // Force a Discord update (if Discord manager exists and is enabled)
            if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                // Runs after both the removal and the assignment branches, but not after the
                // blacklist early return.
                plugin.getDiscordManager().forceUpdate();
            }
        });
    }

    /**
     * Lookup order is the linked-account name, then the rank manager's stored name, then the
     * online player's name. The method always returns a non-null name, ending with "Unknown".
     */
    @NotNull
    private String getUsername(@NotNull UUID uuid) {
        // Try linked account from DiscordManager first
        String username = discordManager.getLinkManager().getUsername(uuid);
        if (username != null) {
            return username;
        }
        
        // Try rank manager cache
        username = plugin.getRankManager().getPlayerName(uuid);
        // The rank manager can itself return "Unknown", which is treated as a miss so that the
        // online name is tried next.
        if (username != null && !username.equals("Unknown")) {
            return username;
        }

        // Try player online
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            return player.getName();
        }

        // Reached only when the player is unlinked, has no usable stored name and is offline.
        return "Unknown";
    }

    private UUID getUUIDFromDiscordId(String discordId) {
        // Returns null for an unlinked Discord ID, which handleRankSet reports as "not linked".
        return discordManager.getMinecraftUUID(discordId);
    }
}
