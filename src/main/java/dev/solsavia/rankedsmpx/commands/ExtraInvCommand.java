/*
 * Handles /extrainv. It checks that the sender is a player and hands off to the inventory manager,
 * which decides whether the inventory opens.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.managers.InventoryManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles /extrainv, which opens the sender's extra inventory.
 */
public class ExtraInvCommand implements CommandExecutor {

    private final InventoryManager inventoryManager;
    private final MessageManager messageManager;

    public ExtraInvCommand(@NotNull InventoryManager inventoryManager, @NotNull MessageManager messageManager) {
        this.inventoryManager = inventoryManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                            @NotNull String[] args) {
        // Console and command block senders get the player-only message instead of an inventory.
        if (!(sender instanceof Player player)) {
            messageManager.sendMessage(sender, "errors.player-only");
            return true;
        }
        // Rank, combat and lock checks and their messages live in openExtraInventory.
        inventoryManager.openExtraInventory(player);
        // Always returns true, so Bukkit never prints the usage text; any refusal reaches the
        // player through the manager's messages instead.
        return true;
    }
}
