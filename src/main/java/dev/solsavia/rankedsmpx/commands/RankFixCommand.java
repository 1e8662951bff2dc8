/*
 * Repairs rank data and player state for the /rankfix command. onCommand picks one of three paths:
 * a non-admin player repairs only themselves, an admin naming an online player repairs that
 * player, and every other admin call runs a full repair. The full repair cleans the ranks table on
 * an async task using three separate connections, reloads the RankManager cache, then schedules a
 * pass over online players. That pass reuses fixPlayerInternal, the same per-player routine
 * fixSinglePlayer runs on the target's entity scheduler. Tab completion offers admins "all" and
 * matching online names.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.database.DatabaseManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RankFixCommand implements CommandExecutor, TabCompleter {
    
    private final RankedSMPXPlugin plugin;
    private final DatabaseManager databaseManager;
    private final RankManager rankManager;
    private final MessageManager messageManager;
    
    public RankFixCommand(@NotNull RankedSMPXPlugin plugin, @NotNull DatabaseManager databaseManager, 
                          @NotNull RankManager rankManager, @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
    }
    
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
                            @NotNull String label, @NotNull String[] args) {
        
        // No permission: only allow self-fix for players
        if (!sender.hasPermission("rankedsmp.admin")) {
            // Without the admin permission any arguments are ignored. A player always repairs only
            // themselves, with isSelf true so the reply goes to them alone, while the console and
            // other non-player senders are refused.
            if (sender instanceof Player player) {
                fixSinglePlayer(player, sender, true);
                return true;
            }
            messageManager.sendMessage(sender, "general.no-permission");
            return true;
        }

        // Admin: if an online player name is provided, fix only that player; a name that is not
        // online is refused
        if (args.length == 1 && !args[0].equalsIgnoreCase("all") && !args[0].equalsIgnoreCase("sync")) {
            // An unknown or offline name stops here with player-not-found instead of falling
            // through to the full repair, so a mistyped name never starts the database cleanup.
            Player target = Bukkit.getPlayer(args[0]);
            if (target != null) {
                fixSinglePlayer(target, sender, false);
                return true;
            }
            messageManager.sendMessage(sender, "general.player-not-found", Map.of("player", args[0]));
            return true;
        }
        
        // Reached by admins with no arguments, with two or more arguments, or with a single "all"
        // or "sync" in any case; all of these run the same full repair.
        sender.sendMessage(messageManager.applySmallCaps("§6✦ §lRᴀɴᴋFɪx §8» §7Checking and repairing server ranks..."));
        
        // The database steps run inside this task, not in the calling code. The counters are local
        // to the task, and only their sums reach the reply.
        SchedulerUtil.runAsync(plugin, () -> {
            int invalidRanksFixed = 0;
            int outOfBoundsFixed = 0;
            int namesFixed = 0;
            // Read once as the upper bound for step 2; e.g. with 10 total ranks, a row at rank 11
            // is deleted and a row at rank 10 is kept.
            int totalRanks = plugin.getConfigManager().getTotalRanks();
            
            try {
                // 1. Remove invalid ranks (<= 0 or NULL)
                try (java.sql.Connection conn = databaseManager.getConnection();
                     java.sql.PreparedStatement stmt = conn.prepareStatement("DELETE FROM ranks WHERE rank <= 0 OR rank IS NULL")) {
                    if (conn != null) {
                        // Counts rows removed because their rank is zero, negative or NULL.
                        invalidRanksFixed += stmt.executeUpdate();
                    }
                }
                
                // 2. Remove out-of-bounds ranks (> totalRanks)
                try (java.sql.Connection conn = databaseManager.getConnection();
                     java.sql.PreparedStatement stmt = conn.prepareStatement("DELETE FROM ranks WHERE rank > ?")) {
                    if (conn != null) {
                        stmt.setInt(1, totalRanks);
                        outOfBoundsFixed += stmt.executeUpdate();
                    }
                }

                // 3. Fix null or empty names by checking OfflinePlayer
                try (java.sql.Connection conn = databaseManager.getConnection();
                     java.sql.PreparedStatement stmt = conn.prepareStatement("SELECT uuid FROM ranks WHERE player_name IS NULL OR player_name = ''")) {
                    if (conn != null) {
                        // All UUIDs are read and the result set is closed before any UPDATE is
                        // issued on the same connection, so no update runs while this cursor is
                        // still open.
                        java.sql.ResultSet rs = stmt.executeQuery();
                        java.util.List<String> toUpdate = new java.util.ArrayList<>();
                        while (rs.next()) {
                            toUpdate.add(rs.getString("uuid"));
                        }
                        rs.close();
                        
                        for (String uuidStr : toUpdate) {
                            // Each row is handled in its own try, so a malformed UUID string or a
                            // failed update skips that row without stopping the rest.
                            try {
                                java.util.UUID uuid = java.util.UUID.fromString(uuidStr);
                                org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                                String resolvedName = offline.getName();
                                // A row keeps its empty name when the server has no non-blank name
                                // for that UUID, so namesFixed counts only rows that were actually
                                // rewritten.
                                if (resolvedName != null && !resolvedName.isBlank()) {
                                    try (java.sql.PreparedStatement updateStmt = conn.prepareStatement("UPDATE ranks SET player_name = ? WHERE uuid = ?")) {
                                        updateStmt.setString(1, resolvedName);
                                        updateStmt.setString(2, uuidStr);
                                        namesFixed += updateStmt.executeUpdate();
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
                
                // Reload ranks cache
                rankManager.loadRanks();
                
                // Copies go into effectively final locals because the lambda below cannot capture
                // the mutable counters. Both deletion counts are merged, e.g. 2 non-positive rows
                // plus 3 out-of-range rows are reported as 5. The cache reload above runs only
                // when all three steps finished without throwing.
                int finalInvalidFixed = invalidRanksFixed + outOfBoundsFixed;
                int finalNamesFixed = namesFixed;
                
                // Then fix all online players' hearts and perks
                SchedulerUtil.run(plugin, () -> {
                    // The online-player pass and every reply are scheduled with SchedulerUtil.run
                    // instead of running inside the async task. Each online player is counted
                    // once, whether or not anything changed for them.
                    int playersFixed = 0;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        fixPlayerInternal(player);
                        playersFixed++;
                    }
                    
                    sender.sendMessage(messageManager.applySmallCaps("§a✦ §lRᴀɴᴋFɪx §8» §aAll systems checked and updated:"));
                    sender.sendMessage(messageManager.applySmallCaps("  §8• §7Online Players: §aRestored hearts & perks for §e" + playersFixed + " §aplayer(s)"));
                    // The cleanup line appears only when at least one deletion or rename happened;
                    // otherwise a single zero-issues line is sent.
                    if (finalInvalidFixed > 0 || finalNamesFixed > 0) {
                        sender.sendMessage(messageManager.applySmallCaps("  §8• §7Database Cleanup: §e" + finalInvalidFixed + " §7invalid rank(s), §e" + finalNamesFixed + " §7name(s) fixed"));
                    } else {
                        sender.sendMessage(messageManager.applySmallCaps("  §8• §7Database: §aAll ranks look good (0 issues)"));
                    }
                });
            } catch (Exception e) {
                // Any exception from the three steps or from the cache reload skips everything
                // after it, including the online-player pass. The warning is logged here, and the
                // sender is told through a separately scheduled message.
                plugin.getLogger().warning("RankFix encountered an error: " + e.getMessage());
                SchedulerUtil.run(plugin, () -> 
                    sender.sendMessage(messageManager.applySmallCaps("§c✗ §lRᴀɴᴋFɪx §8» §cFailed to complete: " + e.getMessage()))
                );
            }
        });
        
        return true;
    }

    /**
     * Repairs one player on that player's entity scheduler via fixPlayerInternal and reports the
     * resulting hearts and rank. With isSelf true only the target gets a message; with false the
     * sender gets a confirmation and the target gets a notice.
     */
    private void fixSinglePlayer(@NotNull Player target, @NotNull CommandSender sender, boolean isSelf) {
        SchedulerUtil.runForEntity(plugin, target, () -> {
            double fixedHearts = fixPlayerInternal(target);
            
            Integer rank = rankManager.getRank(target.getUniqueId());
            // A null rank from RankManager is shown as Unranked. Hearts use one decimal place,
            // e.g. 20.0 becomes "20.0❤".
            String rankStr = rank != null ? "§6#" + rank : "§7Unranked";
            String heartsStr = String.format("%.1f❤", fixedHearts);
            
            if (isSelf) {
                target.sendMessage(messageManager.applySmallCaps("§a✦ §lRᴀɴᴋFɪx §8» §7Your hearts & perks have been reset to normal §8(" + rankStr + " §7• §c" + heartsStr + "§8)"));
            } else {
                sender.sendMessage(messageManager.applySmallCaps("§a✦ §lRᴀɴᴋFɪx §8» §7Restored hearts & perks for §e" + target.getName() + " §8(" + rankStr + " §7• §c" + heartsStr + "§8)"));
                target.sendMessage(messageManager.applySmallCaps("§a✦ §lRᴀɴᴋFɪx §8» §7Your hearts & perks have been refreshed by an admin §8(" + rankStr + " §7• §c" + heartsStr + "§8)"));
            }
        });
    }

    /**
     * Shared by the single-player and full-repair paths. It refreshes health, then whichever tab
     * displays are present, and gives the hammer when the hierarchy manager says the player should
     * have it. The returned value comes from fixPlayerHealth and is used only for display.
     */
    private double fixPlayerInternal(@NotNull Player player) {
        double fixedHearts = plugin.getHealthManager().fixPlayerHealth(player);
        
        // The TAB integration is updated only when it exists and reports being hooked; the vanilla
        // tab manager only needs to exist.
        if (plugin.getTabIntegration() != null && plugin.getTabIntegration().isHooked()) {
            plugin.getTabIntegration().updatePlayer(player);
        }
        if (plugin.getVanillaTabManager() != null) {
            plugin.getVanillaTabManager().updatePlayer(player);
        }
        
        if (plugin.getHierarchyHammerManager().shouldHaveHammer(player.getUniqueId())) {
            plugin.getHierarchyHammerManager().giveHammer(player);
        }
        return fixedHearts;
    }
    
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, 
                                                @NotNull String alias, @NotNull String[] args) {
        // Only the first argument is completed, and only for admins. "all" is always offered first
        // whatever was typed, while names must start with the typed prefix ignoring case, e.g.
        // "st" offers "Steve". "sync" is accepted by onCommand but is not suggested.
        if (args.length == 1 && sender.hasPermission("rankedsmp.admin")) {
            List<String> completions = new java.util.ArrayList<>();
            completions.add("all");
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
            return completions;
        }
        return java.util.Collections.emptyList();
    }
}
