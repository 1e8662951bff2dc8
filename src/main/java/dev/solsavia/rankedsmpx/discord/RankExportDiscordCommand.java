/*
 * Implements the admin-only /rankexport slash command, which dumps rank data to a pretty-printed
 * JSON file in the plugin's data folder and uploads that file to the channel. After the permission
 * check, the reply is deferred and all database and file work runs on an async task, so the JDA
 * event thread does not wait on it. The JSON holds the export date, the plugin version, every row
 * of ranks ordered by rank descending, and at most the 1000 newest history rows. Any exception in
 * the task is logged and reported through the same interaction hook.
 */
package dev.solsavia.rankedsmpx.discord;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.utils.FileUpload;

public class RankExportDiscordCommand extends ListenerAdapter {

    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;

    public RankExportDiscordCommand(RankedSMPXPlugin plugin, DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }

    public static CommandData getCommandData() {
        return Commands.slash("rankexport", "Export all rank data to a JSON file");
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!event.getName().equals("rankexport")) return;

        // Only members with the Administrator permission get past this check; anyone else gets an
        // ephemeral refusal, and nothing is deferred.
        if (!event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
            event.reply("❌ You need Administrator permission to use this command!").setEphemeral(true).queue();
            return;
        }

        // The deferral has to happen before the async task, because the hook used inside it only
        // works on an acknowledged interaction; this reply is public.
        event.deferReply().queue();

        // The event object is captured here and used later, from the async thread, for the user
        // name and the hook.
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                JsonObject exportData = new JsonObject();

                // The date is formatted in the JVM's default time zone.
                exportData.addProperty("export_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                exportData.addProperty("plugin_version", plugin.getDescription().getVersion());

                JsonArray ranks = new JsonArray();
                // Each query opens its own connection; closing the statement also closes its
                // ResultSet.
                try (Connection conn = plugin.getDatabaseManager().getConnection();
                     PreparedStatement stmt = conn.prepareStatement("SELECT uuid, player_name, rank, last_updated FROM ranks ORDER BY rank DESC")) {
                    ResultSet rs = stmt.executeQuery();

                    while (rs.next()) {
                        JsonObject rankData = new JsonObject();
                        rankData.addProperty("uuid", rs.getString("uuid"));
                        rankData.addProperty("player_name", rs.getString("player_name"));
                        rankData.addProperty("rank", rs.getInt("rank"));
                        // last_updated and the history timestamp are copied as raw longs, so the
                        // JSON keeps whatever units the tables store.
                        rankData.addProperty("last_updated", rs.getLong("last_updated"));
                        ranks.add(rankData);
                    }
                }
                exportData.add("ranks", ranks);

                JsonArray history = new JsonArray();
                // History is capped at the 1000 newest rows by timestamp, while the ranks query
                // has no cap, so the file holds every rank but only recent history.
                try (Connection conn = plugin.getDatabaseManager().getConnection();
                     PreparedStatement stmt = conn.prepareStatement("SELECT uuid, player_name, rank, action, reason, timestamp FROM rank_history ORDER BY timestamp DESC LIMIT 1000")) {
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

                // The name carries a second-resolution stamp in the form
                // rank_export_<yyyyMMdd_HHmmss>.json.
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String filename = "rank_export_" + timestamp + ".json";
                File exportFile = new File(plugin.getDataFolder(), filename);

                // FileWriter uses the platform default charset and replaces any existing file with
                // the same name.
                try (FileWriter writer = new FileWriter(exportFile)) {
                    writer.write(gson.toJson(exportData));
                }

                EmbedBuilder embed = new EmbedBuilder()
                    .setTitle("📤 Rank Export Complete")
                    .setColor(Color.GREEN)
                    .addField("Players", String.valueOf(ranks.size()), true)
                    .addField("History Entries", String.valueOf(history.size()), true)
                    .addField("Filename", filename, false)
                    .setFooter("Exported by " + event.getUser().getName())
                    .setTimestamp(new Date().toInstant());

                // The file is attached only after the try block above has fully written and closed
                // it.
                event.getHook().sendMessageEmbeds(embed.build())
                    .addFiles(FileUpload.fromData(exportFile))
                    .queue();

            } catch (Exception e) {
                // The error message goes both to the server log and to the Discord reply through
                // the hook.
                plugin.getLogger().severe("Failed to export rank data via Discord: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Failed to export rank data: " + e.getMessage()).queue();
            }
        });
    }
}
