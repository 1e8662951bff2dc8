/*
 * Handles the /forceunlink Discord slash command, which lets a guild administrator remove an
 * account link found either by a Discord user or by a Minecraft name. getCommandData supplies the
 * registration definition. onSlashCommandInteraction filters events by name, acknowledges
 * ephemerally, checks the Administrator permission, and then follows exactly one of two paths. The
 * Discord-user path queries and unlinks through DiscordLinkManager on the event's own thread,
 * while the Minecraft-name path does its lookup and unlinking inside SchedulerUtil.runAsync. Both
 * paths answer the admin through the interaction hook and notify the affected player in game if
 * online; only the Discord-user path also sends the user a direct message.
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
 * Force Unlink Command - Admin command for Discord.
 * Allows admins to force unlink accounts by Discord user or Minecraft username.
 */
public class ForceUnlinkCommand extends ListenerAdapter {
    
    /**
     * Used for the Discord config, whose embed-footer-name value labels most replies, and as the
     * owner passed to SchedulerUtil.
     */
    private final RankedSMPXPlugin plugin;
    /**
     * Source of the DiscordLinkManager that holds the Discord ID to Minecraft UUID links this
     * command removes.
     */
    private final DiscordManager discordManager;
    
    public ForceUnlinkCommand(@NotNull RankedSMPXPlugin plugin, @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }
    
    /**
     * Gets the forceunlink slash command data for registration.
     *
     * @return Command data
     */
    public static CommandData getCommandData() {
        // Both options are registered as not required, so Discord accepts the command with
        // neither; the handler rejects that case itself.
        return Commands.slash("forceunlink", "Force unlink a Discord or Minecraft account (Admin)")
            .addOption(OptionType.USER, "discord_user", "Discord user to unlink", false)
            .addOption(OptionType.STRING, "minecraft_username", "Minecraft username to unlink", false);
    }
    
    /**
     * Called for every slash command the bot receives, so the name check below is what ties this
     * listener to /forceunlink alone.
     */
    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        if (!event.getName().equals("forceunlink")) return;
        
        // Discord requires a reply within three seconds, so the interaction is acknowledged first
        // and every later answer goes through the hook; the true flag makes all of them visible
        // only to the invoking admin.
        event.deferReply(true).queue();
        
        // Check if user has admin permission
        if (event.getMember() == null || !event.getMember().hasPermission(Permission.ADMINISTRATOR)) {
            // Reached when the command runs outside a guild, where getMember is null, or when the
            // member lacks Administrator.
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("❌ No Permission");
            embed.setDescription("You need Administrator permission to use this command.");
            embed.setColor(new Color(255, 0, 0));
            embed.setTimestamp(Instant.now());
            embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
            event.getHook().sendMessageEmbeds(embed.build()).queue();
            return;
        }
        
        // Get options
        User discordUser = event.getOption("discord_user") != null ? 
            event.getOption("discord_user").getAsUser() : null;
        // The name is trimmed, so "  Steve " looks up "Steve"; an all-blank value becomes an empty
        // string rather than null and still passes the check below.
        String minecraftUsername = event.getOption("minecraft_username") != null ? 
            event.getOption("minecraft_username").getAsString().trim() : null;
        
