/*
 * Imports rank data from a JSON export in the plugin's data folder into the database, replacing
 * rows that share a key. Permission, argument and file checks run in onCommand itself; reading,
 * parsing and all database writes run in a task handed to SchedulerUtil.runAsync, and every reply
 * after that goes back through SchedulerUtil.run. Ranks and the optional history go into one
 * transaction that is committed only after both batches. After the commit, RankManager reloads its
 * ranks, and the game is switched on if at least one rank was imported.
 */
package dev.solsavia.rankedsmpx.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.database.DatabaseManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class RankImportCommand implements CommandExecutor {

    private final RankedSMPXPlugin plugin;
    private final DatabaseManager databaseManager;
    private final RankManager rankManager;
    private final MessageManager messageManager;

    public RankImportCommand(RankedSMPXPlugin plugin, DatabaseManager databaseManager, 
                            RankManager rankManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after each rejection stops Bukkit from also printing the command's usage
        // text.
        if (!sender.hasPermission("rankedsmp.import")) {
            sender.sendMessage(messageManager.getMessage("general.no-permission"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(Component.text("Usage: /rankimport <filename>", NamedTextColor.RED));
            sender.sendMessage(Component.text("Example: /rankimport rank_export_20240315_120000.json", NamedTextColor.GRAY));
            return true;
        }

        // The extension check is case-sensitive, so "backup" becomes "backup.json" but
        // "backup.JSON" becomes "backup.JSON.json".
        String filename = args[0];
        if (!filename.endsWith(".json")) {
            filename += ".json";
        }

        // The name is resolved against the plugin's data folder, which is also the folder named in
        // the not-found hint.
        File importFile = new File(plugin.getDataFolder(), filename);
        if (!importFile.exists()) {
            sender.sendMessage(Component.text("✗ File not found: " + filename, NamedTextColor.RED));
            sender.sendMessage(Component.text("Place the export file in: " + plugin.getDataFolder().getAbsolutePath(), NamedTextColor.GRAY));
            return true;
        }

        sender.sendMessage(Component.text("Importing rank data from " + filename + "...", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("WARNING: This will overwrite existing rank data!", NamedTextColor.RED, TextDecoration.BOLD));

        SchedulerUtil.runAsync(plugin, () -> {
            try {
                // The whole file is read into memory at once, and the bytes are decoded with the
                // platform's default charset.
                String content = new String(Files.readAllBytes(importFile.toPath()));
                JsonObject importData = JsonParser.parseString(content).getAsJsonObject();

                // The "ranks" array is required: if it is absent, getAsJsonArray returns null, the
                // first ranks.size() call throws, and the catch block reports the failure. The
                // "history" array is optional.
                JsonArray ranks = importData.getAsJsonArray("ranks");
                JsonArray history = importData.has("history") ? importData.getAsJsonArray("history") : null;

                int importedRanks = 0;
                int importedHistory = 0;

                String rankUpsertSql;
                String historyInsertSql;

                // The dialect decides the upsert form: MySQL updates the existing row on a
                // duplicate key, while the other path relies on INSERT OR REPLACE to delete the
                // conflicting row and insert a new one.
                if (databaseManager.isMySql()) {
                    rankUpsertSql = "INSERT INTO ranks (uuid, player_name, rank, last_updated) VALUES (?, ?, ?, ?) " +
                                   "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), rank=VALUES(rank), last_updated=VALUES(last_updated)";
                    historyInsertSql = "INSERT INTO rank_history (uuid, player_name, rank, action, reason, timestamp) VALUES (?, ?, ?, ?, ?, ?)";
                } else {
                    rankUpsertSql = "INSERT OR REPLACE INTO ranks (uuid, player_name, rank, last_updated) VALUES (?, ?, ?, ?)";
                    historyInsertSql = "INSERT OR REPLACE INTO rank_history (uuid, player_name, rank, action, reason, timestamp) VALUES (?, ?, ?, ?, ?, ?)";
                }

                try (Connection conn = databaseManager.getConnection()) {
                    // With auto-commit off, nothing from either batch is committed unless the code
                    // reaches conn.commit(). An exception before that point skips the commit, and
                    // try-with-resources still closes the connection.
                    conn.setAutoCommit(false);

                    try (PreparedStatement stmt = conn.prepareStatement(rankUpsertSql)) {
                        // Every entry must carry uuid, player_name, rank and last_updated. A
                        // missing field makes get() return null and throw, which aborts the
                        // import. The counter counts entries queued, not rows the database
                        // changed.
                        for (int i = 0; i < ranks.size(); i++) {
                            JsonObject rankData = ranks.get(i).getAsJsonObject();

                            stmt.setString(1, rankData.get("uuid").getAsString());
                            stmt.setString(2, rankData.get("player_name").getAsString());
                            stmt.setInt(3, rankData.get("rank").getAsInt());
                            stmt.setLong(4, rankData.get("last_updated").getAsLong());
                            stmt.addBatch();
                            importedRanks++;
                        }
                        // Each table is sent as one batch, so a file with 500 ranks takes one
                        // round of executeBatch rather than 500 single updates.
                        stmt.executeBatch();
                    }

                    // If history is absent or empty, this block is skipped and importedHistory
                    // stays 0.
                    if (history != null && history.size() > 0) {
                        try (PreparedStatement stmt = conn.prepareStatement(historyInsertSql)) {
                            for (int i = 0; i < history.size(); i++) {
                                JsonObject historyData = history.get(i).getAsJsonObject();

                                stmt.setString(1, historyData.get("uuid").getAsString());
                                stmt.setString(2, historyData.get("player_name").getAsString());
                                stmt.setInt(3, historyData.get("rank").getAsInt());
                                stmt.setString(4, historyData.get("action").getAsString());
                                stmt.setString(5, historyData.get("reason").getAsString());
                                stmt.setLong(6, historyData.get("timestamp").getAsLong());
                                stmt.addBatch();
                                importedHistory++;
                            }
                            stmt.executeBatch();
                        }
                    }

                    conn.commit();
                }

                // The reload comes after the commit and after the connection is closed, so
                // RankManager sees the imported rows.
                rankManager.loadRanks();
                
                // These copies are needed because the lambda below can only capture effectively
                // final locals, and the counters were changed inside the loops.
                final int finalImportedRanks = importedRanks;
                final int finalImportedHistory = importedHistory;
                
                SchedulerUtil.run(plugin, () -> {
                    sender.sendMessage(Component.text("✓ Rank data imported successfully!", NamedTextColor.GREEN));
                    sender.sendMessage(Component.text("Ranks imported: ", NamedTextColor.GRAY)
                        .append(Component.text(finalImportedRanks, NamedTextColor.WHITE)));
                    sender.sendMessage(Component.text("History entries: ", NamedTextColor.GRAY)
                        .append(Component.text(finalImportedHistory, NamedTextColor.WHITE)));
                    sender.sendMessage(Component.text("Ranks have been reloaded from database", NamedTextColor.YELLOW));
                    
                    // Activation depends on at least one rank entry having been read, not on the
                    // number of rows the database reports as changed.
                    if (finalImportedRanks > 0 && !plugin.getGameManager().isGameActive()) {
                        plugin.getGameManager().setGameActive(true);
                        sender.sendMessage(Component.text("Game activated after importing " + finalImportedRanks + " ranks", NamedTextColor.GREEN));
                    }
                });

            } catch (Exception e) {
                // The exception message goes to the server log and also to the sender, so an admin
                // who runs the command in game sees the cause.
                plugin.getLogger().severe("Failed to import rank data: " + e.getMessage());
                e.printStackTrace();
                SchedulerUtil.run(plugin, () -> {
                    sender.sendMessage(Component.text("✗ Failed to import rank data: " + e.getMessage(), NamedTextColor.RED));
                });
            }
        });

        return true;
    }
}
