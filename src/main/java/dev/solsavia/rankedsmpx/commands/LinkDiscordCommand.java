/*
 * Gives an in-game player a code that links their account to Discord, or tells them why it cannot.
 * Senders that are not players are refused. If Discord is switched off in the Discord config, or
 * the plugin has no Discord manager, the configured not-enabled message is sent instead. Otherwise
 * the link manager's generateCode result picks the reply: two sentinel strings mean the account is
 * already linked or generation failed, and any other value is shown as the code.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.MessageManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles /linkdiscord command
 * Gives the player a 6-digit code to send to the Discord bot
 */
public class LinkDiscordCommand implements CommandExecutor {

    private final RankedSMPXPlugin plugin;
    private final MessageManager messageManager;

    public LinkDiscordCommand(@NotNull RankedSMPXPlugin plugin, @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                            @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players!");
            return true;
        }

        // The bot must be connected, since the code is checked by its /link command and DMs.
        if (!plugin.getDiscordConfig().getBoolean("enabled", false) || plugin.getDiscordManager() == null) {
            player.sendMessage(messageManager.getMessage("discord.not-enabled"));
            return true;
        }

        // generateCode returns either a sentinel or the code itself, so both sentinels are checked
        // before the value is shown as a code.
        String code = plugin.getDiscordManager().getLinkManager().generateCode(player);
        if (code.equals("ALREADY_LINKED")) {
            player.sendMessage(Component.text("✗ Your account is already linked to Discord! Use /unlinkdiscord first.", NamedTextColor.RED));
        } else if (code.equals("ERROR")) {
            player.sendMessage(Component.text("✗ Failed to generate a linking code. Please try again later.", NamedTextColor.RED));
        } else {
            player.sendMessage(Component.text("Your linking code: ", NamedTextColor.GREEN)
                    .append(Component.text(code, NamedTextColor.YELLOW)));
            // The minutes come from linking.code-expiration in the Discord config, or 10 when it
            // is unset.
            player.sendMessage(Component.text("Send it to the bot in a DM or use /link " + code + " in Discord. It expires in "
                    + plugin.getDiscordConfig().getInt("linking.code-expiration", 10) + " minutes.", NamedTextColor.GRAY));
        }
        // Returning true in every branch stops Bukkit from printing the command's usage text.
        return true;
    }
}
