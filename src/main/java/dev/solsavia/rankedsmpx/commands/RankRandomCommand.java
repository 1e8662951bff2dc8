package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.discord.RankNotificationManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the random rank command.
 * Randomly selects an eligible player to fill a specific rank with animated selection.
 */
public class RankRandomCommand implements CommandExecutor, TabCompleter {

    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final MessageManager messageManager;
    private final Random random = new Random();
    private static final TextColor[] ROULETTE_COLORS = {
        TextColor.fromHexString("#FF0000"),  // Pure red
        TextColor.fromHexString("#FF7F00"),  // Orange
        TextColor.fromHexString("#FFFF00"),  // Pure yellow
        TextColor.fromHexString("#00FF00"),  // Pure green
        TextColor.fromHexString("#00FFFF"),  // Cyan
        TextColor.fromHexString("#0000FF"),  // Blue
        TextColor.fromHexString("#8B00FF")   // Purple
    };

    public RankRandomCommand(@NotNull RankedSMPXPlugin plugin,
                            @NotNull RankManager rankManager,
                            @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                            @NotNull String label, @NotNull String[] args) {
        // Permission is checked before any argument parsing, so players without it never see the
        // usage text or any rank details.
        if (!sender.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage((Player) sender, "general.no-permission");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /" + label + " <rank> [-i] [-o]");
            sender.sendMessage("§7Flags:");
            sender.sendMessage("§7  -i, --include-ranked  §fInclude ranked players (won't get worse rank)");
            sender.sendMessage("§7  -o, --offline         §fInclude offline players");
            sender.sendMessage("§7Default: Only unranked online players");
            return true;
        }

        // Parse rank number
        int rank;
        try {
            rank = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid rank number: " + args[0]);
            return true;
        }

        // Ranks are numbered 1..totalRanks, with 1 the best; the count falls back to 20 when the
        // config has no value.
        int totalRanks = plugin.getConfig().getInt("season.total-ranks", 20);
        
        if (rank < 1 || rank > totalRanks) {
            sender.sendMessage("§cRank must be between 1 and " + totalRanks);
            return true;
        }

        // Check if rank is already taken
        UUID currentHolder = null;
        // A rank counts as taken if any UUID in the rank map holds it. The first match is enough
        // to refuse the command.
        for (Map.Entry<UUID, Integer> entry : rankManager.getAllRanks().entrySet()) {
            if (entry.getValue() == rank) {
                currentHolder = entry.getKey();
                break;
            }
        }

        // Occupancy is checked before flags are parsed, so a taken rank is reported even when the
        // flags are invalid.
        if (currentHolder != null) {
            OfflinePlayer holder = org.bukkit.Bukkit.getOfflinePlayer(currentHolder);
            sender.sendMessage("§cRank #" + rank + " is already held by §e" + holder.getName() + "§c!");
            sender.sendMessage("§7Use §f/rankedsmp rank remove " + holder.getName() + " §7first.");
            return true;
        }

        // Parse flags
        boolean includeRanked = false;
        boolean includeOffline = false;

        // Flags are matched case-insensitively and may repeat. Any unrecognised argument aborts
        // the whole command rather than being ignored.
        for (int i = 1; i < args.length; i++) {
            String flag = args[i].toLowerCase();
            if (flag.equals("-i") || flag.equals("--include-ranked")) {
                includeRanked = true;
            } else if (flag.equals("-o") || flag.equals("--offline")) {
                includeOffline = true;
            } else {
                sender.sendMessage("§cUnknown flag: " + args[i]);
                return true;
            }
        }

        // Build eligible players pool
        List<OfflinePlayer> playerPool = new ArrayList<>();

        // With -o the pool draws from every known player, online ones included. Entries without a
        // name or that never joined are dropped so the titles have a name to show.
        if (includeOffline) {
            // Include all players (online and offline)
            for (OfflinePlayer offlinePlayer : org.bukkit.Bukkit.getOfflinePlayers()) {
                if (offlinePlayer.getName() != null && offlinePlayer.hasPlayedBefore()) {
                    UUID uuid = offlinePlayer.getUniqueId();
                    if (isEligibleForRank(uuid, rank, includeRanked)) {
                        playerPool.add(offlinePlayer);
                    }
                }
            }
        } else {
            // Only online players
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                UUID uuid = onlinePlayer.getUniqueId();
                if (isEligibleForRank(uuid, rank, includeRanked)) {
                    playerPool.add(onlinePlayer);
                }
            }
        }
        
