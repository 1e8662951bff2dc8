/*
 * Handles the Discord /link slash command, which ties a Discord user to a Minecraft account by
 * checking a code the player got in game. The handler defers an ephemeral reply and asks the link
 * manager to verify the code against the caller's Discord ID. On success it reads back the linked
 * UUID and stored username to build a green confirmation embed, and schedules an in-game chat
 * message on the server thread. On failure it answers with a red embed that explains how to get a
 * code. Both replies go through the deferred interaction hook.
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
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Every slash interaction the listener receives reaches this class, and it filters by command
 * name, so it can share one JDA instance with the other command listeners.
 */
public class LinkDiscordCommand extends ListenerAdapter {

    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;

    public LinkDiscordCommand(@NotNull RankedSMPXPlugin plugin,
                             @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }

    /**
     * The single string option is marked required, so Discord will not send the interaction
     * without it; the handler relies on this when it reads the option without a null check.
     */
    public static CommandData getCommandData() {
        return Commands.slash("link", "Link your Minecraft account to Discord")
                .addOption(OptionType.STRING, "code", "The 6-digit code from /linkdiscord in-game", true);
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // Any interaction not named link is ignored here and left for the other listeners.
        if (!event.getName().equals("link")) return;

        // Deferring first acknowledges the interaction before the code is checked; the true flag
        // makes the deferred reply, and so both follow-up embeds, visible only to the caller.
        event.deferReply(true).queue();

        // The input is trimmed, so a pasted code with a stray leading or trailing space still
        // matches.
        String code = event.getOption("code").getAsString().trim();
        String discordId = event.getUser().getId();

        DiscordLinkManager linkManager = discordManager.getLinkManager();
        // The check gets both the caller's Discord ID and the code; what counts as valid or
        // expired is decided inside the link manager.
        boolean success = linkManager.verifyCode(discordId, code);

        if (success) {
            // After a successful check the link is read back from the manager by Discord ID, and
            // the display name comes from the same manager by UUID.
            UUID uuid = linkManager.getMinecraftUUID(discordId);
            String username = linkManager.getUsername(uuid);

            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("✅ Account Linked Successfully!");
            embed.setDescription("Your Discord account has been linked to **" + username + "**");
            embed.setColor(new Color(0, 255, 0));

            embed.addField("Benefits", """
                    • Receive rank change notifications
                    • Appear on the leaderboard with your Discord tag
                    • Access Discord-exclusive features""", false);

            embed.setTimestamp(Instant.now());
            embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);

            // The embed has to go out through the hook because deferReply already acknowledged the
            // interaction.
            event.getHook().sendMessageEmbeds(embed.build()).queue();

            // Notify the player in-game on the server thread
            SchedulerUtil.run(plugin, () -> {
                // The player may have gone offline by the time the task runs; getPlayer then
                // returns null and nothing is sent.
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    player.sendMessage(Component.text()
                            .append(Component.text("✓ ", NamedTextColor.GREEN))
                            .append(Component.text("Successfully linked your Discord account!", NamedTextColor.YELLOW))
                            .build());
                }
            });

        } else {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("❌ Linking Failed");
            embed.setDescription("Invalid or expired code. Please try again.");
            embed.setColor(new Color(255, 0, 0));

            embed.addField("How to get a code", """
                    1. Join the Minecraft server
                    2. Use the command `/linkdiscord`
                    3. Copy the 6-digit code
                    4. Use `/link <code>` here in Discord""", false);

            embed.setTimestamp(Instant.now());
            embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);

            // An unknown code and an expired one get the same message, since verifyCode only
            // reports true or false.
            event.getHook().sendMessageEmbeds(embed.build()).queue();
        }
    }
}
