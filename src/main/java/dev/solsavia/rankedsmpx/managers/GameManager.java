package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.discord.RankNotificationManager;
import dev.solsavia.rankedsmpx.discord.RoleSyncManager;
import dev.solsavia.rankedsmpx.discord.UpdatesManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Manages the game/season lifecycle.
 * Handles starting and stopping seasons, random rank assignment, and game state tracking.
 */
public class GameManager {
    
    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final MessageManager messageManager;
    /** Whether a season is currently active */
    private boolean gameActive;
    
    /**
     * Creates a new GameManager instance.
     * 
     * @param plugin The main plugin instance
     * @param rankManager The rank manager instance
     * @param messageManager The message manager instance
     */
    public GameManager(@NotNull RankedSMPXPlugin plugin, @NotNull RankManager rankManager, @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
        // Stays false until initializeGameState reads the rank store, so callers that check
        // isGameActive before that see no season.
        this.gameActive = false;
    }
    
    /**
     * Gets a Sound enum from config string, with fallback to default.
     * @param soundName The sound name from config
     * @return The Sound enum, or default if invalid
     */
    private Sound getSoundFromConfig(String soundName) {
        try {
            // Sound names are matched against the enum constant names exactly, e.g.
            // ENTITY_WITHER_DEATH. Only an unknown name falls back to the orb pickup sound; the
            // fallback is logged each time a sound is played.
            return Sound.valueOf(soundName);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound name in config: " + soundName + ", using default");
            return Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
        }
    }
    
    /**
     * Initializes the game state on plugin startup or reload.
     * Determines if a season is active based on whether ranks exist.
     */
    public void initializeGameState() {
        // Check if ranks exist to determine if season is active
        this.gameActive = !rankManager.getAllRanks().isEmpty();
        
        // The active flag is derived only from whether any rank exists, so a season with no ranked
        // players reads as inactive after a restart.
        if (gameActive) {
            plugin.getLogger().info("Game state loaded: Season is ACTIVE (" + rankManager.getRankedPlayerCount() + " ranked players)");
        } else {
            plugin.getLogger().info("Game state loaded: Season is INACTIVE (no ranks found)");
        }
    }
    
    /**
     * Starts a new season by randomly assigning ranks to online players.
     * 
     * @return true if the season started successfully, false if it failed
     */
    public boolean startGame() {
        // Check if season is already active
        if (gameActive) {
            // Nothing has been changed yet, so a refused start leaves state, sounds and titles
            // untouched.
            return false;
        }
        
        // Get online players now
        java.util.Collection<? extends Player> onlinePlayers = org.bukkit.Bukkit.getOnlinePlayers();
        // Fails before any sound or title, and gameActive stays false.
        if (onlinePlayers.isEmpty()) {
            return false;
        }
        
        // Get total ranks from config
        int totalRanks = plugin.getConfigManager().getTotalRanks();
        
        // Check if any ranks still exist in memory
        Map<UUID, Integer> existingRanks = rankManager.getAllRanks();
        // The ranks about to be handed out start again at 1. Starting on top of leftover ranks
        // could give two players the same number, so stop must clear memory first.
        if (!existingRanks.isEmpty()) {
            plugin.getLogger().severe("CRITICAL: Cannot start game - " + existingRanks.size() + " ranks still exist in memory!");
            plugin.getLogger().severe("Run /rankedsmp stop first to clear all ranks");
            return false;
        }
        
        // Create list of players to assign ranks to (exclude blacklisted players)
        List<Player> players = new ArrayList<>();
        // Blacklisted players are left out of ranking only. The sound and title loops below
        // iterate onlinePlayers, so they still hear and see the start.
        for (Player player : onlinePlayers) {
            if (!plugin.getDatabaseManager().isBlacklisted(player.getUniqueId())) {
                players.add(player);
            } else if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Skipping blacklisted player: " + player.getName());
            }
        }
        
        // Every online player is blacklisted. This returns before any sound or title is sent.
        if (players.isEmpty()) {
            return false;
        }
        
        // Shuffle players for random assignment
        Collections.shuffle(players);
        