        // An empty pool ends the command before the roulette starts, so no animation runs and no
        // rank is assigned.
        if (playerPool.isEmpty()) {
            sender.sendMessage("§cNo eligible players found!");
            sender.sendMessage("§7Try using flags:");
            sender.sendMessage("§7  -i  §fInclude ranked players");
            sender.sendMessage("§7  -o  §fInclude offline players");
            return true;
        }

        // Pick the winner
        OfflinePlayer winner = playerPool.get(random.nextInt(playerPool.size()));
        
        // Announce the selection
        sender.sendMessage("§6§lRANK ROULETTE §r§7- Selecting random player for rank §e#" + rank + "§7...");
        // The winner is already fixed at this point. The animation only shows it; it does not
        // choose it.
        sender.sendMessage("§7Pool: §f" + playerPool.size() + " players §7(Include ranked: §f" + includeRanked + "§7, Offline: §f" + includeOffline + "§7)");
        
        // Start the animated roulette
        startRouletteAnimation(rank, playerPool, winner);
        
        return true;
    }

    /**
     * Check if a player is eligible for the rank based on flags.
     */
    private boolean isEligibleForRank(@NotNull UUID uuid, int targetRank, boolean includeRanked) {
        // Skip blacklisted players
        if (plugin.getDatabaseManager().isBlacklisted(uuid)) {
            return false;
        }

        Integer currentRank = rankManager.getRank(uuid);
        
        // Unranked players are always eligible
        if (currentRank == null) {
            return true;
        }

        // If not including ranked players, skip
        if (!includeRanked) {
            return false;
        }

        // Check if they would get a worse rank
        // Lower rank number = better rank
        if (targetRank < currentRank) {
            // Target rank is better than current, they'd benefit
            return true;
        }

        // Would get same or worse rank, skip
        return false;
    }

    /**
     * Start the animated rank roulette with rainbow colors and gradual slowdown.
     */
    private void startRouletteAnimation(int rank, @NotNull List<OfflinePlayer> playerPool, 
                                       @NotNull OfflinePlayer winner) {
        int totalSpins = 20; // Total number of spins before showing winner
        int initialDelay = 1; // Start very fast (50ms)
        int maxDelay = 10; // End slower (500ms)
        
        // The spin loop sleeps between spins, so it runs off the main thread. The single Random is
        // shared with onCommand, and java.util.Random tolerates use from several threads.
        SchedulerUtil.runAsync(plugin, () -> {
            for (int i = 0; i < totalSpins; i++) {
                // The delay grows quadratically from initialDelay, truncated to whole ticks: 1 + 9
                // * (i / 20)^2. Spin 0 gives 1, spin 10 gives 3 (from 3.25), and spin 19 gives 9.
                // maxDelay itself is never reached because i stays below totalSpins.
                final int currentSpin = i;
                
                // Calculate delay - quadratic slowdown for dramatic effect
                int delay = (int) (initialDelay + (maxDelay - initialDelay) * Math.pow(i / (double) totalSpins, 2));
                
                // Pick the player to display (cycle through pool, but land on winner)
                OfflinePlayer displayPlayer;
                // Spins 17, 18 and 19 always show the winner. Earlier spins draw from the pool
                // with repetition, so the winner may also flash up before then.
                if (i >= totalSpins - 3) {
                    // Last 3 spins land on winner for dramatic effect
                    displayPlayer = winner;
                } else {
                    // Random cycling
                    displayPlayer = playerPool.get(random.nextInt(playerPool.size()));
                }
                
                // Each title is queued delay * i ticks from now; for example, spin 19 runs at 9 *
                // 19 = 171 ticks. The loop's own sleep is separate and does not decide when a
                // title appears.
                // Only spin 19 counts as the last spin. It gets the long hold, the green subtitle
                // and the fanfare sounds.
                final boolean isLastSpin = (i == totalSpins - 1);
                
                // Display to all online players
                SchedulerUtil.runLater(plugin, () -> {
                    for (Player viewer : Bukkit.getOnlinePlayers()) {
                        showRouletteTitle(viewer, rank, displayPlayer, currentSpin, isLastSpin);
                    }
                }, delay * i);
                
                // Sleep async (doesn't block server)
                try {
                    // One tick is 50 ms, so the sleeps run from 50 ms to 450 ms per spin.
                    Thread.sleep(delay * 50L); // Convert ticks to milliseconds
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Breaking out on interrupt still reaches the assignment below, so an
                    // interrupted animation still gives the winner the rank.
                    break;
                }
            }
            
            // After animation completes, assign the rank
            SchedulerUtil.runLater(plugin, () -> {
                // Assignment is scheduled only once, after the whole loop has finished queuing
                // titles. A rank taken meanwhile, e.g. by another roulette, is not given twice.
                if (!rankManager.getAllRanks().containsValue(rank)) {
                    assignRankToWinner(rank, winner);
                }
            }, 210L); // 10.5 seconds after the last spin
        });
    }

    /**
     * Show the roulette animation as a title to a player.
     */
    private void showRouletteTitle(@NotNull Player viewer, int rank, 
                                   @NotNull OfflinePlayer displayPlayer, int spin, boolean isLastSpin) {
        // Pick a rainbow color based on spin
        TextColor color = ROULETTE_COLORS[spin % ROULETTE_COLORS.length];
        
        // Create title components
        Component titleComponent = Component.text(displayPlayer.getName(), color);
        // The title colour cycles through the seven colours by spin number; spin 19 gives index 5,
        // which is blue.
        Component subtitleComponent = Component.text("Rank #" + rank, 
            isLastSpin ? NamedTextColor.GREEN : NamedTextColor.GRAY);
        
        // Show the title - shorter fade times for rapid spins
        Title title = Title.title(
            titleComponent,
            subtitleComponent,
            Title.Times.times(
                Duration.ofMillis(0), // Instant
                Duration.ofMillis(isLastSpin ? 3000 : 500), // Longer display on last spin
                Duration.ofMillis(isLastSpin ? 1000 : 100) // Quick fade except last
            )
        );
        
        viewer.showTitle(title);
        
        // Play sound on last spin
        if (isLastSpin) {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
            viewer.playSound(viewer.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
        } else {
            // Play subtle tick sound for rapid spins
            float pitch = 0.8f + (spin / 30.0f) * 0.4f; // Pitch increases as we get closer
            // The pitch rises with the spin number. Ticks play only for spins 0..18, so the pitch
            // goes from 0.8 up to 1.04.
            viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, pitch);
        }
    }

    /**
     * Assign the rank to the winner and announce with blocky text.
     */
    private void assignRankToWinner(int rank, @NotNull OfflinePlayer winner) {
        UUID winnerUUID = winner.getUniqueId();
        
        // Remove old rank first if player had one
        Integer oldRank = rankManager.getRank(winnerUUID);
        if (oldRank != null) {
            // The old rank is removed first so one UUID never holds two ranks. This is only
            // reachable when -i allowed a ranked player into the pool.
            rankManager.removeRank(winnerUUID);
            plugin.getLogger().info("Removed old rank #" + oldRank + " from " + winner.getName() + " before assigning new rank");
        }
        
        // Set the new rank
        rankManager.setRank(winnerUUID, rank);
        
        // Persist the new rank
        rankManager.saveRank(winnerUUID, rank);
        
        // Announce to all players with blocky text
        Component announcement = Component.text()
                .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.GOLD))
                .append(Component.newline())
                .append(Component.text("  ", NamedTextColor.GOLD))
                .append(Component.text("RANK ASSIGNED", NamedTextColor.YELLOW))
                .append(Component.newline())
                .append(Component.newline())
                .append(Component.text("  ", NamedTextColor.WHITE))
                .append(Component.text(winner.getName(), NamedTextColor.GREEN))
                .append(Component.text(" received ", NamedTextColor.GRAY))
                .append(Component.text("Rank #" + rank, NamedTextColor.GOLD))
                .append(Component.text("!", NamedTextColor.GRAY))
                .append(Component.newline())
                .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.GOLD))
                .build();
        
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(announcement);
        }
        
        // Apply perks if player is online
        Player onlineWinner = winner.getPlayer();
        // Perks, the personal message and tab updates need a live Player, so offline winners only
        // get the rank saved and a log line.
        if (onlineWinner != null && onlineWinner.isOnline()) {
            // Apply perks immediately
            plugin.getHealthManager().applyHealth(onlineWinner);
            
            // Send rank received message to the winner
            messageManager.sendMessage(onlineWinner, "rank-received");
            
            // Update Tab integration and VanillaTab
            if (plugin.getTabIntegration() != null) {
                // Either tab integration may be null and is then skipped; only the winner's entry
                // is refreshed.
                plugin.getTabIntegration().updatePlayer(onlineWinner);
            }
            if (plugin.getVanillaTabManager() != null) {
                plugin.getVanillaTabManager().updatePlayer(onlineWinner);
            }
            
            plugin.getLogger().info("Applied perks to " + winner.getName() + " (online, rank #" + rank + ")");
        } else {
            plugin.getLogger().info("Assigned rank #" + rank + " to " + winner.getName() + " (offline, perks will apply on join)");
        }
        
        // Send Discord notification if enabled
        if (plugin.getDiscordManager() != null) {
            RankNotificationManager notificationManager = 
                plugin.getDiscordManager().getNotificationManager();
            
            if (notificationManager != null) {
                // The DM is sent whether or not the winner is online, but only when both the
                // Discord manager and its notification manager exist.
                notificationManager.sendRankGainedDM(winnerUUID, rank, "Won via rank roulette");
            }
        }
    }

    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                     @NotNull String alias, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.admin")) {
            // An empty list is returned rather than null because Bukkit treats null as a request
            // for its default player-name completion.
            return new ArrayList<>();
        }

        List<String> suggestions = new ArrayList<>();

        if (args.length == 1) {
            // Suggest available ranks
            int totalRanks = plugin.getConfig().getInt("season.total-ranks", 20);
            
            for (int i = 1; i <= totalRanks; i++) {
                String rankStr = String.valueOf(i);
                // Only free ranks whose number starts with the typed prefix are offered; typing
                // "1" with 20 ranks offers 1 and 10..19. The rank map is rescanned for each
                // candidate.
                if (rankStr.startsWith(args[0].toLowerCase())) {
                    // Check if rank is available (not already taken)
                    boolean isAvailable = true;
                    for (Map.Entry<UUID, Integer> entry : rankManager.getAllRanks().entrySet()) {
                        if (entry.getValue() == i) {
                            isAvailable = false;
                            break;
                        }
                    }
                    if (isAvailable) {
                        suggestions.add(rankStr);
                    }
                }
            }
        } else if (args.length >= 2) {
            // Suggest flags
            List<String> flags = Arrays.asList("-i", "--include-ranked", "-o", "--offline");
            String input = args[args.length - 1].toLowerCase();
            
            // The last argument is the one being typed, so only the earlier ones count as used. A
            // flag is hidden when either it or its long/short alias is already present.
            List<String> usedFlags = Arrays.asList(args).subList(1, args.length - 1);
            
            for (String flag : flags) {
                if (flag.startsWith(input) && !usedFlags.contains(flag)) {
                    // Don't suggest a flag whose alias is already used
                    if ((flag.equals("-i") && usedFlags.contains("--include-ranked")) ||
                        (flag.equals("--include-ranked") && usedFlags.contains("-i")) ||
                        (flag.equals("-o") && usedFlags.contains("--offline")) ||
                        (flag.equals("--offline") && usedFlags.contains("-o"))) {
                        continue;
                    }
                    suggestions.add(flag);
                }
            }
        }

        return suggestions;
    }
}
