package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.jetbrains.annotations.NotNull;

/**
 * Manages vanilla tab integration.
 * Uses scoreboard teams for player list name display.
 */
public class VanillaTabManager {
    
    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final ConfigManager configManager;
    private Scoreboard scoreboard;
    
    public VanillaTabManager(
        @NotNull RankedSMPXPlugin plugin,
        @NotNull RankManager rankManager,
        @NotNull ConfigManager configManager
    ) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.configManager = configManager;
    }
    
    /**
     * Initialize vanilla tab support.
     */
    public void initialize() {
        // Use main scoreboard, taken even while disabled, so enabling it by a reload finds it
        scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        
        if (!configManager.getConfig().getBoolean("tab-integration.enabled", true)) {
            plugin.getLogger().info("Tab integration disabled in config");
            return;
        }
        
        plugin.getLogger().info("Vanilla tab initialized using main scoreboard");
        
        // Initial update for all players
        SchedulerUtil.runLater(plugin, this::updateAllPlayers, 20L);
    }
    
    /**
     * Update player's tab entry.
     * 
     * @param player player to update
     */
    public void updatePlayer(@NotNull Player player) {
        if (!configManager.getConfig().getBoolean("tab-integration.enabled", true)) {
            return;
        }
        
        // Null when initialize has not run yet.
        if (scoreboard == null) {
            return;
        }
        
        try {
            Integer rank = rankManager.getRank(player.getUniqueId());
            boolean blacklisted = plugin.getDatabaseManager().isBlacklisted(player.getUniqueId());
            
            // Get prefix and suffix (use legacy format)
            String prefix = plugin.getMessageManager().getRankPrefixLegacy(rank, blacklisted);
            String suffix = plugin.getMessageManager().getRankSuffixLegacy(rank, blacklisted);
            
            // Convert hex codes to legacy format
            prefix = convertHexToLegacy(prefix);
            suffix = convertHexToLegacy(suffix);
            
            // Ensure prefix has reset code (&r or §r)
            if (!prefix.endsWith("§r") && !prefix.endsWith("&r") && 
                !prefix.endsWith("§r ") && !prefix.endsWith("&r ")) {
                // Add reset code
                if (prefix.endsWith(" ")) {
                    prefix = prefix.substring(0, prefix.length() - 1) + "&r ";
                } else {
                    prefix += "&r";
                }
            }
            
            // Colorize
            prefix = plugin.getMessageManager().colorize(prefix);
            suffix = plugin.getMessageManager().colorize(suffix);
            
            // Create or get team based on rank
            String teamName = getTeamName(rank, blacklisted);
            Team team = scoreboard.getTeam(teamName);
            
            if (team == null) {
                team = scoreboard.registerNewTeam(teamName);
            }
            
            // Set team prefix and suffix
            team.setPrefix(prefix);
            team.setSuffix(suffix);
            
            // Add player to team
            if (!team.hasEntry(player.getName())) {
                team.addEntry(player.getName());
            }
            
            // Update player list name using Adventure API
            try {
                String mmPrefix = plugin.getMessageManager().getRankPrefixMiniMessage(rank, blacklisted);
                MiniMessage mm = MiniMessage.miniMessage();
                player.playerListName(mm.deserialize(mmPrefix + "<white>" + player.getName() + "</white>"));
            } catch (Throwable t) {
                // Adventure API may not be available; scoreboard teams are still set
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to update vanilla tab for " + player.getName() + 
                ": " + e.getClass().getSimpleName() + " - " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Update all players' tabs.
     */
    public void updateAllPlayers() {
        if (!configManager.getConfig().getBoolean("tab-integration.enabled", true)) {
            return;
        }
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayer(player);
        }
    }
    
    /**
     * Remove player from tab.
     * 
     * @param player player to remove
     */
    public void removePlayer(@NotNull Player player) {
        if (!configManager.getConfig().getBoolean("tab-integration.enabled", true)) {
            return;
        }
        
        try {
            // Remove from all teams
            for (Team team : scoreboard.getTeams()) {
                if (team.hasEntry(player.getName())) {
                    team.removeEntry(player.getName());
                }
            }
            
            // Reset player list name
            try {
                // Null restores the default list name.
                player.playerListName(null);
            } catch (Throwable t) {
                // Adventure API may not be available
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to remove vanilla tab data for " + player.getName() + 
                ": " + e.getMessage());
        }
    }
    
    /**
     * Clear player's tab data.
     * 
     * @param player player to clear
     */
    public void clearPlayer(@NotNull Player player) {
        removePlayer(player);
    }
    
    /**
     * Get team name for rank.
     * 
     * @param rank player's rank
     * @param blacklisted whether player is blacklisted
     * @return team name
     */
    private String getTeamName(Integer rank, boolean blacklisted) {
        if (blacklisted) {
            return "rank_9999";
        }
        // Unranked players, null or zero and below, sort just before blacklisted ones.
        if (rank == null || rank <= 0) {
            return "rank_9998";
        }
        // Zero padding makes string order match rank order for the tab list's team sorting: rank 7
        // becomes "rank_0007" and lists above "rank_0012".
        return String.format("rank_%04d", rank);
    }
    
    /**
     * Shutdown and cleanup.
     */
    public void shutdown() {
        if (!configManager.getConfig().getBoolean("tab-integration.enabled", true)) {
            return;
        }
        
        // Remove all players from our teams
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only entries are removed; the rank_ teams stay registered on the main scoreboard.
            removePlayer(player);
        }
        
        plugin.getLogger().info("Vanilla tab integration disabled.");
    }
    
    /**
     * Reload tab configuration.
     */
    public void reload() {
        if (configManager.getConfig().getBoolean("tab-integration.enabled", true)) {
            updateAllPlayers();
        }
    }
    
    /**
     * Convert hex color codes to standard Minecraft legacy colors.
     * 
     * @param text Text with hex codes
     * @return Text with legacy color codes (& format)
     */
    private String convertHexToLegacy(String text) {
        // Map hex colors to closest Minecraft legacy color
        text = text.replaceAll("(?i)&#FFD700", "&6"); // gold
        text = text.replaceAll("(?i)&#FFAA00", "&6"); // orange -> use gold instead
        
        text = text.replaceAll("(?i)&#C0C0C0", "&f"); // gray -> white
        
        // Cyan colors - use aqua
        text = text.replaceAll("(?i)&#A4D7E8", "&b"); // light cyan -> aqua
        
        // Green colors - use green
        text = text.replaceAll("(?i)&#32CD32", "&a"); // lime green -> green
        text = text.replaceAll("(?i)&#5FE47E", "&a"); // light green -> green
        
        // Purple colors - use purple
        text = text.replaceAll("(?i)&#8A2BE2", "&5"); // blue violet -> purple
        
        // Magenta colors - use magenta
        text = text.replaceAll("(?i)&#C21FB7", "&d"); // magenta -> magenta
        
        // Default - use white for any unknown hex
        text = text.replaceAll("&#[0-9A-Fa-f]{6}", "&f");
        
        return text;
    }
}