        // Play the configured season start sound for ALL players
        if (plugin.getConfig().getBoolean("sounds.season-start.enabled", true)) {
            String soundName = plugin.getConfig().getString("sounds.season-start.sound", "ENTITY_ENDER_DRAGON_GROWL");
            float volume = (float) plugin.getConfig().getDouble("sounds.season-start.volume", 1.0);
            float pitch = (float) plugin.getConfig().getDouble("sounds.season-start.pitch", 1.0);
            Sound sound = getSoundFromConfig(soundName);
            // Iterates the original snapshot, including blacklisted players.
            for (Player player : onlinePlayers) {
                player.playSound(player.getLocation(), sound, volume, pitch);
            }
        }
        
        // Show the start title for ALL players immediately
        String initialTitle = messageManager.getMessage("commands.start.title");
        String initialSubtitle = messageManager.getMessage("commands.start.subtitle");
        for (Player player : onlinePlayers) {
            messageManager.sendTitle(player, initialTitle, initialSubtitle, 0, 10, 5);
        }
        
        // Assign ranks to players (but DON'T reveal yet)
        // If fewer players than ranks, assign from rank 1 onwards
        // If more players than ranks, randomly select which players get ranks
        Map<UUID, Integer> ranksToAssign = new HashMap<>();
        List<String> assignments = new ArrayList<>();
        
        // Assign ranks to first N players where N = min(players.size(), totalRanks)
        // This ensures rank numbers are assigned sequentially (1, 2, 3, ...)
        // and each rank goes to only one player
        for (int i = 0; i < Math.min(players.size(), totalRanks); i++) {
            Player player = players.get(i);
            int rank = i + 1; // Assign rank numbers 1 to N
            
            // Track assignment (don't save to DB yet, don't show yet)
            ranksToAssign.put(player.getUniqueId(), rank);
            // Must come before applyHealth. applyHealth looks the rank up through
            // rankManager.getRank, so without this the player would get unranked hearts.
            rankManager.setRankInMemory(player.getUniqueId(), rank); // Only in memory for now
            
            // Apply health BEFORE animation
            plugin.getHealthManager().applyHealth(player);
            
            // Remove extra inventory slots if they had any
            plugin.getInventoryManager().removeExtraInventory(player.getUniqueId());
            
            // Get rank prefix for assignment message
            String rankPrefix = messageManager.getRankPrefixLegacy(rank, false).trim();
            
            // Create assignment message (for broadcast after animation)
            Map<String, String> placeholders = Map.of(
                "player", player.getName(),
                "rank", String.valueOf(rank),
                "rank_prefix", rankPrefix
            );
            // Assignments are built in loop order, so the later broadcast lists ranks ascending
            // from 1. Names are captured now, and a player who quits before the broadcast is still
            // listed.
            String assignment = messageManager.getMessage("commands.start.assignment", placeholders);
            assignments.add(assignment);
        }
        
        // Logged count is the number ranked, which can be lower than the online count because of
        // the blacklist and the totalRanks limit.
        plugin.getLogger().info("Season started! Assigned ranks to " + ranksToAssign.size() + " players");
        
        // Reset HierarchyHammer for new season
        plugin.getHierarchyHammerManager().resetForNewSeason();
        // Runs after every new rank is in memory, so the holder is chosen from this season's
        // ranks.
        plugin.getHierarchyHammerManager().updateHammerHolder();
        
        // Mark game as active immediately (ranks are assigned, just not visible yet)
        gameActive = true;
        
