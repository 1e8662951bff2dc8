/*
 * Lets a player remove the link between their account and a Discord account. onCommand checks, in
 * order, that the sender is a player, that Discord is enabled in the Discord config, that
 * unlinking is allowed and that the player is linked. It then calls the link manager's
 * unlinkAccount and reports its boolean result.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.discord.DiscordLinkManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles /unlinkdiscord command
 * Allows players to unlink their Discord account from their Minecraft account
 */
public class UnlinkDiscordCommand implements CommandExecutor {

    private final RankedSMPXPlugin plugin;
    private final MessageManager messageManager;

    public UnlinkDiscordCommand(@NotNull RankedSMPXPlugin plugin, @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                            @NotNull String[] args) {
        
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // Check if Discord integration is enabled
        if (!plugin.getDiscordConfig().getBoolean("enabled", false)) {
            // "enabled" defaults to false, so without that key the command only answers with this
            // message; it is the one reply read through messageManager, while the others are fixed
            // Adventure components.
            player.sendMessage(messageManager.getMessage("discord.not-enabled"));
            return true;
        }

        // Check if unlinking is allowed
        if (!plugin.getDiscordConfig().getBoolean("linking.allow-unlink", true)) {
            // allow-unlink defaults to true, so only an explicit false blocks unlinking.
            player.sendMessage(Component.text("✗ Unlinking is not allowed on this server!", NamedTextColor.RED));
            return true;
        }

        // Check if player is linked
        DiscordLinkManager linkManager = plugin.getDiscordManager().getLinkManager();
        if (!linkManager.isLinked(player.getUniqueId())) {
            player.sendMessage(Component.text("✗ Your account is not linked to Discord!", NamedTextColor.RED));
            return true;
        }

        // Unlink account
        boolean success = linkManager.unlinkAccount(player.getUniqueId());
        
        // The boolean from unlinkAccount alone decides the reply; a false result tells the player
        // to try again and changes nothing else here.
        if (success) {
            player.sendMessage(Component.text("✓ Successfully unlinked your Discord account!", NamedTextColor.GREEN));
        } else {
            player.sendMessage(Component.text("✗ Failed to unlink your account. Please try again later.", NamedTextColor.RED));
        }

        return true;
    }
}
