/*
 * Runs a Discord admin command, sent either as the "rankrandom" slash command or as a
 * "?rankrandom" text message, that gives a rank to a randomly drawn Minecraft player. Both
 * listener methods turn their input into a rank number and two flags, then call handleRankRandom.
 * handleRankRandom checks administrator permission and the configured rank range, then hands the
 * pool building, draw and reassignment to SchedulerUtil.run. Which event argument is null decides
 * how every reply is sent. After the rank manager is updated, the code refreshes perks, tab
 * display, the hammer holder, in-game messages, the winner's Discord DM and the Discord embeds.
 */
package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Discord command to assign a rank to a random player
 */
public class RankRandomCommand extends ListenerAdapter {
    
    /**
     * Source of the config, logger and every manager used below; held for the whole life of the
     * listener.
     */
    private final RankedSMPXPlugin plugin;
    @SuppressWarnings("unused")
    private final DiscordManager discordManager;
    
    public RankRandomCommand(@NotNull RankedSMPXPlugin plugin, @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }
    
    /**
     * Get the slash command data to register
     */
    public static CommandData getCommandData() {
        // The "1-20" in the option text is display only: the real upper bound is read from
        // season.total-ranks when the command runs. The admin-only default permission only hides
        // the command, and handleRankRandom still checks ADMINISTRATOR itself.
        return Commands.slash("rankrandom", "Assign a rank to a random player with roulette animation")
                .addOption(OptionType.INTEGER, "rank", "Rank number to assign (1-20)", true)
                .addOption(OptionType.BOOLEAN, "include_ranked", "Include ranked players (they can only win better ranks)", false)
                .addOption(OptionType.BOOLEAN, "include_offline", "Include offline players", false)
                .setDefaultPermissions(DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
    }
    
    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // The listener receives every slash command, so anything not named rankrandom is ignored.
        if (!event.getName().equals("rankrandom")) {
            return;
        }
        
        // Get rank parameter
        int rank = event.getOption("rank").getAsInt();
        
        // Get optional parameters
        boolean includeRanked = event.getOption("include_ranked") != null ? 
                event.getOption("include_ranked").getAsBoolean() : false;
        // Both optional flags default to false when the option is absent; "rank" is declared
        // required, so its option is read without a null check.
        boolean includeOffline = event.getOption("include_offline") != null ? 
                event.getOption("include_offline").getAsBoolean() : false;
        
        // Passing null for the text event makes handleRankRandom answer through the slash
        // interaction.
        handleRankRandom(event, null, rank, includeRanked, includeOffline);
    }
    
    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {
        // Ignore bot messages
        if (event.getAuthor().isBot()) {
            return;
        }
        
        String message = event.getMessage().getContentRaw();
        
        // Check for ?rankrandom command
        if (!message.startsWith("?rankrandom")) {
            return;
        }
        
        // Parse command: ?rankrandom <rank> [-i/--include-ranked] [-o/--offline]
        String[] args = message.split("\\s+");
        
        // The usage check runs before the permission check, so a non-admin who sends just
        // "?rankrandom" gets the usage text rather than a refusal.
        if (args.length < 2) {
            event.getMessage().reply("❌ Usage: `?rankrandom <rank> [-i] [-o]`\n`-i` = include ranked, `-o` = include offline").queue();
            return;
        }
        
        // Check permissions
        Member member = event.getMember();
        // This first check stops non-admins before any parsing; handleRankRandom repeats it for
        // both paths.
        if (member == null || !member.hasPermission(Permission.ADMINISTRATOR)) {
            event.getMessage().reply("❌ You don't have permission to use this command!").queue();
            return;
        }
        
        try {
            // Only the second token is taken as the rank, and its range is checked later. For
            // example, "?rankrandom 5 -o" gives rank 5, while "?rankrandom five" lands in the
            // catch below.
            int rank = Integer.parseInt(args[1]);
            
            // Parse optional flags
            boolean includeRanked = false;
            boolean includeOffline = false;
            
            // Flags may come in any order and any letter case, repeats change nothing, and unknown
            // tokens are skipped. For example, "?rankrandom 3 x --OFFLINE -i" sets both flags.
            for (int i = 2; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-i") || args[i].equalsIgnoreCase("--include-ranked")) {
                    includeRanked = true;
                } else if (args[i].equalsIgnoreCase("-o") || args[i].equalsIgnoreCase("--offline")) {
                    includeOffline = true;
                }
            }
            
            handleRankRandom(null, event, rank, includeRanked, includeOffline);
            
        } catch (NumberFormatException e) {
            event.getMessage().reply("❌ Invalid rank number: `" + args[1] + "`").queue();
        }
    }
    
    /**
     * Handle the rankrandom command logic for both slash and message commands
     */
    private void handleRankRandom(SlashCommandInteractionEvent slashEvent, MessageReceivedEvent textEvent,
                                   int rank, boolean includeRanked, boolean includeOffline) {
        // Check permissions for both slash and message commands
        boolean isSlash = slashEvent != null;
        // Exactly one of the two events is non-null, and isSlash picks the reply path here and in
        // every later branch.
        Member member = isSlash ? slashEvent.getMember() : textEvent.getMember();
        
        if (member == null || !member.hasPermission(Permission.ADMINISTRATOR)) {
            String errorMsg = "❌ You don't have permission to use this command!";
            if (isSlash) {
                slashEvent.reply(errorMsg).setEphemeral(true).queue();
            } else {
                textEvent.getMessage().reply(errorMsg).queue();
            }
            return;
        }
        
        // Validate rank
        int totalRanks = plugin.getConfig().getInt("season.total-ranks", 20);
        // With the default of 20 ranks, 0 and 21 are rejected and 1 through 20 pass. Slash errors
        // are ephemeral, so only the caller sees them.
        if (rank < 1 || rank > totalRanks) {
            String errorMsg = "❌ Rank must be between 1 and " + totalRanks + "!";
            if (isSlash) {
                slashEvent.reply(errorMsg).setEphemeral(true).queue();
            } else {
                textEvent.getMessage().reply(errorMsg).queue();
            }
            return;
        }
        
        // Defer reply for slash commands
        if (isSlash) {
            // Deferring acknowledges the interaction before the scheduled work runs. That is why
            // later slash messages go through getHook().sendMessage, while the earlier errors,
            // sent before any deferral, use reply().
            slashEvent.deferReply().queue();
        }
        
        // Run the rank roulette through the scheduler
        SchedulerUtil.run(plugin, () -> {
            // Build player pool
            List<OfflinePlayer> playerPool = new ArrayList<>();
            
            // The offline pool keeps only players with a known name who have played before. Each
            // candidate still has to pass isEligibleForRank.
            if (includeOffline) {
                for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                    if (player.getName() != null && player.hasPlayedBefore()) {
                        if (isEligibleForRank(player.getUniqueId(), rank, includeRanked)) {
                            playerPool.add(player);
                        }
                    }
                }
            } else {
                // Online players only
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (isEligibleForRank(player.getUniqueId(), rank, includeRanked)) {
                        playerPool.add(player);
                    }
                }
            }
            
            // The hint names the slash-command options even when the request came from a text
            // message.
            if (playerPool.isEmpty()) {
                String errorMsg = "❌ No eligible players found!\n" +
                                  "Try using flags: `include_ranked: true` or `include_offline: true`";
                if (isSlash) {
                    slashEvent.getHook().sendMessage(errorMsg).queue();
                } else {
                    textEvent.getMessage().reply(errorMsg).queue();
                }
                return;
            }
            
            // Pick random winner
            Random random = new Random();
            // nextInt(size) returns an index from 0 to size-1, so each pooled player is equally
            // likely. For example, with 4 players each has a 1 in 4 chance.
            OfflinePlayer winner = playerPool.get(random.nextInt(playerPool.size()));
            UUID winnerUUID = winner.getUniqueId();
            
            // Check if someone already has this rank
            UUID currentHolder = null;
            // Only the first entry holding rank is taken, so this relies on each rank having
            // at most one holder.
            for (Map.Entry<UUID, Integer> entry : plugin.getRankManager().getAllRanks().entrySet()) {
                if (entry.getValue() == rank) {
                    currentHolder = entry.getKey();
                    break;
                }
            }
            
            // If someone already has this rank and it's not the winner, remove it from them
            if (currentHolder != null && !currentHolder.equals(winnerUUID)) {
                // The old holder is resolved only to get a name and an online player; removing the
                // rank works from the UUID alone.
                OfflinePlayer oldHolder = Bukkit.getOfflinePlayer(currentHolder);
                
                // Remove rank from old holder
                plugin.getRankManager().removeRank(currentHolder);
                
                // The "Unknown" fallback only affects this log line.
                String oldHolderName = oldHolder.getName() != null ?
                        oldHolder.getName() : "Unknown";
                
                plugin.getLogger().info("Removed rank #" + rank + " from " + oldHolderName +
                        " (Discord rank random reassignment)");
                
                // Clear their perks if online
                Player oldHolderOnline = oldHolder.getPlayer();
                // Health, inventory and tab cleanup run only when the old holder is online. An
                // offline holder just goes through removeRank.
                if (oldHolderOnline != null && oldHolderOnline.isOnline()) {
                    plugin.getHealthManager().resetHealth(oldHolderOnline);
                    plugin.getInventoryManager().removeExtraInventory(currentHolder);
                    
                    // Update tab display
                    if (plugin.getTabIntegration() != null) {
                        plugin.getTabIntegration().updatePlayer(oldHolderOnline);
                    }
                    if (plugin.getVanillaTabManager() != null) {
                        plugin.getVanillaTabManager().updatePlayer(oldHolderOnline);
                    }
                    
                    // Notify them
                    oldHolderOnline.sendMessage(plugin.getMessageManager().getPrefix() +
                            "§cYour rank #" + rank + " was randomly reassigned via Discord to §e" + winner.getName());
                }
            }
            
            // Check if winner already has a rank - if so, remove it first
            Integer oldRank = plugin.getRankManager().getRank(winnerUUID);
            // Because isEligibleForRank admits a ranked player only for a lower-numbered rank, any
            // old rank found here has a higher number than the new one. For example, a winner
            // holding #7 who is drawn for #3 gives up #7, which is then left with no holder.
            if (oldRank != null) {
                // Remove the old rank first
                plugin.getRankManager().removeRank(winnerUUID);
                plugin.getLogger().info("Removed old rank #" + oldRank + " from " + winner.getName() +
                        " before assigning new rank");
            }
            
            // Assign the new rank to winner
            plugin.getRankManager().setRank(winnerUUID, rank);
            plugin.getRankManager().saveRank(winnerUUID, rank);
            
            // If player is online, apply rank immediately
            Player onlineWinner = winner.getPlayer();
            // Perks are applied only to an online winner; the log line in the else branch records
            // that an offline winner gets them on join.
            if (onlineWinner != null && onlineWinner.isOnline()) {
                // Apply rank perks
                plugin.getHealthManager().applyHealth(onlineWinner);
                plugin.getInventoryManager().removeExtraInventory(winnerUUID);
                
                plugin.getLogger().info("Applied perks to " + winner.getName() + " (online, rank #" + rank + ")");
            } else {
                plugin.getLogger().info("Assigned rank #" + rank + " to " + winner.getName() + 
                        " (offline, perks will apply on join)");
            }
            
            // Update hammer
            plugin.getHierarchyHammerManager().updateHammerHolder();
            
            // The summary echoes the pool size and both flags, for example "Pool: 4 players
            // (Ranked: false, Offline: true)".
            String successMsg = "🎲 **Rank Roulette Complete!**\n" +
                    "**" + winner.getName() + "** won Rank #" + rank + "!\n\n" +
                    "Pool: " + playerPool.size() + " players (Ranked: " + includeRanked + 
                    ", Offline: " + includeOffline + ")";
            
            if (isSlash) {
                slashEvent.getHook().sendMessage(successMsg).queue();
            } else {
                textEvent.getMessage().reply(successMsg).queue();
            }
            
            // Broadcast to server
            String broadcast = "§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n" +
                    "  §e§lRANK ASSIGNED\n\n" +
                    "  §a" + winner.getName() + " §7received §6Rank #" + rank + "§7!\n" +
                    "§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━";
            
            // Sent to every online player, whether or not they were in the pool.
            Bukkit.broadcastMessage(broadcast);
            
            // Send title to online winner
            if (onlineWinner != null && onlineWinner.isOnline()) {
                // The rank number fills the "rank" placeholder of the title text. The timing
                // numbers are passed through to the message manager unchanged.
                Map<String, String> titlePlaceholders = Map.of("rank", String.valueOf(rank));
                String title = plugin.getMessageManager().getMessage("rank.change.title-gained", titlePlaceholders);
                String subtitle = plugin.getMessageManager().getMessage("rank.change.subtitle-gained");
                plugin.getMessageManager().sendTitle(onlineWinner, title, subtitle, 10, 70, 20);
            }
            
            // Send Discord DM to winner
            if (plugin.getDiscordManager() != null) {
                // The DM requires both a Discord manager and a notification manager. Unlike the
                // embed update below, it does not check isEnabled.
                RankNotificationManager notificationManager = plugin.getDiscordManager().getNotificationManager();
                if (notificationManager != null) {
                    notificationManager.sendRankGainedDM(winnerUUID, rank, "Won via rank roulette (Discord)");
                }
            }
            
            // Update Discord embeds if enabled
            if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                // Runs last, so the embeds reflect the rank changes made above.
                plugin.getDiscordManager().forceUpdate();
            }
        });
    }
    
    /**
     * Check if a player is eligible for a specific rank
     */
    private boolean isEligibleForRank(UUID uuid, int targetRank, boolean includeRanked) {
        // Check if blacklisted
        if (plugin.getDatabaseManager().isBlacklisted(uuid)) {
            // A blacklisted player is excluded before their rank is even looked up, whatever the
            // flags say.
            return false;
        }
        
        Integer currentRank = plugin.getRankManager().getRank(uuid);
        
        // Unranked players are always eligible
        if (currentRank == null) {
            // An unranked player who is not blacklisted qualifies for any rank.
            return true;
        }
        
        // If player is ranked
        if (!includeRanked) {
            // Without include_ranked, any player who holds a rank is left out.
            return false;
        }
        
        // For ranked players: only eligible if target rank is better (lower number)
        if (targetRank < currentRank) {
            // Lower numbers are better. With target 5, a player at #8 qualifies, while players at
            // #5 or #3 do not, so nobody can draw their own rank or a worse one.
            return true;
        }
        
        return false;
    }
}