        // Start rank reveal after 0.75 seconds (15 ticks)
        SchedulerUtil.runLater(plugin, () -> {
            // Reveal each player's rank with animation
            for (Map.Entry<UUID, Integer> entry : ranksToAssign.entrySet()) {
                // Players who left during the 15-tick delay get no animation but keep their rank.
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null && player.isOnline()) {
                    int rank = entry.getValue();
                    
                    // Start rank reveal animation
                    plugin.getRankRevealAnimation().startAnimation(player, rank);
                }
            }
        }, 15L); // 0.75 seconds = 15 ticks
        
        // After the animation, update tab lists, send the chat broadcast, then play the broadcast sound
        SchedulerUtil.runLater(plugin, () -> {
            // Update TAB before the broadcast
            if (plugin.getTabIntegration() != null && plugin.getTabIntegration().isHooked()) {
                // Fires at 115 ticks, 100 ticks (5 seconds) after the reveal starts at 15, so tab
                // lists change after the animation rather than spoiling it.
                plugin.getTabIntegration().updateAllPlayers();
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info("Updated TAB for all players after animation");
                }
            }
            
            // Update Vanilla Tab for all players after animation
            if (plugin.getVanillaTabManager() != null) {
                plugin.getVanillaTabManager().updateAllPlayers();
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info("Updated Vanilla Tab for all players after animation");
                }
            }
            
            // Read broadcast sound settings (configurable)
            boolean broadcastSoundEnabled = plugin.getConfig().getBoolean("sounds.rank-broadcast.enabled", true);
            // Read when the task fires, not when the season starts, so a config reload in the gap
            // takes effect.
            String broadcastSoundName = plugin.getConfig().getString("sounds.rank-broadcast.sound", "BLOCK_NOTE_BLOCK_PLING");
            float broadcastVolume = (float) plugin.getConfig().getDouble("sounds.rank-broadcast.volume", 0.5);
            float broadcastPitch = (float) plugin.getConfig().getDouble("sounds.rank-broadcast.pitch", 1.5);
            
            // Send chat message
            Bukkit.broadcastMessage(messageManager.getMessage("commands.start.broadcast"));
            Bukkit.broadcastMessage(" ");
            Bukkit.broadcastMessage(messageManager.getMessage("commands.start.assignment-header"));
            // Iterates the list built during assignment.
            for (String assignment : assignments) {
                Bukkit.broadcastMessage(assignment);
            }
            Bukkit.broadcastMessage(messageManager.getMessage("commands.start.assignment-footer"));
            Bukkit.broadcastMessage(" ");
            
            // Play broadcast sound for all players if enabled
            if (broadcastSoundEnabled) {
                Sound broadcastSound = getSoundFromConfig(broadcastSoundName);
                // Uses players online at broadcast time, not the start snapshot.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.playSound(player.getLocation(), broadcastSound, broadcastVolume, broadcastPitch);
                }
            }
        }, 115L); // 5.75 seconds = 115 ticks
        
        // Save all ranks to database asynchronously (batch operation)
        SchedulerUtil.runAsync(plugin, () -> {
            // Until this batch finishes, the new ranks exist only in memory. ranksToAssign is
            // shared with the delayed tasks and is not modified after the assignment loop.
            rankManager.saveRanksBatch(ranksToAssign);
        });
        
        // Send Discord DM notifications to all players who received ranks
        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
            // Queue Discord DM notifications
            if (plugin.getConfig().getBoolean("discord.notifications.notify-on-gain", true)) {
                RankNotificationManager notificationManager = plugin.getDiscordManager().getNotificationManager();
                if (notificationManager != null) {
                    for (Map.Entry<UUID, Integer> entry : ranksToAssign.entrySet()) {
                        // One DM per ranked player.
                        notificationManager.sendRankGainedDM(entry.getKey(), entry.getValue(), "Assigned during season start");
                    }
                    plugin.getLogger().info("Queued " + ranksToAssign.size() + " Discord DM notifications for season start");
                }
            }
            
            // Sync Discord roles for all players who received ranks
            RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
            if (roleSyncManager != null) {
                for (Map.Entry<UUID, Integer> entry : ranksToAssign.entrySet()) {
                    roleSyncManager.syncPlayerRole(entry.getKey(), entry.getValue());
                }
                plugin.getLogger().info("Queued " + ranksToAssign.size() + " Discord role syncs for season start");
            }
            
            // Post updates to Discord updates channel
            UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
            if (updatesManager != null) {
                // Post game started update (shows player count)
                updatesManager.postGameStarted(ranksToAssign.size());
                
                // Post individual rank assignments (shows who got which rank)
                for (Map.Entry<UUID, Integer> entry : ranksToAssign.entrySet()) {
                    // A player already offline gets no per-rank update post. The DM and role sync
                    // above still run for them.
                    Player p = Bukkit.getPlayer(entry.getKey());
                    if (p != null) {
                        updatesManager.postRankGained(p.getName(), entry.getValue(), "Season started");
                    }
                }
                
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info("Posted season start updates to Discord");
                }
            }
            
            // Force immediate Discord update
            plugin.getDiscordManager().forceUpdate();
            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Forced Discord leaderboard update after game start");
            }
        }
        
        // Returns once work is scheduled. The reveal, broadcast and database save finish later.
        return true;
    }
    
    /**
     * Stops the current season by clearing all ranks.
     * Players retain their inventories but lose their rank-based benefits.
     * 
     * @return true if the season was stopped successfully, false if it failed
     */
    public boolean stopGame() {
        // Check if there are any ranks to clear in memory (not database)
        Map<UUID, Integer> existingRanks = rankManager.getAllRanks();
        // Decided by in-memory ranks, not gameActive. With no ranks this returns false and leaves
        // gameActive as it was.
        if (existingRanks.isEmpty()) {
            return false;
        }
        
        // Size is taken before clearing so both log lines report the number of ranks removed.
        int playerCount = existingRanks.size();
        plugin.getLogger().info("Stopping season... Clearing " + playerCount + " ranks");
        
        // Clear all ranks
        rankManager.clearAllRanks();
        
        // Mark game as inactive
        gameActive = false;
        
        plugin.getLogger().info("Season stopped! Cleared ranks for " + playerCount + " players");
        
        // Reset HierarchyHammer for new season
        plugin.getHierarchyHammerManager().resetForNewSeason();
        
        // Remove hammers from all online players
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            // Runs after resetForNewSeason on every online player.
            plugin.getHierarchyHammerManager().removeHammer(player);
        }
        
        // Reset all online player healths and update displays
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            // Runs after clearAllRanks, so health and tab updates see players as unranked.
            // resetHealth applies unranked hearts regardless of rank.
            plugin.getHealthManager().resetHealth(player);
            
            // Remove extra inventory slots
            plugin.getInventoryManager().removeExtraInventory(player.getUniqueId());
            
            // Update TAB
            if (plugin.getTabIntegration() != null) {
                plugin.getTabIntegration().updatePlayer(player);
            }
            
            // Update Vanilla Tab
            if (plugin.getVanillaTabManager() != null) {
                plugin.getVanillaTabManager().updatePlayer(player);
            }
            
            // Send message with title
            String stopTitle = messageManager.getMessage("commands.stop.title");
            String stopSubtitle = messageManager.getMessage("commands.stop.subtitle");
            // Title timing arguments are 10, 60 and 20, a longer display than the start title.
            messageManager.sendTitle(player, stopTitle, stopSubtitle, 10, 60, 20);
            
            // Play configurable sound for all players when season stops
            if (plugin.getConfig().getBoolean("sounds.season-stop.enabled", true)) {
                // Sound settings are re-read for each player inside the loop.
                String soundName = plugin.getConfig().getString("sounds.season-stop.sound", "ENTITY_WITHER_DEATH");
                float volume = (float) plugin.getConfig().getDouble("sounds.season-stop.volume", 0.8);
                float pitch = (float) plugin.getConfig().getDouble("sounds.season-stop.pitch", 1.0);
                Sound sound = getSoundFromConfig(soundName);
                player.playSound(player.getLocation(), sound, volume, pitch);
            }
        }
        
        // Broadcast to all
        Bukkit.broadcastMessage(messageManager.getMessage("commands.stop.broadcast"));
        
        // Post game stopped update to Discord updates channel
        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
            UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
            if (updatesManager != null) {
                updatesManager.postGameStopped();
            }
            
            // Force immediate Discord update
            plugin.getDiscordManager().forceUpdate();
        }
        
        // Update all players in TAB
        if (plugin.getTabIntegration() != null && plugin.getTabIntegration().isHooked()) {
            // Queued through the scheduler instead of running inline. The per-player updates above
            // have already run.
            SchedulerUtil.run(plugin, () -> {
                plugin.getTabIntegration().updateAllPlayers();
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info("Updated TAB for all players - ranks removed");
                }
            });
        }
        
        return true;
    }
    
    /**
     * Checks if a season is currently active.
     * 
     * @return true if a season is active, false otherwise
     */
    public boolean isGameActive() {
        return gameActive;
    }
    
    /**
     * Sets the game active state.
     * 
     * @param active true to mark game as active, false to mark as inactive
     */
    public void setGameActive(boolean active) {
        this.gameActive = active;
    }
}
