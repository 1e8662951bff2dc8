package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages Discord-Minecraft account linking.
 * 
 * <p>Uses MySQL syntax (ON DUPLICATE KEY UPDATE) when MySQL is configured
 * and SQLite syntax (INSERT OR REPLACE) otherwise.
 * 
 * <p>Handles linking between Minecraft UUIDs and Discord user IDs.
 * Uses a 6-digit code system for account linking.
 * Stores links in the database for persistence.
 */
public class DiscordLinkManager {

    private final RankedSMPXPlugin plugin;
    private final Map<UUID, LinkingCode> pendingCodes;
    private final Map<String, UUID> discordToUuidCache;
    private final Map<UUID, String> uuidToDiscordCache;
    private final Map<UUID, String> usernameCache;

    // Database SQL statements
    private static final String DELETE_LINK_SQL = "DELETE FROM discord_links WHERE uuid = ?";
    private static final String SELECT_BY_UUID_SQL = "SELECT discord_id, minecraft_username FROM discord_links WHERE uuid = ?";
    private static final String SELECT_BY_DISCORD_SQL = "SELECT uuid, minecraft_username FROM discord_links WHERE discord_id = ?";
    private static final String SELECT_ALL_SQL = "SELECT uuid, discord_id, minecraft_username FROM discord_links";

    /**
     * Inner class to store linking code data.
     */
    private static class LinkingCode {
        final String code;
        final String username;
        final long expirationTime;

        LinkingCode(String code, String username, long expirationTime) {
            this.code = code;
            this.username = username;
            this.expirationTime = expirationTime;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expirationTime;
        }
    }

    /**
     * Constructor for Discord link manager.
     *
     * @param plugin The main plugin instance
     */
    public DiscordLinkManager(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
        this.pendingCodes = new ConcurrentHashMap<>();
        this.discordToUuidCache = new ConcurrentHashMap<>();
        this.uuidToDiscordCache = new ConcurrentHashMap<>();
        this.usernameCache = new ConcurrentHashMap<>();
    }

    /**
     * Initializes the link manager.
     * Creates the database table if needed.
     * Loads existing links into cache.
     * Starts the code cleanup task.
     */
    public void initialize() {
        createTable();
        loadLinksFromDatabase();
        startCodeCleanupTask();
        plugin.getLogger().info("Discord link manager initialized with " + uuidToDiscordCache.size() + " cached links");
    }

    /**
     * Creates the discord_links table in the database.
     * 
     * Columns:
     * - uuid: Minecraft UUID (primary key)
     * - discord_id: Discord user ID (unique)
     * - minecraft_username: Minecraft username
     * - linked_at: Timestamp when account was linked
     */
    private void createTable() {
        String sql = "CREATE TABLE IF NOT EXISTS discord_links (\n" +
                    "    uuid VARCHAR(36) PRIMARY KEY,\n" +
                    "    discord_id VARCHAR(20) NOT NULL UNIQUE,\n" +
                    "    minecraft_username VARCHAR(16) NOT NULL,\n" +
                    "    linked_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP\n" +
                    ")\n";

        // Create indexes for better query performance
        String createIndexDiscordId = "CREATE INDEX IF NOT EXISTS idx_discord_id ON discord_links(discord_id)";
        String createIndexUsername = "CREATE INDEX IF NOT EXISTS idx_username ON discord_links(minecraft_username)";

        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.executeUpdate();
            }
            
            // Create indexes
            try (PreparedStatement stmt = conn.prepareStatement(createIndexDiscordId)) {
                stmt.executeUpdate();
            }
            try (PreparedStatement stmt = conn.prepareStatement(createIndexUsername)) {
                stmt.executeUpdate();
            }
            
