/*
 * Shows a one-time setup guide to players with rankedsmp.admin and records, per UUID, that they
 * have seen it in the first_time_setup table. The constructor creates the table in the SQL dialect
 * that databaseManager.isSQLite selects. hasSeen reads the flag, and markAsSeen upserts it
 * together with a millisecond timestamp. showIfNeeded checks the permission, then the stored flag,
 * then an in-memory set, and marks the player as seen before sending the guide. dismiss marks the
 * player as seen without showing anything.
 */
package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Manages first-time setup message for new installations.
 */
public class FirstTimeSetupManager {

    private final RankedSMPXPlugin plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;
    /**
     * Holds UUIDs shown the guide since this instance was created. The code here only ever adds to
     * it.
     */
    private final Set<UUID> shownThisSession = new HashSet<>();

    public FirstTimeSetupManager(@NotNull RankedSMPXPlugin plugin, @NotNull MessageManager messageManager,
                                  @NotNull DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.databaseManager = databaseManager;
        // Runs during construction so that the table exists before any hasSeen or markAsSeen call.
        // Failures are logged rather than thrown, so construction still completes.
        createTable();
    }

    private void createTable() {
        String createTable;
        // The SQLite branch uses a 0 default and an INTEGER timestamp; the other uses FALSE and
        // BIGINT. seen_at holds the epoch milliseconds written by markAsSeen.
        if (databaseManager.isSQLite()) {
            createTable = "CREATE TABLE IF NOT EXISTS first_time_setup (" +
                         "uuid VARCHAR(36) PRIMARY KEY, " +
                         "seen BOOLEAN NOT NULL DEFAULT 0, " +
                         "seen_at INTEGER" +
                         ")";
        } else {
            createTable = "CREATE TABLE IF NOT EXISTS first_time_setup (" +
                         "uuid VARCHAR(36) PRIMARY KEY, " +
                         "seen BOOLEAN NOT NULL DEFAULT FALSE, " +
                         "seen_at BIGINT" +
                         ")";
        }
        
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(createTable)) {
            // The probe swallows its own SQLException, and the CREATE ... IF NOT EXISTS on the
            // next line runs either way.
            checkTableExists(conn);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize first_time_setup table: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the SELECT succeeds and false on any SQLException.
     */
    private boolean checkTableExists(@NotNull Connection conn) {
        try {
            String query = "SELECT COUNT(*) FROM first_time_setup LIMIT 1";
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.executeQuery();
                return true;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Check if a player has already seen the first-time setup message.
     *
     * @param player The player to check
     * @return true if they've seen it, false otherwise
     */
    public boolean hasSeen(@NotNull Player player) {
        // Returns the stored flag when a row exists. A missing row or a database error both yield
        // false, so on an error the guide may be shown again.
        String query = "SELECT seen FROM first_time_setup WHERE uuid = ?";

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, player.getUniqueId().toString());
            ResultSet rs = stmt.executeQuery();
            // uuid is the primary key, so there is at most one row.
            if (rs.next()) {
                return rs.getBoolean("seen");
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to check first-time setup status: " + e.getMessage());
        }

        return false;
    }

    /**
     * Mark a player as having seen the first-time setup message.
     * The flag is written to the database immediately.
     */
    public void markAsSeen(@NotNull Player player) {
        // SQLite uses ON CONFLICT(uuid) DO UPDATE and the other dialect uses ON DUPLICATE KEY
        // UPDATE. Either way, a repeat call only sets seen again and refreshes seen_at.
        String upsert;
        if (databaseManager.isSQLite()) {
            upsert = "INSERT INTO first_time_setup (uuid, seen, seen_at) VALUES (?, 1, ?) " +
                    "ON CONFLICT(uuid) DO UPDATE SET seen = 1, seen_at = ?";
        } else {
            upsert = "INSERT INTO first_time_setup (uuid, seen, seen_at) VALUES (?, TRUE, ?) " +
                    "ON DUPLICATE KEY UPDATE seen = TRUE, seen_at = ?";
        }

        // A single value fills both the insert parameter (2) and the update parameter (3), so
        // seen_at is the same on either path.
        long timestamp = System.currentTimeMillis();
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(upsert)) {
            stmt.setString(1, player.getUniqueId().toString());
            stmt.setLong(2, timestamp);
            stmt.setLong(3, timestamp);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to mark first-time setup as seen: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Show the first-time setup message if the player hasn't seen it yet.
     */
    public void showIfNeeded(@NotNull Player player) {
        // Only show to admins
        if (!player.hasPermission("rankedsmp.admin")) {
            // Players without the permission return here before any database access.
            return;
        }

        // Check if player has already seen it (database check)
        if (hasSeen(player)) {
            return;
        }

        // Check session cache to prevent double-showing
        if (shownThisSession.contains(player.getUniqueId())) {
            // Catches a repeat call in the same session when the database still reports the player
            // as unseen. That happens, for example, when markAsSeen's write failed and was only
            // logged.
            return;
        }

        // Mark as shown in session and in database immediately
        shownThisSession.add(player.getUniqueId());
        // Recorded before the guide is sent, so a failure while sending can't cause it to be shown
        // again.
        markAsSeen(player);

        // Show the message
        showSetupMessage(player);
    }

    /**
     * Show the actual first-time setup message to the player.
     */
    private void showSetupMessage(@NotNull Player player) {
        // The invite comes from the discord config, with a built-in default when the key is
        // absent.
        String discordInvite = plugin.getDiscordConfig().getString("discord-invite", "https://discord.example/invite");

        player.sendMessage("");
        // Lines with text pass through applySmallCaps, while empty lines are sent raw as spacing.
        player.sendMessage(messageManager.applySmallCaps("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(messageManager.applySmallCaps("  §e✨ §6§lWELCOME TO RANKEDSMPX"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §7Thank you for installing RankedSMPX!"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §e§lQUICK START GUIDE:"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §61. §7Start the game: §e/rankedsmp start §7or §e/rsmp start"));
        player.sendMessage(messageManager.applySmallCaps("     §8→ §7Gives all online players random ranks"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §62. §7Manually assign ranks: §e/rankedsmp set <player> <rank>"));
        player.sendMessage(messageManager.applySmallCaps("     §8→ §7Example: §e/rsmp set Steve 1"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §e§lDEFAULT SETTINGS:"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §7• §fTab prefixes: §eLegacy colors §7(yellow for ranks, gray for unranked)"));
        player.sendMessage(messageManager.applySmallCaps("  §7• §fChange to modern style: §e/rsmp modern §7(requires TAB plugin)"));
        player.sendMessage(messageManager.applySmallCaps("  §7• §fRevert to original: §e/rsmp original"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §e§lNEED HELP?"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §7• Discord support: §b" + discordInvite));
        player.sendMessage(messageManager.applySmallCaps("  §7• Report bugs: §bhttps://tracker.example/issues"));
        player.sendMessage("");
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §e§l⚠ §6§lTHIS MESSAGE ONLY SHOWS ONCE §e§l⚠"));
        player.sendMessage(messageManager.applySmallCaps("  §7It will §c§lNEVER§7 appear again after this."));
        player.sendMessage("");
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §7Hope you enjoy the plugin, §agood luck§7!"));
        player.sendMessage(messageManager.applySmallCaps("  §8(Only admins see this message)"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage("");
    }

    /**
     * Dismiss the first-time setup message for a player.
     */
    public void dismiss(@NotNull Player player) {
        // Only allow admins to dismiss
        if (!player.hasPermission("rankedsmp.admin")) {
            // The same permission gate as showIfNeeded.
            return;
        }

        // Mark as seen in database
        markAsSeen(player);

        // Send confirmation
        player.sendMessage("");
        // The prefix is sent as returned, with a space, and only the text after it gets small
        // caps.
        player.sendMessage(messageManager.getPrefix() + " " + messageManager.applySmallCaps("§a✓ First-time setup message dismissed!"));
        player.sendMessage(messageManager.getPrefix() + " " + messageManager.applySmallCaps("§7This message will §c§lNEVER§7 show again."));
        player.sendMessage("");
    }
}
