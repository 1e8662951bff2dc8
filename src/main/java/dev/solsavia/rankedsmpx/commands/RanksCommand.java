/*
 * Opens a six-row chest inventory that lists the highest ranked players as player heads. onCommand
 * checks that the plugin is enabled and that the sender is a player, then calls openRanksGUI. That
 * method asks RankManager for the top 20 entries and places one head per entry from slot 0 upward.
 * Each head gets a rank-colored name and a lore of per-rank buffs read from the health, potion, XP
 * and config managers. The bottom row is filled with blank glass panes before the inventory opens.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Handles the /ranks command
 * Opens a GUI showing top ranked players with their skulls
 */
public class RanksCommand implements CommandExecutor {

    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final MessageManager messageManager;

    public RanksCommand(@NotNull RankedSMPXPlugin plugin, @NotNull RankManager rankManager,
            @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // Check if plugin is enabled
        if (!plugin.isPluginEnabled()) {
            // The enabled check comes before the player check, so the console also receives the
            // disabled message.
            sender.sendMessage(messageManager.getPrefix() + "§cPlugin is currently disabled!");
            sender.sendMessage(messageManager.getPrefix() + "§7An admin can re-enable it using: §e/rsmp enable");
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getPrefix() + "§cOnly players can use this command!");
            return true;
        }

        // Open ranks GUI
        openRanksGUI(player);
        return true;
    }

    /**
     * Open the ranks GUI showing top 20 ranked players
     */
    private void openRanksGUI(@NotNull Player player) {
        String title = "§6§lTᴏᴘ §e§l20 §6§lRᴀɴᴋᴇᴅ §e§lPʟᴀʏᴇʀs";
        // 54 slots make six rows of nine: slots 0–44 hold heads and slots 45–53 hold the filler
        // row.
        Inventory gui = Bukkit.createInventory(null, 54, title); // 6 rows

        List<Map.Entry<UUID, Integer>> topRanks = rankManager.getTopRanks(20);

        // With no entries, the player gets a chat message and no inventory opens.
        if (topRanks.isEmpty()) {
            player.sendMessage(messageManager.getPrefix() + "§7No ranked players yet!");
            return;
        }

        int slot = 0;
        for (Map.Entry<UUID, Integer> entry : topRanks) {
            // Heads stop before slot 45 so they never land in the filler row.
            if (slot >= 45)
                break; // Only use first 5 rows

            UUID uuid = entry.getKey();
            int rank = entry.getValue();
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            String playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";

            // Create player head
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();

            // If the meta is null, a plain head is still placed, with no name or lore.
            if (meta != null) {
                meta.setOwningPlayer(offlinePlayer);

                // Set display name with rank
                String displayName = getRankColor(rank) + "§l#" + rank + " §r§f" + playerName;
                meta.setDisplayName(displayName);

                // Create detailed lore
                double hearts = plugin.getHealthManager().calculateHearts(rank);
                double potionMultiplier = plugin.getPotionManager().calculateMultiplier(rank);
                double xpMultiplier = plugin.getXPManager().calculateMultiplier(rank);
                // The slot count is read per rank; for rank 3 the key is inventory.slots.3, and a
                // missing key gives 0, which leaves the extra inventory line out.
                int extraSlots = plugin.getConfigManager().getConfig().getInt("inventory.slots." + rank, 0);

                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add("§7Rank: §6#" + rank + " §7/ §e" + plugin.getConfigManager().getTotalRanks());
                lore.add("");
                lore.add("§b§lBuffs & Perks:");
                // Hearts use one decimal and the multipliers use two, so 10 hearts shows "10.0"
                // and a multiplier of 1.5 shows "1.50x".
                lore.add("  §c❤ Hearts: §f" + String.format("%.1f", hearts));
                lore.add("  §d⚗ Potion Duration: §f" + String.format("%.2fx", potionMultiplier));
                lore.add("  §a✨ XP Multiplier: §f" + String.format("%.2fx", xpMultiplier));

                if (extraSlots > 0) {
                    lore.add("  §e🎒 Extra Inventory: §f" + extraSlots + " slots");
                }

                lore.add("");
                if (offlinePlayer.isOnline()) {
                    lore.add("§a● Online");
                } else {
                    lore.add("§7● Offline");
                }

                meta.setLore(lore);
                head.setItemMeta(meta);
            }

            // Slots advance in list order, so the order returned by getTopRanks decides each
            // head's position.
            gui.setItem(slot, head);
            slot++;
        }

        // Fill bottom row with gray glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            // A single space replaces the pane's default name, so its tooltip shows no item name.
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }

        for (int i = 45; i < 54; i++) {
            gui.setItem(i, filler);
        }

        player.openInventory(gui);
    }

    /**
     * Get color code based on rank
     */
    private String getRankColor(int rank) {
        // Ranks 1 and 3 get gold, rank 2 gets white, and any other rank up to 10 (including zero
        // or negatives) gets aqua; rank 11 and above get gray, so rank 7 returns §b.
        if (rank == 1)
            return "§6"; // Gold
        if (rank == 2)
            return "§f"; // White
        if (rank == 3)
            return "§6"; // Gold
        if (rank <= 10)
            return "§b"; // Aqua for top 10
        return "§7"; // Gray for others
    }
}
