/*
 * Handles the /unlink Discord slash command by removing the link between the caller's Discord
 * account and a Minecraft account. onSlashCommandInteraction first defers an ephemeral reply, then
 * checks the linking.allow-unlink setting and looks up the caller's Minecraft UUID through the
 * link manager. It then calls unlinkAccount and sends a success or failure embed through the
 * interaction hook. On success it also schedules a chat notice to that player if they are online.
 * getCommandData returns the slash-command definition whose name this listener filters on.
 */
package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.awt.Color;
import java.time.Instant;
import java.util.UUID;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /unlink Discord slash command
 */
public class UnlinkDiscordCommand extends ListenerAdapter {

    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;

    public UnlinkDiscordCommand(@NotNull RankedSMPXPlugin plugin, 
                                 @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }

    /**
     * The name "unlink" must match the string checked in onSlashCommandInteraction; if only one of
     * them changes, the listener ignores the command.
     */
    public static CommandData getCommandData() {
        return Commands.slash("unlink", "Unlink your Minecraft account from Discord");
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // JDA hands every slash interaction to each registered ListenerAdapter, so this filter
        // keeps the handler from answering other commands.
        if (!event.getName().equals("unlink")) return;

        // Deferring first acknowledges the interaction within Discord's short response window. The
        // true flag makes every later follow-up sent through event.getHook() visible only to the
        // invoking user.
        event.deferReply(true).queue(); // Ephemeral response

        // The default is true, so unlinking is allowed when the key is absent from the Discord
        // config.
        if (!plugin.getDiscordConfig().getBoolean("linking.allow-unlink", true)) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("❌ Unlinking Disabled");
            embed.setDescription("Unlinking is not allowed on this server.");
            embed.setColor(new Color(255, 0, 0));
            embed.setTimestamp(Instant.now());
            event.getHook().sendMessageEmbeds(embed.build()).queue();
            return;
        }

        String discordId = event.getUser().getId();
        DiscordLinkManager linkManager = discordManager.getLinkManager();

        // A null result means this Discord ID has no linked Minecraft account, which is the only
        // case handled as "Not Linked".
        UUID uuid = linkManager.getMinecraftUUID(discordId);

        if (uuid == null) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("❌ Not Linked");
            embed.setDescription("Your Discord account is not linked to any Minecraft account.");
            embed.setColor(new Color(255, 0, 0));
            embed.setTimestamp(Instant.now());
            event.getHook().sendMessageEmbeds(embed.build()).queue();
            return;
        }

        // The username is read before unlinkAccount runs, so the success message can still name
        // the account whose link is about to be removed.
        String username = linkManager.getUsername(uuid);

        // A false return sends the "Unlinking Failed" embed and skips the in-game notice.
        boolean success = linkManager.unlinkAccount(uuid);

        if (success) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("✅ Account Unlinked");
            embed.setDescription("Your Discord account has been unlinked from **" + username + "**");
            embed.setColor(new Color(0, 255, 0));
            embed.setTimestamp(Instant.now());
            embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
            event.getHook().sendMessageEmbeds(embed.build()).queue();

            // Notify player if online
            SchedulerUtil.run(plugin, () -> {
                // This runs inside the task given to SchedulerUtil.run rather than directly in the
                // JDA handler. Bukkit.getPlayer returns null for a player who is not online, so an
                // offline player gets no notice.
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    player.sendMessage(Component.text()
                            .append(Component.text("⚠ ", NamedTextColor.YELLOW))
                            .append(Component.text("Your Discord account has been unlinked.", NamedTextColor.GRAY))
                            .build());
                }
            });
        } else {
            // Reached when unlinkAccount returned false after a UUID was found, as opposed to the
            // not-linked case above.
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("❌ Unlinking Failed");
            embed.setDescription("Failed to unlink your account. Please try again later.");
            embed.setColor(new Color(255, 0, 0));
            embed.setTimestamp(Instant.now());
            event.getHook().sendMessageEmbeds(embed.build()).queue();
        }
    }
}
