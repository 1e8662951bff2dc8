/*
 * Handles an admin command that overwrites every tab-list rank prefix with a plain yellow
 * bracketed rank number, after the same two-step confirmation the modern style uses. The first run
 * stores a per-player timestamp and shows a warning with a clickable confirm line. A rerun within
 * 30 seconds calls applyOriginalStyle, which writes the prefixes, saves and reloads the config,
 * refreshes both tab displays and reports the result.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.MessageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Command to apply original style prefixes to tab plugin
 */
public class OriginalStyleCommand implements CommandExecutor {

    private final RankedSMPXPlugin plugin;
    private final MessageManager messageManager;
    /**
     * Holds, per player UUID, the millisecond time the prompt was shown. An entry is cleared on
     * confirmation or when an expired entry is found.
     */
    private final Map<UUID, Long> pendingConfirmations = new HashMap<>();
    /**
     * A 30000 ms window: a rerun at most 30 seconds after the prompt applies the style.
     */
    private static final long CONFIRMATION_TIMEOUT = 30000;

    public OriginalStyleCommand(@NotNull RankedSMPXPlugin plugin, @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }

    /**
     * Always returns true. Permission is checked first, then any pending confirmation, and only
     * then is a new prompt shown.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
                             @NotNull String label, @NotNull String[] args) {
        
        if (sender instanceof Player player) {
            
            if (!player.hasPermission("rankedsmp.admin")) {
                messageManager.sendMessage(player, "general.no-permission");
                return true;
            }

            UUID playerUUID = player.getUniqueId();
            
            // A rerun 20 seconds after the prompt (20000 ms) is within the window and applies the
            // style. A rerun at 40000 ms drops the stale entry and prompts again.
            if (pendingConfirmations.containsKey(playerUUID)) {
                long requestTime = pendingConfirmations.get(playerUUID);
                long currentTime = System.currentTimeMillis();
                
                if (currentTime - requestTime <= CONFIRMATION_TIMEOUT) {
                    pendingConfirmations.remove(playerUUID);
                    applyOriginalStyle(player);
                    return true;
                } else {
                    pendingConfirmations.remove(playerUUID);
                }
            }

            // Reached on a first run or after an expired entry was removed; the new prompt
            // restarts the window.
            showConfirmation(player);
            return true;
        } else {
            // Console and other non-player senders cannot confirm, because confirmation state is
            // keyed by player UUID.
            plugin.getMessageManager().sendMessage(sender, "errors.player-only");
            return true;
        }
    }

    private void showConfirmation(@NotNull Player player) {
        UUID playerUUID = player.getUniqueId();
        // The timestamp is recorded before the warning is sent, so the 30-second window runs from
        // when the prompt appears.
        pendingConfirmations.put(playerUUID, System.currentTimeMillis());

        player.sendMessage(messageManager.applySmallCaps("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(messageManager.applySmallCaps("  §e⚠ §6§lORIGINAL STYLE WARNING"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §7This will overwrite ALL tab prefixes with the original style:"));
        player.sendMessage(messageManager.applySmallCaps("  §8• §7Ranked players: §f&e[#X] §e(Yellow brackets)"));
        player.sendMessage(messageManager.applySmallCaps("  §8• §7Unranked: §f&e[&8UNRANKED&e] §7(Yellow brackets, dark gray text)"));
        player.sendMessage("");
        player.sendMessage(messageManager.applySmallCaps("  §cYour current custom prefixes will be §c§lREPLACED§c!"));
        player.sendMessage("");
        
        // The confirm link runs /rsmp original as the player.
        Component clickMessage = Component.text()
            .append(Component.text("  ", NamedTextColor.WHITE))
            .append(messageManager.applySmallCapsComponent("[CLICK TO CONFIRM]")
                .color(NamedTextColor.GREEN)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/rsmp original"))
                .hoverEvent(messageManager.applySmallCapsComponent("Click to apply original style prefixes")
                    .color(NamedTextColor.GREEN)))
            .append(messageManager.applySmallCapsComponent(" (30s timeout)").color(NamedTextColor.DARK_GRAY))
            .build();
        
        player.sendMessage(clickMessage);
        player.sendMessage(messageManager.applySmallCaps("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    }

    /**
     * Writes a yellow bracketed prefix for every configured rank plus an unranked prefix, saves
     * and reloads the config, and refreshes the tab displays. Any exception is caught, shown to
     * the player and logged.
     */
    private void applyOriginalStyle(@NotNull Player player) {
        try {
            // Defaults to 20 ranks when season.total-ranks is not set.
            int totalRanks = plugin.getConfig().getInt("season.total-ranks", 20);
            
            plugin.getConfig().set("tab-integration.unranked-prefix", "&e[&7UNRANKED&e] &r");
            
            // Unlike the modern style, this has no upper cap: with total-ranks 30 all 30 keys are
            // written, and rank 7 gets "&e[#7] &r". A value of 0 or less writes no rank keys.
            for (int rank = 1; rank <= totalRanks; rank++) {
                plugin.getConfig().set("tab-integration.rank-prefixes." + rank, "&e[#" + rank + "] &r");
            }
            
            // The save comes before the reload, so the re-read file contains the new prefixes.
            plugin.saveConfig();
            plugin.reloadConfig();

            plugin.getConfigManager().reload();

            // Each display is null-checked, so either one may be absent without stopping the other
            // from refreshing.
            if (plugin.getTabIntegration() != null) {
                plugin.getTabIntegration().updateAllPlayers();
            }
            if (plugin.getVanillaTabManager() != null) {
                plugin.getVanillaTabManager().updateAllPlayers();
            }
            
            // Component.text does not translate the ampersand codes, so the sample prefixes appear
            // literally in yellow rather than as rendered colours.
            Component successMessage = Component.text()
                .append(messageManager.getPrefixComponent())
                .append(messageManager.applySmallCapsComponent("Successfully applied original style prefixes!")
                    .color(NamedTextColor.GREEN))
                .append(Component.newline())
                .append(messageManager.getPrefixComponent())
                .append(messageManager.applySmallCapsComponent("All ranks: ").color(NamedTextColor.GRAY))
                .append(Component.text("&e[#X] ", NamedTextColor.YELLOW))
                .append(messageManager.applySmallCapsComponent("(Yellow)").color(NamedTextColor.DARK_GRAY))
                .append(Component.newline())
                .append(messageManager.getPrefixComponent())
                .append(messageManager.applySmallCapsComponent("Unranked: ").color(NamedTextColor.GRAY))
                .append(Component.text("&e[&8UNRANKED&e] ", NamedTextColor.YELLOW))
                .append(messageManager.applySmallCapsComponent("(Yellow brackets, dark gray text)")
                    .color(NamedTextColor.DARK_GRAY))
                .build();
            
            player.sendMessage(successMessage);
            
        } catch (Exception e) {
            // The exception message goes to both chat and the server log. Any values already set
            // stay in the in-memory config.
            Component errorMessage = Component.text()
                .append(messageManager.getPrefixComponent())
                .append(messageManager.applySmallCapsComponent("Failed to apply original style: " + e.getMessage())
                    .color(NamedTextColor.RED))
                .build();
            
            player.sendMessage(errorMessage);
            plugin.getLogger().severe("Failed to apply original style prefixes: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
