/*
 * Shows a player's rank and the perks that come from it, through /rank with an optional player
 * name. onCommand refuses while the plugin is disabled, resolves the target as either the sending
 * player or an online player named in the first argument, and passes it to showRank. showRank asks
 * the health, potion and XP managers for values derived from the rank number, reads extra slots
 * from config, and prints a framed block. Tab completion offers online player names for the first
 * argument only.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.ConfigManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RankCommand implements CommandExecutor, TabCompleter {
    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final MessageManager messageManager;
    private final ConfigManager configManager;

    public RankCommand(@NotNull RankedSMPXPlugin plugin,
                      @NotNull RankManager rankManager,
                      @NotNull MessageManager messageManager,
                      @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
        this.configManager = configManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
                            @NotNull String label, @NotNull String[] args) {
        // The enabled check comes before everything else, so even console lookups are blocked
        // while the plugin is disabled.
        if (!plugin.isPluginEnabled()) {
            sender.sendMessage(messageManager.getPrefix() + "§cPlugin is currently disabled!");
            sender.sendMessage(messageManager.getPrefix() + "§7An admin can re-enable it using: §e/rsmp enable");
            return true;
        }

        if (args.length == 0) {
            // Without an argument the target is the sender, which only works for a player; the
            // pattern binding supplies that Player.
            if (!(sender instanceof Player player)) {
                messageManager.sendPrefixedMessage(sender, "&cOnly players can use this command!");
                return true;
            }
            showRank(sender, player);
        } else {
            // Bukkit.getPlayer resolves only online players, so an offline ranked player is
            // reported as not found.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                Map<String, String> placeholders = Map.of("player", args[0]);
                messageManager.sendMessage(sender, "general.player-not-found", placeholders);
                return true;
            }
            showRank(sender, target);
        }

        return true;
    }

    private void showRank(@NotNull CommandSender sender, @NotNull Player target) {
        // A null rank means unranked, and the perk lookups below are skipped.
        Integer rank = rankManager.getRank(target.getUniqueId());
        
        if (rank == null) {
            messageManager.sendPrefixedMessage(sender, "&c" + target.getName() + " is not ranked yet!");
            return;
        }

        // Each value is computed from the rank number, not from the player's current attributes.
        double hearts = plugin.getHealthManager().calculateHearts(rank);
        double potionMultiplier = plugin.getPotionManager().calculateMultiplier(rank);
        double xpMultiplier = plugin.getXPManager().calculateMultiplier(rank);
        int extraSlots = getExtraSlots(rank);

        // A struck-through row of box-drawing characters used as the top and bottom frame of the
        // block.
        sender.sendMessage(messageManager.applySmallCapsComponent("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        sender.sendMessage(messageManager.applySmallCapsComponent("&6&l🏆 Rank Information"));
        sender.sendMessage("");
        
        sender.sendMessage(messageManager.applySmallCapsComponent("&e  Player: &f" + target.getName()));
        // Mixes the § color from getRankColor with & codes. Example: rank 2 with 50 total ranks
        // shows "#2 / 50" in white, bold.
        sender.sendMessage(messageManager.applySmallCapsComponent("&e  Rank: " + getRankColor(rank) + "&l#" + rank + " &7/ " + configManager.getTotalRanks()));
        sender.sendMessage("");
        
        sender.sendMessage(messageManager.applySmallCapsComponent("&b&lBuffs & Perks:"));
        // Hearts show one decimal, e.g. 12.5, and the two multipliers show two decimals with an x,
        // e.g. 1.25x.
        sender.sendMessage(messageManager.applySmallCapsComponent("  &c❤ Hearts: &f" + String.format("%.1f", hearts)));
        sender.sendMessage(messageManager.applySmallCapsComponent("  &d⚗ Potion Duration: &f" + String.format("%.2fx", potionMultiplier)));
        sender.sendMessage(messageManager.applySmallCapsComponent("  &a✨ XP Multiplier: &f" + String.format("%.2fx", xpMultiplier)));
        // The inventory line appears only when a slot count above zero is configured for this
        // rank.
        if (extraSlots > 0) {
            sender.sendMessage(messageManager.applySmallCapsComponent("  &e🎒 Extra Inventory: &f" + extraSlots + " slots"));
        }
        sender.sendMessage("");
        sender.sendMessage(messageManager.applySmallCapsComponent("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    }

    /**
     * Ranks 1 and 3 share gold and rank 2 is white. Any other rank up to 10, including 0 or
     * negative values, is aqua, e.g. 7; higher ranks such as 11 are gray.
     */
    private String getRankColor(int rank) {
        if (rank == 1) return "§6";
        if (rank == 2) return "§f";
        if (rank == 3) return "§6";
        if (rank <= 10) return "§b";
        return "§7";
    }

    /**
     * Ranks above 10 return 0 without reading config. Otherwise "inventory.slots.<rank>" is read,
     * e.g. inventory.slots.3 for rank 3, defaulting to 0 when missing.
     */
    private int getExtraSlots(int rank) {
        if (rank > 10) return 0;
        return configManager.getConfig().getInt("inventory.slots." + rank, 0);
    }

    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                     @NotNull String label, @NotNull String[] args) {
        // Always returns a fresh list, which stays empty for any position other than the first
        // argument.
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
