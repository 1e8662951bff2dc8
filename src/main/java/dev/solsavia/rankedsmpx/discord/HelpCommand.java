/*
 * Answers the /help slash command with an ephemeral embed that lists bot commands. Each
 * slash-command line is added only when its commands.* flag in the Discord config is true, and a
 * missing flag counts as true. The lines are grouped into general and admin fields that are left
 * out when empty. The prefix list and the information field are fixed text, and the footer joins
 * the configured footer name with the plugin version.
 */
package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.awt.Color;
import java.time.Instant;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Help Command - Shows all available commands.
 */
public class HelpCommand extends ListenerAdapter {
    
    /**
     * Supplies the Discord config that controls which lines appear, the footer name and the
     * version shown in the footer.
     */
    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;
    
    public HelpCommand(@NotNull RankedSMPXPlugin plugin, @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }
    
    /**
     * Gets the help slash command data for registration.
     *
     * @return Command data
     */
    public static CommandData getCommandData() {
        // Registered with no options, so the reply is the same for every caller apart from config
        // changes.
        return Commands.slash("help", "Show all available RankedSMPX commands");
    }
    
    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // Every slash event reaches this listener, so other command names are ignored here.
        if (!event.getName().equals("help")) return;
        
        // The reply is deferred and ephemeral, so only the caller sees the list and it is sent
        // later through the hook.
        event.deferReply(true).queue();
        
        FileConfiguration config = plugin.getDiscordConfig();
        
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("🎮 RankedSMPX Commands");
        embed.setDescription("Here are all available commands for RankedSMPX:");
        embed.setColor(Color.decode("#00FFFF"));
        
        // General Commands
        StringBuilder generalCommands = new StringBuilder();
        // These flags change only this listing. Setting, for example, commands.rank to false drops
        // the /rank line but leaves the other three general lines.
        if (config.getBoolean("commands.help", true)) {
            generalCommands.append("`/help` - Show this help message\n");
        }
        if (config.getBoolean("commands.rank", true)) {
            generalCommands.append("`/rank [player]` - Check your rank or another player's rank\n");
        }
        if (config.getBoolean("commands.link", true)) {
            generalCommands.append("`/link <code>` - Link your Minecraft account to Discord\n");
        }
        if (config.getBoolean("commands.unlink", true)) {
            generalCommands.append("`/unlink` - Unlink your Minecraft account from Discord\n");
        }
        
        // If all four general flags are false, the section is left out instead of being added with
        // an empty value.
        if (generalCommands.length() > 0) {
            embed.addField("📋 General Commands", generalCommands.toString(), false);
        }
        
        // Admin Commands
        StringBuilder adminCommands = new StringBuilder();
        if (config.getBoolean("commands.rankset", true)) {
            adminCommands.append("`/rankset <player> <rank>` - Set a player's rank (Admin)\n");
        }
        if (config.getBoolean("commands.rankrandom", true)) {
            adminCommands.append("`/rankrandom` - Randomly assign ranks to all players (Admin)\n");
        }
        if (config.getBoolean("commands.setchannel", true)) {
            adminCommands.append("`/setchannel <type> <channel>` - Set leaderboard/updates channel (Admin)\n");
        }
        if (config.getBoolean("commands.rankexport", true)) {
            adminCommands.append("`/rankexport` - Export all rank data to JSON (Admin)\n");
        }
        if (config.getBoolean("commands.rankimport", true)) {
            adminCommands.append("`/rankimport` - Import rank data from JSON (Admin)\n");
        }
        
        // Same rule for admin commands: the field appears only if at least one of the five flags
        // is true.
        if (adminCommands.length() > 0) {
            embed.addField("⚙️ Admin Commands", adminCommands.toString(), false);
        }
        
        // Prefix Commands
        StringBuilder prefixCommands = new StringBuilder();
        // Prefix commands are listed every time, whatever the commands.* flags say.
        prefixCommands.append("`?help` - Show this help message\n");
        prefixCommands.append("`?rank [player]` - Check rank\n");
        prefixCommands.append("`?link <code>` - Link account\n");
        prefixCommands.append("`?unlink` - Unlink account\n");
        
        embed.addField("💬 Prefix Commands", prefixCommands.toString(), false);
        
        // Add helpful info
        embed.addField("ℹ️ Information", 
            "• Use `/` for slash commands\n" +
            "• Use `?` for prefix commands\n" +
            "• Admin commands require proper permissions\n" +
            "• Link your account to access more features!", false);
        
        // With the default name and version 1.0, the footer reads "RankedSMPX v1.0".
        embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX") + " v" + plugin.getDescription().getVersion(), null);
        embed.setTimestamp(Instant.now());
        
        event.getHook().sendMessageEmbeds(embed.build()).queue();
    }
}
