package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.managers.ConfigManager;
import dev.solsavia.rankedsmpx.managers.InventoryManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Handles /extrainvsee <player>: an admin opens a copy of a player's extra inventory, online or
 * offline. The copy is written back to that player's inventory when the admin closes it.
 */
public class ExtraInvSeeCommand implements CommandExecutor {

    private final RankManager rankManager;
    private final InventoryManager inventoryManager;
    private final MessageManager messageManager;
    private final ConfigManager configManager;

    public ExtraInvSeeCommand(@NotNull RankManager rankManager, @NotNull InventoryManager inventoryManager,
                              @NotNull MessageManager messageManager, @NotNull ConfigManager configManager) {
        this.rankManager = rankManager;
        this.inventoryManager = inventoryManager;
        this.messageManager = messageManager;
        this.configManager = configManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                            @NotNull String[] args) {
        if (!(sender instanceof Player admin)) {
            messageManager.sendMessage(sender, "errors.player-only");
            return true;
        }
        if (!admin.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage(admin, "general.no-permission");
            return true;
        }
        if (args.length < 1) {
            admin.sendMessage(messageManager.getPrefix() + "§cUsage: /extrainvsee <player>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        String targetName = target.getName() != null ? target.getName() : args[0];
        Integer rank = rankManager.getRank(target.getUniqueId());
        // Same rule as InventoryManager: only ranks 1-10 with configured slots have one.
        int slots = rank != null && rank <= 10 ? configManager.getExtraSlots(rank) : 0;
        if (slots <= 0) {
            admin.sendMessage(messageManager.getPrefix() + "§c" + targetName + " has no extra inventory!");
            return true;
        }

        // Stores the target's open copy first so the view shows the latest contents.
        inventoryManager.saveInventory(target.getUniqueId());
        Inventory view = Bukkit.createInventory(null, Math.min(54, (slots + 8) / 9 * 9),
                "§b" + targetName + "'s Extra Inventory");
        // Locked slots hold barriers, as in the player's own view: saving keeps the target's barriers
        // there, so an item put in one would be lost.
        for (int i = slots; i < view.getSize(); i++) {
            view.setItem(i, new ItemStack(Material.BARRIER));
        }
        inventoryManager.loadInventory(target.getUniqueId(), view);
        inventoryManager.trackAdminViewing(admin.getUniqueId(), target.getUniqueId(), view);
        admin.openInventory(view);
        return true;
    }
}
