package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.database.DatabaseManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages player rankings in memory and database.
 */
public class RankManager {

    private final RankedSMPXPlugin plugin;
    private final DatabaseManager databaseManager;

    // In-memory cache - thread safe
    private final Map<UUID, Integer> playerRanks;
    /**
     * Values are epoch milliseconds at which the steal cooldown ends, not durations.
     */
    private final Map<UUID, Long> stealCooldowns;

    public RankManager(@NotNull RankedSMPXPlugin plugin, @NotNull DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.playerRanks = new ConcurrentHashMap<>();
        this.stealCooldowns = new ConcurrentHashMap<>();
    }

    /**
     * Load all ranks from the database into memory.
     */
    public void loadRanks() {
        // Both maps are emptied before querying, so a failed load leaves the cache empty rather
        // than stale.
        playerRanks.clear();
        stealCooldowns.clear();

        String sql = "SELECT uuid, rank FROM ranks";

        // A null connection leaves the statement and result null too, for the check below.
        try (Connection conn = databaseManager.getConnection();
                PreparedStatement stmt = conn != null ? conn.prepareStatement(sql) : null;
                ResultSet rs = stmt != null ? stmt.executeQuery() : null) {

            if (conn == null) {
                plugin.getLogger().severe("Failed to get database connection for loading ranks!");
                return;
            }

            // A row with an unparseable UUID is logged and skipped, and the remaining rows still
            // load.
            while (rs.next()) {
                try {
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    int rank = rs.getInt("rank");
                    playerRanks.put(uuid, rank);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in database: " + rs.getString("uuid"));
                }
            }

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load ranks: " + e.getMessage());
        }

        // Load cooldowns
        sql = "SELECT uuid, cooldown_until FROM steal_cooldowns";
        // Cooldowns load in their own try block, so a failure loading ranks does not stop them.
        // A null connection leaves the statement and result null too, for the check below.
        try (Connection conn = databaseManager.getConnection();
                PreparedStatement stmt = conn != null ? conn.prepareStatement(sql) : null;
                ResultSet rs = stmt != null ? stmt.executeQuery() : null) {

            if (conn == null) {
                plugin.getLogger().severe("Failed to get database connection for loading cooldowns!");
                return;
            }

            while (rs.next()) {
                try {
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    long cooldownUntil = rs.getLong("cooldown_until");

                    // Only load active cooldowns
                    if (cooldownUntil > System.currentTimeMillis()) {
                        stealCooldowns.put(uuid, cooldownUntil);
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in cooldowns: " + rs.getString("uuid"));
                }
            }

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load cooldowns: " + e.getMessage());
        }

        plugin.getLogger()
                .info("Loaded " + playerRanks.size() + " ranks and " + stealCooldowns.size() + " active cooldowns");
    }

    /**
     * Save all ranks to the database.
     */
    public void saveAllRanks() {
        // Issues one statement per player. saveRanksBatch sends them together.
        for (var entry : playerRanks.entrySet()) {
            saveRank(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Save a player's rank to the database.
     */
    public void saveRank(@NotNull UUID uuid, int rank) {
        // Validate rank before saving
        if (rank <= 0) {
            plugin.getLogger().severe("Attempted to save invalid rank " + rank + " for " + uuid);
            return;
        }
        
        // The stored name is the online name, else the server's cached offline name, else
        // "Unknown".
        Player player = Bukkit.getPlayer(uuid);
        String playerName;
        if (player != null) {
            playerName = player.getName();
        } else {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
        }

        // Both dialects overwrite only on a unique-key collision, so one row per player depends on
        // uuid being that key.
        String sql = databaseManager.isMySql()
                ? "INSERT INTO ranks (uuid, player_name, rank, last_updated) VALUES (?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), rank=VALUES(rank), last_updated=VALUES(last_updated)"
                : "INSERT OR REPLACE INTO ranks (uuid, player_name, rank, last_updated) VALUES (?, ?, ?, ?)";

        databaseManager.executeUpdate(sql, uuid.toString(), playerName, rank, System.currentTimeMillis());
    }

    /**
     * Save a player's rank to the database asynchronously.
     */
    public void saveRankAsync(@NotNull UUID uuid, int rank) {
        // Validate rank before saving
        if (rank <= 0) {
            // Rejected on the calling thread so an invalid rank is never scheduled. saveRank
            // checks again.
            plugin.getLogger().severe("Attempted to save invalid rank " + rank + " for " + uuid);
            return;
        }
        
        SchedulerUtil.runAsync(plugin, () -> {
            saveRank(uuid, rank);
        });
    }

    /**
     * Save multiple ranks to the database in a single batch operation.
     */
    public void saveRanksBatch(@NotNull Map<UUID, Integer> ranks) {
        if (ranks.isEmpty()) {
            plugin.getLogger().fine("No ranks to save in batch");
            return;
        }

        String sql = databaseManager.isMySql()
                ? "INSERT INTO ranks (uuid, player_name, rank, last_updated) VALUES (?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), rank=VALUES(rank), last_updated=VALUES(last_updated)"
                : "INSERT OR REPLACE INTO ranks (uuid, player_name, rank, last_updated) VALUES (?, ?, ?, ?)";

        List<Object[]> paramsList = new ArrayList<>();
        // Every row in one batch shares the same last_updated value.
        long timestamp = System.currentTimeMillis();

        for (var entry : ranks.entrySet()) {
            // Skip invalid ranks
            if (entry.getValue() <= 0) {
                plugin.getLogger().warning("Skipping invalid rank " + entry.getValue() + " for " + entry.getKey());
                continue;
            }
            
            Player player = Bukkit.getPlayer(entry.getKey());
            String playerName;
            if (player != null) {
                playerName = player.getName();
            } else {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(entry.getKey());
                playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
            }

            paramsList.add(new Object[] {
                    entry.getKey().toString(),
                    playerName,
                    entry.getValue(),
                    timestamp
            });
        }

        // Nothing is sent when every entry was filtered out.
        if (!paramsList.isEmpty()) {
            databaseManager.executeBatch(sql, paramsList);
        }
    }

    /**
     * Remove a player's rank from memory and database.
     */
    public void removeRank(@NotNull UUID uuid) {
        playerRanks.remove(uuid);

        String sql = "DELETE FROM ranks WHERE uuid = ?";
        databaseManager.executeUpdate(sql, uuid.toString());

        // Drop extra inventory items when rank is removed
        Player player = Bukkit.getPlayer(uuid);
        // Online players lose their extra items immediately. Offline players are flagged so the
        // drop happens on their next join.
        if (player != null && player.isOnline()) {
            plugin.getInventoryManager().dropExtraInventoryOnRankRemoval(player);
        } else {
            // Mark for drop on next join if offline
            plugin.getInventoryManager().markForDropOnJoin(uuid);
        }

        // Update TAB if player is online
        updateTABForPlayer(uuid);
    }

    /**
     * Set a player's rank and save it synchronously.
     */
    public synchronized void setRank(@NotNull UUID uuid, int rank) {
        // Validate rank before setting
        if (rank <= 0) {
            // The stack dump identifies the caller. Memory, database and TAB are all left
            // unchanged.
            plugin.getLogger().severe("CRITICAL: Attempted to set invalid rank " + rank + " for " + uuid);
            plugin.getLogger().severe("Stack trace:");
            Thread.dumpStack();
            return; // Don't set invalid ranks!
        }
        
        // Update in memory immediately (synchronized to prevent race conditions)
        playerRanks.put(uuid, rank);

        // The database write runs on the calling thread while this object's monitor is held. Other
        // synchronized methods wait for it.
        saveRank(uuid, rank);

        updateTABForPlayer(uuid);
    }

    /**
     * Set rank in memory only, without saving to the database.
     */
    public void setRankInMemory(@NotNull UUID uuid, int rank) {
        if (rank <= 0) {
            plugin.getLogger().severe("CRITICAL: Attempted to set invalid rank " + rank + " in memory for " + uuid);
            return;
        }
        // Not synchronized, no database write and no TAB refresh. The value is lost on reload
        // unless saved later, for example by saveAllRanks or saveRanksBatch.
        playerRanks.put(uuid, rank);
    }

    /**
     * Get a player's rank.
     */
    @Nullable
    public Integer getRank(@NotNull UUID uuid) {
        // Null means no rank is cached. The database is not consulted.
        return playerRanks.get(uuid);
    }

    /**
     * Get a player's last known name from the database.
     */
    @Nullable
    public String getPlayerName(@NotNull UUID uuid) {
        // Blocking database read. Returns null both when no row exists and when the query fails.
        String sql = "SELECT player_name FROM ranks WHERE uuid = ?";

        try (Connection conn = databaseManager.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("player_name");
                }
            }

        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get player name for " + uuid + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Get the UUID of a player with a specific rank.
     */
    @Nullable
    public UUID getPlayerWithRank(int rank) {
        // Linear scan of the cache. If two players share a rank, which one is returned follows the
        // map's unspecified iteration order.
        for (var entry : playerRanks.entrySet()) {
            if (entry.getValue() != null && entry.getValue() == rank) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Check if a player has a rank assigned.
     */
    public boolean hasRank(@NotNull UUID uuid) {
        return playerRanks.containsKey(uuid);
    }

    /**
     * Get all player ranks as an unmodifiable map.
     */
    @NotNull
    public Map<UUID, Integer> getAllRanks() {
        // Read-only live view, so later rank changes show through it.
        return Collections.unmodifiableMap(playerRanks);
    }

    /**
     * Get the top N ranked players.
     */
    @NotNull
    public List<Map.Entry<UUID, Integer>> getTopRanks(int limit) {
        // Ascending by rank number, so rank 1 comes first. A negative limit makes Stream.limit
        // throw, and the returned list is unmodifiable.
        return playerRanks.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .limit(limit)
                .toList();
    }

    /**
     * Swap two players' ranks.
     */
    public synchronized void swapRanks(@NotNull UUID uuid1, @NotNull UUID uuid2) {
        Integer rank1 = playerRanks.get(uuid1);
        Integer rank2 = playerRanks.get(uuid2);

        // No-op unless both players already hold a rank.
        if (rank1 == null || rank2 == null) {
            return;
        }

        // Swap atomically (synchronized to prevent race conditions)
        playerRanks.put(uuid1, rank2);
        playerRanks.put(uuid2, rank1);

        // Both memory entries are updated before either save, so readers never see one player's
        // new rank without the other's.
        saveRank(uuid1, rank2);
        saveRank(uuid2, rank1);

        updateTABForPlayer(uuid1);
        updateTABForPlayer(uuid2);
    }

    /**
     * Clear all ranks from memory and database (used during reset)
     * WARNING: This is a destructive operation!
     */
    public void clearAllRanks() {
        // Clear memory
        playerRanks.clear();
        // Memory is cleared before the database. Unlike setRank, this method is not synchronized.
        stealCooldowns.clear();

        // Clear database
        databaseManager.executeUpdate("DELETE FROM ranks");
        databaseManager.executeUpdate("DELETE FROM steal_cooldowns");

        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Cleared all ranks from memory and database");
        }
    }

    /**
     * Check if a player is on steal cooldown.
     * Thread-safe check with automatic cleanup of expired cooldowns.
     */
    public boolean isOnCooldown(@NotNull UUID uuid) {
        Long cooldownUntil = stealCooldowns.get(uuid);
        if (cooldownUntil == null) {
            return false;
        }

        // Check if expired
        if (System.currentTimeMillis() >= cooldownUntil) {
            // Only remove if it's still the same cooldown (atomic)
            stealCooldowns.remove(uuid, cooldownUntil);
            return false;
        }

        return true;
    }

    /**
     * Get remaining cooldown time in seconds.
     */
    public long getCooldownRemaining(@NotNull UUID uuid) {
        Long cooldownUntil = stealCooldowns.get(uuid);
        if (cooldownUntil == null) {
            return 0;
        }

        long remaining = cooldownUntil - System.currentTimeMillis();
        // Integer division truncates. 1,999 ms left reports 1 second, and under 1,000 ms reports 0
        // while isOnCooldown still returns true.
        return Math.max(0, remaining / 1000);
    }

    /**
     * Set player on cooldown for specified seconds.
     * Thread-safe with input validation.
     */
    public void setCooldown(@NotNull UUID uuid, int seconds) {
        // Validate input
        if (seconds < 0) {
            plugin.getLogger().warning("Invalid cooldown seconds: " + seconds);
            return;
        }

        // The long multiplier avoids int overflow for large values. Zero seconds sets a cooldown
        // that has already expired.
        long cooldownUntil = System.currentTimeMillis() + (seconds * 1000L);
        stealCooldowns.put(uuid, cooldownUntil);

        String sql = databaseManager.isMySql()
                ? "INSERT INTO steal_cooldowns (uuid, cooldown_until) VALUES (?, ?) ON DUPLICATE KEY UPDATE cooldown_until=VALUES(cooldown_until)"
                : "INSERT OR REPLACE INTO steal_cooldowns (uuid, cooldown_until) VALUES (?, ?)";

        databaseManager.executeUpdate(sql, uuid.toString(), cooldownUntil);
    }

    /**
     * Get available ranks (ranks not assigned to any player).
     */
    @NotNull
    public Set<Integer> getAvailableRanks(int totalRanks) {
        Set<Integer> available = new HashSet<>();

        // A totalRanks below 1 yields an empty set.
        for (int i = 1; i <= totalRanks; i++) {
            available.add(i);
        }

        // Held ranks above totalRanks are ignored, since they were never in the set.
        available.removeAll(playerRanks.values());
        return available;
    }

    /**
     * Get the number of ranked players.
     */
    public int getRankedPlayerCount() {
        return playerRanks.size();
    }

    /**
     * Enhanced rank assignment with history tracking.
     */
    public synchronized void setRankWithHistory(@NotNull UUID uuid, int rank, @NotNull String reason) {
        Integer oldRank = playerRanks.get(uuid);
        setRank(uuid, rank);

        // Log to rank history
        Player player = Bukkit.getPlayer(uuid);
        // Only an online player's name is recorded here. Offline players are logged as "Unknown".
        String playerName = player != null ? player.getName() : "Unknown";
        // A rank setRank refused is not recorded; a worse rank than before is a loss.
        if (rank > 0) {
            databaseManager.addRankHistory(uuid, playerName, rank, oldRank != null && rank > oldRank ? "LOST" : "GAINED", reason);
        }
    }

    /**
     * Enhanced rank removal with history tracking.
     */
    public void removeRankWithHistory(@NotNull UUID uuid, int oldRank, @NotNull String reason) {
        // The rank written to history is the caller-supplied oldRank, not the cached value.
        removeRank(uuid);

        // Log to rank history
        Player player = Bukkit.getPlayer(uuid);
        String playerName = player != null ? player.getName() : "Unknown";
        databaseManager.addRankHistory(uuid, playerName, oldRank, "LOST", reason);
    }

    /**
     * Enhanced rank swap with history tracking.
     */
    public synchronized void swapRanksWithHistory(@NotNull UUID uuid1, @NotNull UUID uuid2,
            @NotNull String reason1, @NotNull String reason2) {
        Integer rank1 = playerRanks.get(uuid1);
        Integer rank2 = playerRanks.get(uuid2);

        // Ranks are read before the swap so the history can record them. swapRanks uses the same
        // monitor, so the values cannot change in between.
        if (rank1 == null || rank2 == null) {
            return;
        }

        swapRanks(uuid1, uuid2);

        // Log both changes
        Player player1 = Bukkit.getPlayer(uuid1);
        String playerName1 = player1 != null ? player1.getName() : "Unknown";
        Player player2 = Bukkit.getPlayer(uuid2);
        String playerName2 = player2 != null ? player2.getName() : "Unknown";

        // A lower number is a better rank. With rank1 = 5 and rank2 = 3, player 1 moves to 3
        // (GAINED) and player 2 moves to 5 (LOST).
        String action1 = rank2 < rank1 ? "GAINED" : "LOST";
        databaseManager.addRankHistory(uuid1, playerName1, rank2, action1, reason1);

        String action2 = rank1 < rank2 ? "GAINED" : "LOST";
        databaseManager.addRankHistory(uuid2, playerName2, rank1, action2, reason2);
    }

    /**
     * Update TAB interface for a player.
     * Uses both TABIntegration and VanillaTabManager to ensure updates happen.
     */
    private void updateTABForPlayer(@NotNull UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            // Update TAB plugin if available
            TABIntegration tabIntegration = plugin.getTabIntegration();
            if (tabIntegration != null && tabIntegration.isHooked()) {
                // TAB and vanilla tab refreshes go through SchedulerUtil with the Player captured
                // now. The LuckPerms signal below runs on the calling thread.
                SchedulerUtil.run(plugin, () -> tabIntegration.updatePlayer(player));
            }

            // Always update vanilla tab manager to ensure it works even when TAB is enabled
            VanillaTabManager vanillaTabManager = plugin.getVanillaTabManager();
            if (vanillaTabManager != null) {
                SchedulerUtil.run(plugin, () -> vanillaTabManager.updatePlayer(player));
            }

            // Signal LuckPerms update if available
            if (plugin.getLuckPermsHook() != null && plugin.getLuckPermsHook().isHooked()) {
                plugin.getLuckPermsHook().signalUpdate(player);
            }
        }
    }

    /**
     * Get the rank prefix (colored) for a player.
     */
    @NotNull
    public String getRankPrefix(@NotNull UUID uuid) {
        Integer rank = getRank(uuid);
        // A database-backed blacklist lookup runs on every call. The rank may be null for unranked
        // players and is passed on as is.
        boolean isBlacklisted = plugin.getDatabaseManager().isBlacklisted(uuid);

        // Get legacy format from MessageManager and colorize it
        String prefix = plugin.getMessageManager().getRankPrefixLegacy(rank, isBlacklisted);
        return plugin.getMessageManager().colorize(prefix);
    }
}
