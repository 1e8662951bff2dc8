/*
 * Implements the admin-only /rankimport slash command, which loads a JSON attachment shaped like
 * the files RankExportDiscordCommand writes. After the permission and extension checks, the reply
 * is deferred and an async task downloads and parses the file. It writes the ranks array and the
 * optional history array in one transaction, using batched statements whose SQL depends on whether
 * the database is MySQL or SQLite. After the commit, loadRanks is called on the rank manager and a
 * summary embed goes out through the interaction hook. Any exception is logged and reported
 * instead.
 */
package dev.solsavia.rankedsmpx.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.awt.Color;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;

public class RankImportDiscordCommand extends ListenerAdapter {

    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;

    public RankImportDiscordCommand(RankedSMPXPlugin plugin, DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }

    public static CommandData getCommandData() {
        return Commands.slash("rankimport", "Import rank data from a JSON file")
                .addOption(OptionType.ATTACHMENT, "file", "The rank export JSON file to import", true);
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!event.getName().equals("rankimport")) return;

        // Non-administrators are refused ephemerally before the attachment is looked at.
        if (!event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
            event.reply("❌ You need Administrator permission to use this command!").setEphemeral(true).queue();
            return;
        }

        // The option is required in the command data, so getOption does not return null here.
        Message.Attachment attachment = event.getOption("file").getAsAttachment();

        // Only the file extension is checked at this point; malformed content is caught later,
        // when parsing throws inside the task.
        if (!"json".equals(attachment.getFileExtension())) {
            event.reply("❌ Please provide a valid JSON file!").setEphemeral(true).queue();
            return;
        }

        // The deferred reply is public, and from here on every message goes through the hook.
        event.deferReply().queue();

        SchedulerUtil.runAsync(plugin, () -> {
            try {
                // The attachment is downloaded from its URL on the async thread and decoded as
                // UTF-8.
                URL url = new URL(attachment.getUrl());
                String content;
                try (InputStream is = url.openStream()) {
                    content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }

                JsonObject importData = JsonParser.parseString(content).getAsJsonObject();
                // The ranks array must be present: if it is missing, getAsJsonArray returns null
                // and the loop throws into the catch block. History, by contrast, may be absent.
                JsonArray ranks = importData.getAsJsonArray("ranks");
                JsonArray history = importData.has("history") ? importData.getAsJsonArray("history") : null;

                int importedRanks = 0;
                int importedHistory = 0;

                // MySQL and SQLite use different upsert syntax
                boolean mySql = plugin.getDatabaseManager().isMySql();
                // Both statements replace a row only when it collides with a unique or primary key
                // on ranks; rank rows that are not in the file are left untouched.
                String rankUpsertSql = mySql
                        ? "INSERT INTO ranks (uuid, player_name, rank, last_updated) VALUES (?, ?, ?, ?) " +
                          "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), rank=VALUES(rank), last_updated=VALUES(last_updated)"
                        : "INSERT OR REPLACE INTO ranks (uuid, player_name, rank, last_updated) VALUES (?, ?, ?, ?)";
                // On MySQL, history rows are plain inserts with no conflict handling; on SQLite, a
                // row that collides with a key replaces the old one.
                String historyInsertSql = mySql
                        ? "INSERT INTO rank_history (uuid, player_name, rank, action, reason, timestamp) VALUES (?, ?, ?, ?, ?, ?)"
                        : "INSERT OR REPLACE INTO rank_history (uuid, player_name, rank, action, reason, timestamp) VALUES (?, ?, ?, ?, ?, ?)";

                try (Connection conn = plugin.getDatabaseManager().getConnection()) {
                    // With autocommit off, both batches form one transaction committed at the end;
                    // if anything throws first, commit is never reached.
                    conn.setAutoCommit(false);

                    try (PreparedStatement stmt = conn.prepareStatement(rankUpsertSql)) {
                        for (int i = 0; i < ranks.size(); i++) {
                            JsonObject rankData = ranks.get(i).getAsJsonObject();
                            // Each field is read with get(...).getAs..., so a missing key throws
                            // and aborts the whole import before the commit.
                            stmt.setString(1, rankData.get("uuid").getAsString());
                            stmt.setString(2, rankData.get("player_name").getAsString());
                            stmt.setInt(3, rankData.get("rank").getAsInt());
                            stmt.setLong(4, rankData.get("last_updated").getAsLong());
                            stmt.addBatch();
                            // This counts rows added to the batch, not the row counts that
                            // executeBatch reports.
                            importedRanks++;
                        }
                        stmt.executeBatch();
                    }

                    // This step is skipped when history is absent or empty, so a file with only
                    // ranks reports 0 history entries.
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

                    // The commit runs only after both batches have executed without an exception.
                    conn.commit();
                }

                // loadRanks runs after the connection is closed, so it reads the committed rows.
                plugin.getRankManager().loadRanks();

                EmbedBuilder embed = new EmbedBuilder()
                    .setTitle("📥 Rank Import Complete")
                    .setColor(Color.GREEN)
                    .addField("Ranks Imported", String.valueOf(importedRanks), true)
                    .addField("History Entries", String.valueOf(importedHistory), true)
                    .addField("Source File", attachment.getFileName(), false)
                    .setDescription("⚠️ All existing rank data has been overwritten!")
                    .setFooter("Imported by " + event.getUser().getName())
                    .setTimestamp(new Date().toInstant());

                event.getHook().sendMessageEmbeds(embed.build()).queue();

            } catch (Exception e) {
                // Failures in the download, parsing, missing fields or SQL all end up here, and
                // are reported through the hook.
                plugin.getLogger().severe("Failed to import rank data via Discord: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Failed to import rank data: " + e.getMessage()).queue();
            }
        });
    }
}
