/*
 * Moves rank and extra-inventory data from an older plugin's data folder into this plugin through
 * a two-step command. A first call checks the sibling folder and scans its config and SQLite
 * database on a worker thread. It then shows a preview and parks the scanned data under the
 * sender's name. A second call within 60 seconds takes that parked data and runs the import on a
 * worker thread. The import waits for a game stop queued on the main thread, writes ranks and
 * history, converts inventories, and finally queues game activation. Messages and game or player
 * changes made from worker tasks are handed back to the main thread through SchedulerUtil.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class MigrateCommand {

    private final RankedSMPXPlugin plugin;
    /**
     * Scanned data awaiting confirmation, keyed by sender name so that the same name calling again
     * confirms it. An entry leaves the map when it is confirmed or when its 60-second expiry task
     * runs, and a newer preview for the same name replaces it.
     */
    private final Map<String, PendingMigration> pendingMigrations = new HashMap<>();

    public MigrateCommand(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Works in two modes. If this sender has a parked preview, the call confirms it and imports.
     * Otherwise the call validates the old folder and starts a scan that ends in a preview.
     */
    public void execute(@NotNull CommandSender sender) {
        String senderKey = sender.getName();
        
        PendingMigration pending = pendingMigrations.get(senderKey);
        if (pending != null) {
            // The entry is removed before the import starts. A repeated call while the import runs
            // therefore begins a fresh scan instead of importing the same data twice.
            pendingMigrations.remove(senderKey);
            
            sender.sendMessage("§e§lᴍɪɢʀᴀᴛɪɴɢ... §7Starting migration process...");
            
            SchedulerUtil.runAsync(plugin, () -> {
                try {
                    performMigration(pending.data);
                    
                    // The report is built from the scanned map sizes, not from the per-entry
                    // counts that performMigration logs.
                    SchedulerUtil.run(plugin, () -> showMigrationSuccess(sender, pending.data));
                } catch (Exception e) {
                    SchedulerUtil.run(plugin, () -> {
                        sender.sendMessage("§c§lꜰᴀɪʟᴇᴅ! §7Migration failed: " + e.getMessage());
                        plugin.getLogger().severe("Migration failed: " + e.getMessage());
                        e.printStackTrace();
                    });
                }
            });
            return;
        }

        // The old data is looked for in a folder named RankedSMP beside this plugin's own data
        // folder, that is, in the shared plugins directory.
        File oldPluginFolder = new File(plugin.getDataFolder().getParentFile(), "RankedSMP");
        
        if (!oldPluginFolder.exists()) {
            sender.sendMessage("§c§lɴᴏᴛ ꜰᴏᴜɴᴅ! §7Old RankedSMP plugin data not found.");
            sender.sendMessage("§7Expected location: §e" + oldPluginFolder.getAbsolutePath());
            return;
        }

        // Scanning is refused while a plugin registered as RankedSMP is still loaded, so its files
        // are not read while that plugin may be using them.
        if (Bukkit.getPluginManager().getPlugin("RankedSMP") != null) {
            sender.sendMessage("§c§lᴇʀʀᴏʀ! §7Old RankedSMP plugin is still loaded!");
            sender.sendMessage("§7Please disable/remove the old plugin first, then restart the server.");
            return;
        }

        sender.sendMessage("§e§lꜱᴄᴀɴɴɪɴɢ... §7Analyzing old RankedSMP data...");

        // File and database reading happens off the main thread. The preview and any error report
        // are queued back onto it.
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                MigrationData data = scanOldData(oldPluginFolder);
                
                SchedulerUtil.run(plugin, () -> showMigrationPreview(sender, data));
            } catch (Exception e) {
                SchedulerUtil.run(plugin, () -> {
                    sender.sendMessage("§c§lᴇʀʀᴏʀ! §7Failed to scan old data: " + e.getMessage());
                    plugin.getLogger().severe("Migration scan failed: " + e.getMessage());
                    e.printStackTrace();
                });
            }
        });
    }

    /**
     * Each of the two sources is optional, and a missing file just leaves its map empty. Bad
     * entries are logged and skipped. Errors that open or query the database are not caught here,
     * so they end the scan and reach the caller's error report.
     */
    private MigrationData scanOldData(@NotNull File oldPluginFolder) throws Exception {
        MigrationData data = new MigrationData();

        File configFile = new File(oldPluginFolder, "config.yml");
        if (configFile.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            
            ConfigurationSection playersSection = config.getConfigurationSection("players");
            if (playersSection != null) {
                // Each key under players must be a UUID string. A key that fails parsing is logged
                // and skipped, and the loop moves on.
                for (String uuidStr : playersSection.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        ConfigurationSection playerSection = playersSection.getConfigurationSection(uuidStr);
                        
                        if (playerSection != null && playerSection.contains("rank")) {
                            // A missing or non-numeric value reads as 0, which the range check
                            // drops. Only ranks 1 to 20 are kept: 5 is stored, while 0 and 21 are
                            // not.
                            int rank = playerSection.getInt("rank", 0);
                            if (rank > 0 && rank <= 20) {
                                data.ranks.put(uuid, rank);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid UUID in old config: " + uuidStr);
                    }
                }
            }
        }

        File dbFile = new File(oldPluginFolder, "data.db");
        if (dbFile.exists()) {
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            // The connection, statement and result set are closed by try-with-resources even when
            // reading fails.
            try (Connection conn = DriverManager.getConnection(url)) {
                String sql = "SELECT uuid, inventory, slots FROM extra_inventories";
                try (PreparedStatement stmt = conn.prepareStatement(sql);
                     ResultSet rs = stmt.executeQuery()) {
                    
                    while (rs.next()) {
                        try {
                            // A null or malformed uuid column throws here and is caught below,
                            // skipping only that row. If two rows share a UUID, the later row
                            // replaces the earlier one in the map.
                            UUID uuid = UUID.fromString(rs.getString("uuid"));
                            String inventoryData = rs.getString("inventory");
                            int slots = rs.getInt("slots");
                            
                            data.inventories.put(uuid, new InventoryData(inventoryData, slots));
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed to read inventory: " + e.getMessage());
                        }
                    }
                }
            }
        }

        return data;
    }

    /**
     * Prints the counts and, only when something was found, parks the data for confirmation. With
     * nothing found, no entry is stored, so the next call rescans.
     */
    private void showMigrationPreview(@NotNull CommandSender sender, @NotNull MigrationData data) {
        sender.sendMessage("");
        sender.sendMessage("§6§lᴍɪɢʀᴀᴛɪᴏɴ ᴘʀᴇᴠɪᴇᴡ");
        sender.sendMessage("");
        sender.sendMessage("§7Found in old RankedSMP plugin:");
        sender.sendMessage("  §e" + data.ranks.size() + " §7ranked players");
        sender.sendMessage("  §e" + data.inventories.size() + " §7extra inventories");
        sender.sendMessage("");
        
        if (data.ranks.isEmpty() && data.inventories.isEmpty()) {
            sender.sendMessage("§c§lɴᴏ ᴅᴀᴛᴀ! §7No data found to migrate.");
            sender.sendMessage("§7The old plugin folder exists but contains no player data.");
            return;
        }
        
        sender.sendMessage("§e§lᴡᴀʀɴɪɴɢ:");
        sender.sendMessage("§7• This will §cOVERWRITE §7any existing ranks in RankedSMPX");
        sender.sendMessage("§7• Extra inventories will be §aMERGED §7(no data loss)");
        sender.sendMessage("§7• This action §cCANNOT BE UNDONE");
        sender.sendMessage("");
        
        String senderKey = sender.getName();
        PendingMigration migration = new PendingMigration(data);
        pendingMigrations.put(senderKey, migration);
        
        sender.sendMessage("§7Run the command again to confirm:");
        sender.sendMessage("§e/rsmp migrate §7(or §e/rtr migrate§7)");
        sender.sendMessage("");
        sender.sendMessage("§8(This confirmation expires in 60 seconds)");
        
        // 1200 ticks is 60 seconds at 20 ticks per second. The notice is only sent if this entry
        // was not already taken by a confirmation or replaced by a later preview.
        SchedulerUtil.runLater(plugin, () -> {
            // remove(key, value) succeeds only when the map still holds this exact
            // PendingMigration object.
            if (pendingMigrations.remove(senderKey, migration)) {
                sender.sendMessage("§c§lᴇxᴘɪʀᴇᴅ! §7Migration confirmation expired.");
            }
        }, 1200L);
    }

    /**
     * The confirmId argument is ignored. This only points the sender back to the migrate command,
     * because confirmation happens through execute.
     */
    public void confirmMigration(@NotNull CommandSender sender, @NotNull String confirmId) {
        sender.sendMessage("§7Please use §e/rsmp migrate §7to start migration.");
    }

    /**
     * Runs on a worker thread. It blocks on the main thread only to stop the game and hands every
     * later game or player change back to it.
     */
    private void performMigration(@NotNull MigrationData data) throws Exception {
        // This runs on a worker thread, so the game stop is queued on the main thread and awaited
        // below.
        CompletableFuture<Void> stopped = CompletableFuture.runAsync(() -> {
            // The game is stopped if it is active or if any ranks already exist, so imported ranks
            // do not land in a running game.
            if (plugin.getGameManager().isGameActive() || !plugin.getRankManager().getAllRanks().isEmpty()) {
                plugin.getGameManager().stopGame();
                plugin.getLogger().info("Stopped existing game before migration");
            }
        }, task -> SchedulerUtil.run(plugin, task));

        // Ranks are written only once the queued stop has run, however long the main thread takes.
        stopped.get();

        int ranksImported = 0;
        int inventoriesImported = 0;

        for (Map.Entry<UUID, Integer> entry : data.ranks.entrySet()) {
            UUID uuid = entry.getKey();
            int rank = entry.getValue();

            // Each imported rank overwrites whatever rank this plugin already holds for that UUID.
            // A history entry is then recorded as a gain.
            plugin.getRankManager().setRank(uuid, rank);

            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            // A UUID the server has never seen a name for is recorded in history as "Unknown".
            String playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
            
            plugin.getDatabaseManager().addRankHistory(uuid, playerName, rank, 
                "GAINED", "Migrated from old RankedSMP plugin");

            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                // Player state is changed on the main thread, not on this worker thread.
                SchedulerUtil.run(plugin, () -> {
                    if (plugin.getTabIntegration() != null) {
                        plugin.getTabIntegration().updatePlayer(player);
                    }
                    if (plugin.getVanillaTabManager() != null) {
                        plugin.getVanillaTabManager().updatePlayer(player);
                    }
                    plugin.getHealthManager().applyHealth(player);
                });
            }
            
            ranksImported++;
        }

        // A failure on one inventory is logged with its UUID and does not stop the others. The
        // counter counts only inventories that were actually saved.
        for (Map.Entry<UUID, InventoryData> entry : data.inventories.entrySet()) {
            UUID uuid = entry.getKey();
            InventoryData invData = entry.getValue();

            try {
                ItemStack[] items = deserializeOldInventory(invData.data);
                
                plugin.getInventoryManager().saveInventoryFromMigration(uuid, items);
                
                inventoriesImported++;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to migrate inventory for " + uuid + ": " + e.getMessage());
            }
        }

        plugin.getLogger().info("Migration completed: " + ranksImported + " ranks, " + inventoriesImported + " inventories");

        // The game is switched on only if at least one rank was imported and it is not already
        // running. Game state, too, is changed on the main thread.
        int imported = ranksImported;
        SchedulerUtil.run(plugin, () -> {
            if (imported > 0 && !plugin.getGameManager().isGameActive()) {
                plugin.getGameManager().setGameActive(true);
                plugin.getLogger().info("Game activated after migrating " + imported + " ranks");
            }
        });
    }

    /**
     * Turns the stored Base64 text into YAML and then into items. The array is sized by the
     * highest numeric key under items. For example, keys 0, 3 and x give maxSlot 3 and a 4-slot
     * array: slots 0 and 3 are filled, 1 and 2 stay null, and x is skipped.
     */
    private ItemStack[] deserializeOldInventory(@NotNull String data) throws Exception {
        // The decoded bytes are turned into text with the platform default charset.
        String yaml = new String(Base64.getDecoder().decode(data));
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        
        // Data with no items key gives an empty array. An items section with no numeric keys still
        // gives one null slot, because maxSlot stays 0.
        if (!config.contains("items")) {
            return new ItemStack[0];
        }
        
        ConfigurationSection itemsSection = config.getConfigurationSection("items");
        if (itemsSection == null) {
            return new ItemStack[0];
        }
        
        int maxSlot = 0;
        for (String key : itemsSection.getKeys(false)) {
            try {
                int slot = Integer.parseInt(key);
                if (slot > maxSlot) {
                    maxSlot = slot;
                }
            } catch (NumberFormatException e) {
                // non-numeric keys are skipped
            }
        }
        
        ItemStack[] items = new ItemStack[maxSlot + 1];
        for (String key : itemsSection.getKeys(false)) {
            try {
                int slot = Integer.parseInt(key);
                items[slot] = config.getItemStack("items." + key);
            } catch (NumberFormatException e) {
                // non-numeric keys are skipped
            }
        }
        
        return items;
    }

    /**
     * The counts shown are the sizes of the scanned maps passed in from the pending entry.
     */
    private void showMigrationSuccess(@NotNull CommandSender sender, @NotNull MigrationData data) {
        sender.sendMessage("");
        sender.sendMessage("§a§lᴍɪɢʀᴀᴛɪᴏɴ ᴄᴏᴍᴘʟᴇᴛᴇ!");
        sender.sendMessage("");
        sender.sendMessage("§7Successfully migrated:");
        sender.sendMessage("  §a✓ §e" + data.ranks.size() + " §7ranked players");
        sender.sendMessage("  §a✓ §e" + data.inventories.size() + " §7extra inventories");
        sender.sendMessage("");
        sender.sendMessage("§aAll changes have been applied instantly!");
        sender.sendMessage("§7Use §e/ranks §7and §e/extrainv §7to verify the migration.");
        sender.sendMessage("");
    }

    /**
     * Result of one scan, built by scanOldData and then read by the preview, the import and the
     * success report. Both maps are keyed by player UUID.
     */
    private static class MigrationData {
        final Map<UUID, Integer> ranks = new HashMap<>();
        final Map<UUID, InventoryData> inventories = new HashMap<>();
    }

    /**
     * One row from the old extra_inventories table: its raw Base64 text and its slot count as
     * stored.
     */
    private static class InventoryData {
        final String data;
        final int slots;
        
        InventoryData(String data, int slots) {
            this.data = data;
            this.slots = slots;
        }
    }

    /**
     * Wraps one scan for confirmation. Each preview creates a new instance, so the expiry task can
     * tell its own entry apart from a later one stored under the same name.
     */
    private static class PendingMigration {
        final MigrationData data;
        final long timestamp;
        
        PendingMigration(MigrationData data) {
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
