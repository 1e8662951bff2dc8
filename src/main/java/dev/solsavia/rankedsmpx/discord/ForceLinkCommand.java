/*
 * Handles the /forcelink slash command, which an administrator uses to bind a Discord user to a
 * Minecraft player by name. Each interaction is filtered by command name, answered with an
 * ephemeral deferred reply, and checked for the ADMINISTRATOR permission. The name lookup and
 * relinking then run in a SchedulerUtil.runAsync task. That task gets the link manager from
 * DiscordManager, clears any conflicting links on both sides, calls forceLink, and reports through
 * the interaction hook. getCommandData supplies the definition that is upserted to the guild, and
 * both options are required.
 */
package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.awt.Color;
import java.time.Instant;
import java.util.UUID;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /forcelink command - Admin force links Discord account to Minecraft account.
 */
public class ForceLinkCommand extends ListenerAdapter {
    
    private final RankedSMPXPlugin plugin;
    /**
     * Kept so the link manager is fetched from DiscordManager each time a command runs, not once
     * at construction.
     */
    private final DiscordManager discordManager;
    
    public ForceLinkCommand(@NotNull RankedSMPXPlugin plugin, @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }
    
    /**
     * Get the slash command data for registration.
     */
    public static CommandData getCommandData() {
        return Commands.slash("forcelink", "Force link a Discord user to a Minecraft account (Admin)")
                .addOption(OptionType.USER, "discord_user", "Discord user to link", true)
                .addOption(OptionType.STRING, "minecraft_username", "Minecraft username to link to", true);
    }
    
    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // Every command listener added to the same JDA instance receives every slash interaction,
        // so commands with other names are ignored here.
        if (!event.getName().equals("forcelink")) {
            return;
        }
        
        // Defer reply for async operations (ephemeral)
        event.deferReply(true).queue();
        
        // Check if user has administrator permission
        if (event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
            // The deferral has already been queued, so this refusal, like every other reply, goes
            // out as a follow-up through the hook and stays ephemeral. A null member means the
            // command was not run inside a guild.
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("❌ No Permission");
            embed.setDescription("You need Administrator permission to use this command.");
            embed.setColor(new Color(255, 0, 0));
            embed.setTimestamp(Instant.now());
            embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
            
            event.getHook().sendMessageEmbeds(embed.build()).queue();
            return;
        }
        
        // Get parameters
        User discordUser = event.getOption("discord_user").getAsUser();
        // Both options are declared required in getCommandData, so these lookups rely on Discord
        // supplying them. Trimming drops stray spaces before the name lookup.
        String minecraftUsername = event.getOption("minecraft_username").getAsString().trim();
        
        // Run async to avoid blocking
        SchedulerUtil.runAsync(plugin, () -> {
            // Look up the player by name
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(minecraftUsername);
            
            // Check if player has joined before
            if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
                // Bukkit returns an OfflinePlayer even for a name that has never joined, so only
                // hasPlayedBefore or isOnline shows that the account is real.
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("❌ Player Not Found");
                embed.setDescription("Minecraft player **" + minecraftUsername + "** has never joined the server.");
                embed.setColor(new Color(255, 0, 0));
                embed.setTimestamp(Instant.now());
                embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                
                event.getHook().sendMessageEmbeds(embed.build()).queue();
                return;
            }
            
            UUID minecraftUUID = offlinePlayer.getUniqueId();
            String discordId = discordUser.getId();
            
            // Check if either is already linked
            DiscordLinkManager linkManager = discordManager.getLinkManager();
            // Links are checked in both directions because the Discord user may be linked to
            // another player, and the player may be linked to another Discord user.
            UUID existingUUID = linkManager.getMinecraftUUID(discordId);
            String existingDiscordId = linkManager.getDiscordId(minecraftUUID);
            
            // Only the exact pair counts as already linked. If this Discord user already points at
            // this UUID, nothing is changed and an orange notice is returned.
            if (existingUUID != null && existingUUID.equals(minecraftUUID)) {
                // Already linked correctly
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("ℹ️ Already Linked");
                embed.setDescription(discordUser.getAsMention() + " is already linked to **" + offlinePlayer.getName() + "**");
                embed.setColor(new Color(255, 165, 0));
                embed.setTimestamp(Instant.now());
                embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                
                event.getHook().sendMessageEmbeds(embed.build()).queue();
                return;
            }
            
            // Unlink existing links if any
            if (existingUUID != null) {
                // Both stale links are removed before the new one is made. Example: Discord A is
                // linked to player X, and player Y is linked to Discord B; forcelinking A to Y
                // removes A–X here, removes B–Y below, and then creates A–Y.
                linkManager.unlinkDiscord(discordId);
            }
            if (existingDiscordId != null) {
                linkManager.unlinkMinecraft(minecraftUUID);
            }
            
            // Create new link
            boolean success = linkManager.forceLink(minecraftUUID, discordId, offlinePlayer.getName());
            
            // forceLink reports failure as false rather than throwing, so the admin is told to
            // check the server logs.
            if (success) {
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("✅ Accounts Force Linked");
                embed.setDescription("Successfully linked:\n" +
                        "**Discord:** " + discordUser.getAsMention() + " (`" + discordId + "`)\n" +
                        "**Minecraft:** " + offlinePlayer.getName() + " (`" + minecraftUUID + "`)");
                embed.setColor(new Color(0, 255, 0));
                // This footer names the admin who ran the command instead of the configured footer
                // name used on the other embeds.
                embed.setFooter("Linked by " + event.getUser().getAsTag(), event.getUser().getAvatarUrl());
                embed.setTimestamp(Instant.now());
                
                event.getHook().sendMessageEmbeds(embed.build()).queue();
                
                // Notify player if online
                SchedulerUtil.run(plugin, () -> {
                    // The in-game notice is handed to SchedulerUtil.run instead of running on the
                    // async task, and it is sent only if the player is online at that moment.
                    Player player = Bukkit.getPlayer(minecraftUUID);
                    if (player != null && player.isOnline()) {
                        player.sendMessage(Component.text()
                                .append(Component.text("✓ ", NamedTextColor.GREEN))
                                .append(Component.text("Your account has been linked to Discord by an admin.", NamedTextColor.YELLOW))
                                .build());
                    }
                });
                
                // Notify Discord user
                discordUser.openPrivateChannel().queue(channel -> {
                    // The DM is built only after the private channel opens, and it is sent after
                    // the admin has already received the success reply.
                    EmbedBuilder dmEmbed = new EmbedBuilder();
                    dmEmbed.setTitle("✅ Account Linked");
                    dmEmbed.setDescription("Your Discord account has been linked to **" + offlinePlayer.getName() + "** by a server administrator.");
                    dmEmbed.setColor(new Color(0, 255, 0));
                    dmEmbed.setTimestamp(Instant.now());
                    dmEmbed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                    
                    channel.sendMessageEmbeds(dmEmbed.build()).queue(
                        sent -> {},
                        error -> {} // Failures to deliver the DM are ignored
                    );
                });
            } else {
                // Reached only when forceLink returns false, after any old links have already been
                // removed.
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("❌ Link Failed");
                embed.setDescription("Failed to link accounts. Please check the server logs.");
                embed.setColor(new Color(255, 0, 0));
                embed.setTimestamp(Instant.now());
                embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            }
        });
    }
}
