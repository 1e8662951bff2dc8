/*
 * Exports the ranks table and the newest rank history rows to a pretty-printed JSON file in the
 * plugin data folder, and offers player senders a copy by Discord direct message. onCommand checks
 * permission, replies at once, and runs the queries and file write in a task given to
 * SchedulerUtil.runAsync; success or failure is reported back through SchedulerUtil.run.
 * uploadToDiscord runs from that success callback and chains JDA requests: look up the user by the
 * player's linked Discord ID, open a private channel, then send the file. Each step reports its
 * own failure to the player.
 */
package dev.solsavia.rankedsmpx.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.database.DatabaseManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.utils.FileUpload;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RankExportCommand implements CommandExecutor {

    private final RankedSMPXPlugin plugin;
    private final DatabaseManager databaseManager;
    private final MessageManager messageManager;

    public RankExportCommand(RankedSMPXPlugin plugin, DatabaseManager databaseManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Unlike the other commands, this fetches the no-permission text with getMessage and sends
        // the string itself.
        if (!sender.hasPermission("rankedsmp.export")) {
            sender.sendMessage(messageManager.getMessage("general.no-permission"));
            return true;
        }

        // Sent before the task is scheduled, so the sender gets feedback while the export runs.
        sender.sendMessage(Component.text("Exporting rank data...", NamedTextColor.YELLOW));

        // Everything inside this task runs after onCommand has returned, so all later replies come
        // from callbacks.
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                JsonObject exportData = new JsonObject();
                
                // Uses the server's local clock and time zone, and the plugin version from its
                // description.
                exportData.addProperty("export_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                exportData.addProperty("plugin_version", plugin.getDescription().getVersion());
                
                JsonArray ranks = new JsonArray();
                
                // Try-with-resources closes the statement and connection after each query, and
                // closing the statement closes its ResultSet. Rows come highest rank number first.
                try (Connection conn = databaseManager.getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                         "SELECT uuid, player_name, rank, last_updated FROM ranks ORDER BY rank DESC")) {
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        JsonObject rankData = new JsonObject();
                        rankData.addProperty("uuid", rs.getString("uuid"));
                        rankData.addProperty("player_name", rs.getString("player_name"));
                        // Per JDBC, a NULL rank or last_updated reads as 0 rather than failing.
                        rankData.addProperty("rank", rs.getInt("rank"));
                        rankData.addProperty("last_updated", rs.getLong("last_updated"));
                        ranks.add(rankData);
                    }
                }
                
                exportData.add("ranks", ranks);
                
                JsonArray history = new JsonArray();
                
                // Only the 1000 most recent history rows by timestamp are exported; older ones are
                // left out.
                try (Connection conn = databaseManager.getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                         "SELECT uuid, player_name, rank, action, reason, timestamp FROM rank_history " +
                         "ORDER BY timestamp DESC LIMIT 1000")) {
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        JsonObject historyData = new JsonObject();
                        historyData.addProperty("uuid", rs.getString("uuid"));
                        historyData.addProperty("player_name", rs.getString("player_name"));
                        historyData.addProperty("rank", rs.getInt("rank"));
                        historyData.addProperty("action", rs.getString("action"));
                        historyData.addProperty("reason", rs.getString("reason"));
                        historyData.addProperty("timestamp", rs.getLong("timestamp"));
                        history.add(historyData);
                    }
                }
                
                exportData.add("history", history);
                
                // The name is stamped to the second, and FileWriter truncates an existing file, so
                // two exports in the same second share one file.
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String filename = "rank_export_" + timestamp + ".json";
                File exportFile = new File(plugin.getDataFolder(), filename);
                
                // The whole JSON document is built in memory and written in one call; closing the
                // writer flushes it.
                try (FileWriter writer = new FileWriter(exportFile)) {
                    writer.write(gson.toJson(exportData));
                }
                
                // Reports the counts captured from the arrays just built, e.g. "Players: 25" and
                // "History entries: 1000" at the history cap.
                SchedulerUtil.run(plugin, () -> {
                    sender.sendMessage(Component.text("✓ Rank data exported successfully!", NamedTextColor.GREEN));
                    sender.sendMessage(Component.text("File: ", NamedTextColor.GRAY)
                        .append(Component.text(filename, NamedTextColor.WHITE)));
                    sender.sendMessage(Component.text("Players: ", NamedTextColor.GRAY)
                        .append(Component.text(ranks.size(), NamedTextColor.WHITE)));
                    sender.sendMessage(Component.text("History entries: ", NamedTextColor.GRAY)
                        .append(Component.text(history.size(), NamedTextColor.WHITE)));
                    
                    // Only a player has a UUID to link to Discord; console senders stop once the
                    // file is written.
                    if (sender instanceof Player) {
                        sender.sendMessage(Component.text("Uploading to Discord...", NamedTextColor.YELLOW));
                        uploadToDiscord((Player) sender, exportFile, filename);
                    }
                });
                
            } catch (Exception e) {
                // Any exception from the queries or the file write lands here; it is logged with a
                // stack trace and the sender gets the message text.
                plugin.getLogger().severe("Failed to export rank data: " + e.getMessage());
                e.printStackTrace();
                
                SchedulerUtil.run(plugin, () -> {
                    sender.sendMessage(Component.text("✗ Failed to export rank data: " + e.getMessage(), NamedTextColor.RED));
                });
            }
        });

        return true;
    }

    /**
     * Returns early with a message when Discord is disabled, when the bot is missing, or when the
     * player has no linked account.
     */
    private void uploadToDiscord(Player player, File file, String filename) {
        if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isEnabled()) {
            player.sendMessage(Component.text("Discord integration is not enabled", NamedTextColor.RED));
            return;
        }
        
        try {
            JDA bot = plugin.getDiscordManager().getBot();
            if (bot == null) {
                player.sendMessage(Component.text("Discord bot is not available", NamedTextColor.RED));
                return;
            }
            
            String discordId = null;
            if (plugin.getDiscordManager() != null) {
                // The link is looked up by the player's UUID; a null result means no Discord
                // account is linked.
                discordId = plugin.getDiscordManager().getLinkManager().getDiscordId(player.getUniqueId());
            }
            
            if (discordId == null) {
                player.sendMessage(Component.text("You need to link your Discord account to use this feature!", NamedTextColor.RED));
                player.sendMessage(Component.text("Use the Discord commands instead: /rankexport", NamedTextColor.GRAY));
                return;
            }
            
            // Each queue call takes success and failure callbacks, so a failure at any step ends
            // the chain and tells the player which step failed.
            bot.retrieveUserById(discordId).queue(user -> {
                user.openPrivateChannel().queue(privateChannel -> {
                    // The file is attached from disk via FileUpload.fromData, so it must still
                    // exist when the request runs.
                    privateChannel.sendMessage("📤 **Rank Export** from in-game")
                        .addFiles(FileUpload.fromData(file))
                        .queue(success -> {
                            player.sendMessage(Component.text("✓ Export file sent to your Discord DMs!", NamedTextColor.GREEN));
                        }, error -> {
                            player.sendMessage(Component.text("✗ Failed to send DM. Make sure your DMs are open!", NamedTextColor.RED));
                            player.sendMessage(Component.text("Use /rankexport in Discord instead.", NamedTextColor.GRAY));
                        });
                }, error -> {
                    player.sendMessage(Component.text("✗ Could not open DM channel with you!", NamedTextColor.RED));
                    player.sendMessage(Component.text("Use /rankexport in Discord instead.", NamedTextColor.GRAY));
                });
            }, error -> {
                player.sendMessage(Component.text("✗ Could not find your Discord account!", NamedTextColor.RED));
            });
        } catch (Exception e) {
            // Catches only errors thrown while setting up the requests; failures of queued
            // requests arrive in the callbacks above.
            player.sendMessage(Component.text("✗ Error uploading to Discord: " + e.getMessage(), NamedTextColor.RED));
            plugin.getLogger().severe("Error uploading export to Discord: " + e.getMessage());
        }
    }
}
