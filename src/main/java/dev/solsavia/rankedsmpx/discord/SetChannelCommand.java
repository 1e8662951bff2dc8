/*
 * Handles the setchannel slash command, which stores the channel it is run in as the leaderboard
 * or updates channel in the Discord config. getCommandData builds the command definition;
 * onSlashCommandInteraction filters by command name, checks that the caller holds Administrator,
 * then dispatches on the type option to one of two handlers. Each handler refuses with a private
 * reply when its feature is disabled. Otherwise it writes the channel ID, saves the config and
 * replies in the channel. The leaderboard handler also starts the leaderboard updater.
 */
package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;

import org.jetbrains.annotations.NotNull;

public class SetChannelCommand extends ListenerAdapter {
    
    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;
    
    public SetChannelCommand(@NotNull RankedSMPXPlugin plugin, @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }
    
    /**
     * The type option is required and offers only the values leaderboard and updates, which are
     * exactly the two strings onSlashCommandInteraction compares against, so a new choice here
     * needs a matching branch there.
     */
    public static CommandData getCommandData() {
        return Commands.slash("setchannel", "Set a channel for RankedSMP features")
                .addOptions(
                    new OptionData(OptionType.STRING, "type", "Channel type to set", true)
                        .addChoice("Leaderboard", "leaderboard")
                        .addChoice("Updates", "updates")
                )
                .setDefaultPermissions(DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
    }
    
    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // A listener receives every slash command the bot gets, so commands with other names are
        // ignored here.
        if (!event.getName().equals("setchannel")) return;
        
        // Check if user has administrator permission
        if (!event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
            // The reply is ephemeral, so only the caller sees the refusal.
            event.reply("❌ You need Administrator permission to use this command!")
                .setEphemeral(true)
                .queue();
            return;
        }
        
        // The option is marked required in getCommandData, so Discord includes it with every use
        // of this command.
        String type = event.getOption("type").getAsString();
        
        if (type.equals("leaderboard")) {
            handleLeaderboardChannel(event);
        } else if (type.equals("updates")) {
            handleUpdatesChannel(event);
        }
    }
    
    private void handleUpdatesChannel(@NotNull SlashCommandInteractionEvent event) {
        // Check if updates is enabled
        if (!plugin.getDiscordConfig().getBoolean("updates.enabled", false)) {
            // Nothing is written to the config when the feature is off, so enabling it later still
            // needs this command to be run again.
            event.reply("❌ Updates channel feature is disabled!\n" +
                "Enable it in `discord.yml`:\n" +
                "```yaml\n" +
                "updates:\n" +
                "  enabled: true\n" +
                "```")
                .setEphemeral(true)
                .queue();
            return;
        }
        
        // Get channel ID
        String channelId = event.getChannel().getId();
        
        // Save to config
        plugin.getDiscordConfig().set("updates.channel-id", channelId);
        plugin.saveDiscordConfig();
        
        // The <#id> form renders in Discord as a link to the channel.
        event.reply("✅ Updates channel set to <#" + channelId + ">!\n" +
            "Game events and rank changes will be posted here.\n" +
            "Configure what to announce in `discord.yml` under `updates`.")
            .queue();
        
        plugin.getLogger().info("Updates channel set to: " + channelId);
    }
    
    private void handleLeaderboardChannel(@NotNull SlashCommandInteractionEvent event) {
        // Check if leaderboard is enabled
        if (!plugin.getDiscordConfig().getBoolean("leaderboard.enabled", false)) {
            event.reply("❌ Leaderboard feature is disabled!\n" +
                "Enable it in `discord.yml`:\n" +
                "```yaml\n" +
                "leaderboard:\n" +
                "  enabled: true\n" +
                "```")
                .setEphemeral(true)
                .queue();
            return;
        }
        
        // Get channel ID
        String channelId = event.getChannel().getId();
        
        // Save to config
        plugin.getDiscordConfig().set("leaderboard.channel-id", channelId);
        plugin.getDiscordConfig().set("leaderboard.message-id", ""); // Reset message ID for new channel
        plugin.saveDiscordConfig();
        
        // This falls back to 300 when the key is absent, and the value is used only in the reply
        // text.
        int updateInterval = plugin.getDiscordConfig().getInt("leaderboard.update-interval", 300);
        
        event.reply("✅ Leaderboard channel set to <#" + channelId + ">!\n" +
            "The leaderboard will be posted here and updated automatically every " + updateInterval + " seconds.")
            .queue();
        
        // Start leaderboard updater
        if (discordManager.getLeaderboardManager() != null) {
            // This runs after the new channel ID and the cleared message ID are set, so the
            // updater starts with the new values already in place.
            discordManager.getLeaderboardManager().startUpdating();
        }
        
        plugin.getLogger().info("Leaderboard channel set to: " + channelId);
    }
}