        // Validate input
        if (discordUser == null && minecraftUsername == null) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("❌ Invalid Usage");
            embed.setDescription("You must specify either a Discord user or a Minecraft username to unlink.\n\n" +
                "**Usage:**\n" +
                "`/forceunlink discord_user:@user` - Unlink by Discord user\n" +
                "`/forceunlink minecraft_username:player` - Unlink by Minecraft username");
            embed.setColor(new Color(255, 0, 0));
            embed.setTimestamp(Instant.now());
            embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
            event.getHook().sendMessageEmbeds(embed.build()).queue();
            return;
        }
        
        // Fetched once here so both branches, including the async lambda, use the same manager
        // instance.
        DiscordLinkManager linkManager = discordManager.getLinkManager();
        
        // Unlink by Discord user
        if (discordUser != null) {
            // Because this is an if/else-if, a supplied Discord user wins and any Minecraft name
            // given with it is ignored.
            String discordId = discordUser.getId();
            // A null result means this Discord ID has no link, which is answered as Not Linked
            // rather than as a failure.
            UUID linkedUUID = linkManager.getMinecraftUUID(discordId);
            
            if (linkedUUID == null) {
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("ℹ️ Not Linked");
                embed.setDescription(discordUser.getAsMention() + " is not linked to any Minecraft account.");
                embed.setColor(new Color(255, 165, 0));
                embed.setTimestamp(Instant.now());
                embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                event.getHook().sendMessageEmbeds(embed.build()).queue();
                return;
            }
            
            // The name is read while the link still exists so the success embed and the DM can
            // show which account was detached.
            String linkedUsername = linkManager.getUsername(linkedUUID);
            // A false result leads to the generic failure embed below and skips both player
            // notifications.
            boolean success = linkManager.unlinkDiscord(discordId);
            
            if (success) {
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("✅ Account Unlinked");
                embed.setDescription("Successfully unlinked:\n" +
                    "**Discord:** " + discordUser.getAsMention() + "\n" +
                    "**Minecraft:** " + linkedUsername);
                embed.setColor(new Color(0, 255, 0));
                // Success embeds replace the configured footer with the invoking admin's tag and
                // avatar.
                embed.setFooter("Unlinked by " + event.getUser().getAsTag(), event.getUser().getAvatarUrl());
                embed.setTimestamp(Instant.now());
                event.getHook().sendMessageEmbeds(embed.build()).queue();
                
                // Notify player if online
                SchedulerUtil.run(plugin, () -> {
                    // Player lookup and messaging are wrapped in SchedulerUtil.run instead of
                    // running on the Discord event thread; a player who is offline gets no notice.
                    Player player = Bukkit.getPlayer(linkedUUID);
                    if (player != null && player.isOnline()) {
                        player.sendMessage(Component.text()
                            .append(Component.text("⚠ ", NamedTextColor.YELLOW))
                            .append(Component.text("Your Discord link has been removed by an admin.", NamedTextColor.RED))
                            .build());
                    }
                });
                
                // Try to DM the user
                discordUser.openPrivateChannel().queue(channel -> {
                    // Runs only once the private channel opens. The admin reply was already
                    // queued, so any outcome here does not affect it.
                    EmbedBuilder dmEmbed = new EmbedBuilder();
                    dmEmbed.setTitle("⚠️ Account Unlinked");
                    dmEmbed.setDescription("Your Discord account has been unlinked from **" + linkedUsername + "** by a server administrator.");
                    dmEmbed.setColor(new Color(255, 165, 0));
                    dmEmbed.setTimestamp(Instant.now());
                    dmEmbed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                    // Both callbacks are empty, so a refused DM, for example from a user who
                    // blocks messages from server members, fails quietly.
                    channel.sendMessageEmbeds(dmEmbed.build()).queue(sent -> {}, error -> {});
                });
            } else {
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("❌ Unlink Failed");
                embed.setDescription("Failed to unlink account. Please check the server logs.");
                embed.setColor(new Color(255, 0, 0));
                embed.setTimestamp(Instant.now());
                embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            }
        }
        
        // Unlink by Minecraft username
        else if (minecraftUsername != null) {
            // Bukkit.getOfflinePlayer by name can block while resolving the name, so the whole
            // Minecraft-name branch, including its replies, runs inside this task.
            SchedulerUtil.runAsync(plugin, () -> {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(minecraftUsername);
                // An unknown name still yields an OfflinePlayer object, so a player counts as real
                // only if they have joined before or are online now.
                if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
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
                // A null Discord ID means this UUID has no link, which is treated the same way as
                // the not-linked case in the Discord branch.
                String linkedDiscordId = linkManager.getDiscordId(minecraftUUID);
                
                if (linkedDiscordId == null) {
                    EmbedBuilder embed = new EmbedBuilder();
                    embed.setTitle("ℹ️ Not Linked");
                    embed.setDescription("**" + offlinePlayer.getName() + "** is not linked to any Discord account.");
                    embed.setColor(new Color(255, 165, 0));
                    embed.setTimestamp(Instant.now());
                    embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                    event.getHook().sendMessageEmbeds(embed.build()).queue();
                    return;
                }
                
                // Unlinks by UUID rather than by name, so a player who has renamed is still
                // matched through the UUID resolved above.
                boolean success = linkManager.unlinkMinecraft(minecraftUUID);
                
                if (success) {
                    // No Discord User object is resolved on this path, so the embed shows the raw
                    // linked ID and no DM is sent.
                    EmbedBuilder embed = new EmbedBuilder();
                    embed.setTitle("✅ Account Unlinked");
                    embed.setDescription("Successfully unlinked:\n" +
                        "**Minecraft:** " + offlinePlayer.getName() + "\n" +
                        "**Discord ID:** " + linkedDiscordId);
                    embed.setColor(new Color(0, 255, 0));
                    embed.setFooter("Unlinked by " + event.getUser().getAsTag(), event.getUser().getAvatarUrl());
                    embed.setTimestamp(Instant.now());
                    event.getHook().sendMessageEmbeds(embed.build()).queue();
                    
                    // Notify player if online
                    SchedulerUtil.run(plugin, () -> {
                        // Same in-game notice as the Discord branch, sent through
                        // SchedulerUtil.run from within the async task.
                        Player player = Bukkit.getPlayer(minecraftUUID);
                        if (player != null && player.isOnline()) {
                            player.sendMessage(Component.text()
                                .append(Component.text("⚠ ", NamedTextColor.YELLOW))
                                .append(Component.text("Your Discord link has been removed by an admin.", NamedTextColor.RED))
                                .build());
                        }
                    });
                } else {
                    // Shown when unlinkMinecraft returns false after a link was found.
                    EmbedBuilder embed = new EmbedBuilder();
                    embed.setTitle("❌ Unlink Failed");
                    embed.setDescription("Failed to unlink account. Please check the server logs.");
                    embed.setColor(new Color(255, 0, 0));
                    embed.setTimestamp(Instant.now());
                    embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                    event.getHook().sendMessageEmbeds(embed.build()).queue();
                }
            });
        }
    }
}