            plugin.getLogger().info("Discord links table initialized");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to create discord_links table: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Loads all Discord links from the database into cache.
     */
    private void loadLinksFromDatabase() {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_ALL_SQL);
             ResultSet rs = stmt.executeQuery()) {

            int count = 0;
            while (rs.next()) {
                try {
                    String uuidStr = rs.getString("uuid");
                    String discordId = rs.getString("discord_id");
                    String username = rs.getString("minecraft_username");
                    
                    if (uuidStr != null && discordId != null) {
                        UUID uuid = UUID.fromString(uuidStr);
                        uuidToDiscordCache.put(uuid, discordId);
                        discordToUuidCache.put(discordId, uuid);
                        if (username != null && !username.isEmpty()) {
                            usernameCache.put(uuid, username);
                        }
                        count++;
                    } else {
                        plugin.getLogger().warning("Skipping invalid link entry: uuid=" + uuidStr + ", discordId=" + discordId);
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in discord_links table: " + e.getMessage());
                }
            }
            
            plugin.getLogger().info("Loaded " + count + " Discord links from database");
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load Discord links: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Generates a 6-digit linking code for a player.
     *
     * @param player The player
     * @return The linking code, "ALREADY_LINKED" if already linked, or "ERROR" if player is null
     */
    @NotNull
    public String generateCode(@NotNull Player player) {
        if (player == null) {
            return "ERROR";
        }

        // Check if already linked
        if (isLinked(player.getUniqueId())) {
            return "ALREADY_LINKED";
        }

        // Check if code already exists and not expired
        LinkingCode existing = pendingCodes.get(player.getUniqueId());
        if (existing != null && !existing.isExpired()) {
            return existing.code;
        }

        // Generate new 6-digit code
        String code = String.format("%06d", new SecureRandom().nextInt(999999));
        int expirationMinutes = plugin.getDiscordConfig().getInt("linking.code-expiration", 10);
        long expirationTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(expirationMinutes);

        pendingCodes.put(player.getUniqueId(), new LinkingCode(code, player.getName(), expirationTime));
        plugin.getLogger().info("Generated linking code for " + player.getName() + " (" + player.getUniqueId() + ")");

        return code;
    }

    /**
     * Verifies a linking code from Discord.
     *
     * @param discordId The Discord user ID
     * @param code The linking code
     * @return true if code is valid and linking was successful
     */
    public boolean verifyCode(@NotNull String discordId, @NotNull String code) {
        if (discordId == null || code == null || discordId.isEmpty() || code.isEmpty()) {
            return false;
        }

        // Check if Discord ID is already linked
        if (discordToUuidCache.containsKey(discordId)) {
            plugin.getLogger().warning("Discord ID " + discordId + " is already linked");
            return false;
        }

        // Find the code
        for (Map.Entry<UUID, LinkingCode> entry : pendingCodes.entrySet()) {
            LinkingCode linkingCode = entry.getValue();

            if (linkingCode.code.equals(code)) {
                // Check if expired
                if (linkingCode.isExpired()) {
                    pendingCodes.remove(entry.getKey());
                    plugin.getLogger().info("Linking code expired for " + linkingCode.username);
                    return false;
                }

                // Add to cache and database
                UUID uuid = entry.getKey();
                String username = linkingCode.username;
                
                boolean success = linkAccounts(uuid, discordId, username);
                
                if (success) {
                    pendingCodes.remove(uuid);
                    plugin.getLogger().info("Successfully linked " + username + " to Discord ID " + discordId);
                }
                
                return success;
            }
        }

        plugin.getLogger().info("Invalid linking code attempted: " + code);
        return false;
    }

    /**
     * Links a Minecraft account to a Discord account.
     *
     * @param uuid The Minecraft UUID
     * @param discordId The Discord user ID
     * @param username The Minecraft username
     * @return true if successful
     */
    public boolean linkAccounts(@NotNull UUID uuid, @NotNull String discordId, @NotNull String username) {
        if (uuid == null || discordId == null || username == null) {
            plugin.getLogger().warning("Cannot link accounts: null parameter");
            return false;
        }

        // Check if Discord ID is already linked to a different UUID
        UUID existingUuid = discordToUuidCache.get(discordId);
        if (existingUuid != null && !existingUuid.equals(uuid)) {
            plugin.getLogger().warning("Discord ID " + discordId + " is already linked to " + existingUuid);
            return false;
        }

        // Check if UUID is already linked to a different Discord ID
        String existingDiscordId = uuidToDiscordCache.get(uuid);
        if (existingDiscordId != null && !existingDiscordId.equals(discordId)) {
            // Unlink old one
            plugin.getLogger().info("Unlinking old Discord ID " + existingDiscordId + " from " + uuid);
            discordToUuidCache.remove(existingDiscordId);
        }

        // Store in database
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(getInsertLinkSql())) {

            stmt.setString(1, uuid.toString());
            stmt.setString(2, discordId);
            stmt.setString(3, username);
            
            int rows = stmt.executeUpdate();
            
            if (rows > 0) {
                // Update cache
                uuidToDiscordCache.put(uuid, discordId);
                discordToUuidCache.put(discordId, uuid);
                usernameCache.put(uuid, username);
                
                plugin.getLogger().info("Linked " + username + " (" + uuid + ") to Discord ID " + discordId);
                return true;
            }
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to link accounts: " + e.getMessage());
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Force links a Minecraft account to a Discord account without checking existing links.
     *
     * @param uuid The Minecraft UUID
     * @param discordId The Discord user ID
     * @param username The Minecraft username
     * @return true if successful
     */
    public boolean forceLink(@NotNull UUID uuid, @NotNull String discordId, @NotNull String username) {
        if (uuid == null || discordId == null || username == null) {
            plugin.getLogger().warning("Cannot force link accounts: null parameter");
            return false;
        }

        // Store in database (will replace existing record)
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(getInsertLinkSql())) {

            stmt.setString(1, uuid.toString());
            stmt.setString(2, discordId);
            stmt.setString(3, username);
            
            int rows = stmt.executeUpdate();
            
            if (rows > 0) {
                // Update cache, dropping the old partner of either side
                String oldDiscordId = uuidToDiscordCache.put(uuid, discordId);
                if (oldDiscordId != null && !oldDiscordId.equals(discordId)) {
                    discordToUuidCache.remove(oldDiscordId);
                }
                UUID oldUuid = discordToUuidCache.put(discordId, uuid);
                if (oldUuid != null && !oldUuid.equals(uuid)) {
                    uuidToDiscordCache.remove(oldUuid);
                    usernameCache.remove(oldUuid);
                }
                usernameCache.put(uuid, username);
                
                plugin.getLogger().info("Force linked " + username + " (" + uuid + ") to Discord ID " + discordId);
                return true;
            }
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to force link accounts: " + e.getMessage());
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Gets the appropriate INSERT SQL for the current database type.
     * Uses different UPSERT syntax for MySQL vs SQLite.
     *
     * @return The INSERT SQL statement
     */
    private String getInsertLinkSql() {
        // MySQL uses ON DUPLICATE KEY UPDATE
        // SQLite uses INSERT OR REPLACE
        if (plugin.getDatabaseManager().isMySql()) {
            return "INSERT INTO discord_links (uuid, discord_id, minecraft_username, linked_at)\n" +
                   "VALUES (?, ?, ?, CURRENT_TIMESTAMP)\n" +
                   "ON DUPLICATE KEY UPDATE\n" +
                   "  discord_id=VALUES(discord_id),\n" +
                   "  minecraft_username=VALUES(minecraft_username),\n" +
                   "  linked_at=VALUES(linked_at)\n";
        } else {
            return "INSERT OR REPLACE INTO discord_links (uuid, discord_id, minecraft_username, linked_at)\n" +
                   "VALUES (?, ?, ?, CURRENT_TIMESTAMP)\n";
        }
    }

    /**
     * Unlinks a Minecraft account from Discord.
     *
     * @param uuid The Minecraft UUID
     * @return true if successful
     */
    public boolean unlinkAccount(@NotNull UUID uuid) {
        if (uuid == null) {
            return false;
        }

        String discordId = uuidToDiscordCache.get(uuid);
        if (discordId == null) {
            plugin.getLogger().info("Cannot unlink " + uuid + ": not linked");
            return false;
        }

        // Delete from database
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(DELETE_LINK_SQL)) {

            stmt.setString(1, uuid.toString());
            int rows = stmt.executeUpdate();
            
            if (rows > 0) {
                // Remove from cache
                uuidToDiscordCache.remove(uuid);
                discordToUuidCache.remove(discordId);
                usernameCache.remove(uuid);
                
                plugin.getLogger().info("Unlinked account: " + uuid);
                return true;
            }
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to unlink account: " + e.getMessage());
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Unlinks a Discord account from Minecraft.
     *
     * @param discordId The Discord user ID
     * @return true if successful
     */
    public boolean unlinkDiscord(@NotNull String discordId) {
        if (discordId == null || discordId.isEmpty()) {
            return false;
        }

        UUID uuid = discordToUuidCache.get(discordId);
        if (uuid == null) {
            plugin.getLogger().info("Cannot unlink Discord ID " + discordId + ": not linked");
            return false;
        }

        // Use the unlinkAccount method to handle database deletion
        return unlinkAccount(uuid);
    }

    /**
     * Unlinks a Minecraft account from Discord (reverse method).
     * This is an alias for unlinkAccount with a more intuitive name.
     *
     * @param uuid The Minecraft UUID
     * @return true if successful
     */
    public boolean unlinkMinecraft(@NotNull UUID uuid) {
        return unlinkAccount(uuid);
    }

    /**
     * Gets the Discord ID linked to a Minecraft account.
     * Checks cache first, then queries database if not found.
     *
     * @param uuid The Minecraft UUID
     * @return The Discord ID, or null if not linked
     */
    @Nullable
    public String getDiscordId(@Nullable UUID uuid) {
        if (uuid == null) {
            return null;
        }

        // Check cache first
        String discordId = uuidToDiscordCache.get(uuid);
        if (discordId != null) {
            return discordId;
        }

        // Query database
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_BY_UUID_SQL)) {

            stmt.setString(1, uuid.toString());
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    discordId = rs.getString("discord_id");
                    String username = rs.getString("minecraft_username");
                    
                    // Update cache
                    if (discordId != null) {
                        uuidToDiscordCache.put(uuid, discordId);
                        discordToUuidCache.put(discordId, uuid);
                        if (username != null) {
                            usernameCache.put(uuid, username);
                        }
                    }
                    
                    return discordId;
                }
            }
            
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get Discord ID for UUID " + uuid + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Gets the Minecraft UUID linked to a Discord account.
     * Checks cache first, then queries database if not found.
     *
     * @param discordId The Discord user ID
     * @return The Minecraft UUID, or null if not linked
     */
    @Nullable
    public UUID getMinecraftUUID(@Nullable String discordId) {
        if (discordId == null || discordId.isEmpty()) {
            return null;
        }

        // Check cache first
        UUID uuid = discordToUuidCache.get(discordId);
        if (uuid != null) {
            return uuid;
        }

        // Query database
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_BY_DISCORD_SQL)) {

            stmt.setString(1, discordId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    String username = rs.getString("minecraft_username");
                    
                    if (uuidStr != null) {
                        uuid = UUID.fromString(uuidStr);
                        
                        // Update cache
                        discordToUuidCache.put(discordId, uuid);
                        uuidToDiscordCache.put(uuid, discordId);
                        if (username != null) {
                            usernameCache.put(uuid, username);
                        }
                        
                        return uuid;
                    }
                }
            }
            
        } catch (SQLException | IllegalArgumentException e) {
            plugin.getLogger().warning("Failed to get UUID for Discord ID " + discordId + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Checks if a Minecraft account is linked to Discord.
     *
     * @param uuid The Minecraft UUID
     * @return true if linked
     */
    public boolean isLinked(@Nullable UUID uuid) {
        if (uuid == null) {
            return false;
        }
        return uuidToDiscordCache.containsKey(uuid);
    }

    /**
     * Gets the cached username for a linked account.
     *
     * @param uuid The Minecraft UUID
     * @return The username, or null if not linked
     */
    @Nullable
    public String getUsername(@Nullable UUID uuid) {
        if (uuid == null) {
            return null;
        }

        // Check cache first
        String username = usernameCache.get(uuid);
        if (username != null) {
            return username;
        }

        // Query database
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_BY_UUID_SQL)) {

            stmt.setString(1, uuid.toString());
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    username = rs.getString("minecraft_username");
                    
                    if (username != null) {
                        usernameCache.put(uuid, username);
                    }
                    
                    return username;
                }
            }
            
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get username for UUID " + uuid + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Updates a player's username in the database.
     * Only updates if the account is already linked.
     *
     * @param uuid The Minecraft UUID
     * @param username The new username
     */
    public void updateUsername(@NotNull UUID uuid, @NotNull String username) {
        if (uuid == null || username == null || username.isEmpty()) {
            return;
        }

        // Only update if account is linked
        if (!isLinked(uuid)) {
            return;
        }

        // Check if username has changed
        String cachedUsername = usernameCache.get(uuid);
        if (username.equals(cachedUsername)) {
            return; // No change needed
        }

        // Get Discord ID from cache
        String discordId = uuidToDiscordCache.get(uuid);
        if (discordId == null) {
            return;
        }

        // Update database
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement("UPDATE discord_links SET minecraft_username = ? WHERE uuid = ?")) {

            stmt.setString(1, username);
            stmt.setString(2, uuid.toString());
            int rows = stmt.executeUpdate();
            
            if (rows > 0) {
                // Update cache
                usernameCache.put(uuid, username);
                plugin.getLogger().info("Updated username for " + uuid + " to " + username);
            }
            
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to update username: " + e.getMessage());
        }
    }

    /**
     * Gets the total number of linked accounts.
     *
     * @return The count of linked accounts
     */
    public int getTotalLinked() {
        return uuidToDiscordCache.size();
    }

    /**
     * Starts a task to clean up expired linking codes.
     */
    private void startCodeCleanupTask() {
        SchedulerUtil.runTimerAsync(plugin, () -> {
            int removed = 0;
            var iterator = pendingCodes.entrySet().iterator();
            
            while (iterator.hasNext()) {
                var entry = iterator.next();
                if (entry.getValue().isExpired()) {
                    iterator.remove();
                    removed++;
                }
            }

            if (removed > 0) {
                plugin.getLogger().info("Cleaned up " + removed + " expired linking codes");
            }
        }, 6000L, 6000L); // Run every 5 minutes
    }

    /**
     * Shuts down the link manager.
     */
    public void shutdown() {
        pendingCodes.clear();
        uuidToDiscordCache.clear();
        discordToUuidCache.clear();
        usernameCache.clear();
        plugin.getLogger().info("Discord link manager shutdown complete");
    }
}
