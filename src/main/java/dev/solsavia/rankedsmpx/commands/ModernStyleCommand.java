/*
 * Handles an admin command that overwrites every tab-list rank prefix in the plugin config with
 * fixed two-colour hex prefixes, guarded by a two-step confirmation. The first run records a
 * timestamp per player and prints a warning with a clickable confirm line. A second run within the
 * timeout calls applyModernStyle, which writes the prefixes, saves and reloads the config,
 * refreshes both tab displays and reports the result. The warning and success texts change
 * depending on whether a plugin named TAB is loaded.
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

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Command to apply modern style prefixes to tab plugin
 */
public class ModernStyleCommand implements CommandExecutor {

    private final RankedSMPXPlugin plugin;
    private final MessageManager messageManager;
    /**
     * Maps a player's UUID to the millisecond time their confirmation prompt was shown. Entries
     * are removed when the player confirms, or when they rerun the command after the prompt has
     * expired.
     */
    private final Map<UUID, Long> pendingConfirmations = new HashMap<>();
    /**
     * Confirmation window in milliseconds, so 30 seconds, which matches the "(30s timeout)" text
     * in the prompt.
     */
    private static final long CONFIRMATION_TIMEOUT = 30000;

    public ModernStyleCommand(@NotNull RankedSMPXPlugin plugin, @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }

    /**
     * Always returns true, so each outcome (denied, prompted, applied or player-only error) is
     * reported through its own message.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
                             @NotNull String label, @NotNull String[] args) {
        
        if (sender instanceof Player player) {
            
            // The permission check comes before any confirmation state is touched, so a player
            // without permission never gets a pending entry.
            if (!player.hasPermission("rankedsmp.admin")) {
                messageManager.sendMessage(player, "general.no-permission");
                return true;
            }

            UUID playerUUID = player.getUniqueId();
            
            // Example: a prompt shown at time T and a rerun at T+29000 gives a difference of
            // 29000, which is within 30000, so the style is applied. A rerun at T+31000 takes the
            // else branch instead.
            if (pendingConfirmations.containsKey(playerUUID)) {
                long requestTime = pendingConfirmations.get(playerUUID);
                long currentTime = System.currentTimeMillis();
                
                if (currentTime - requestTime <= CONFIRMATION_TIMEOUT) {
                    pendingConfirmations.remove(playerUUID);
                    applyModernStyle(player);
                    return true;
                } else {
                    // The expired entry is dropped and control falls through to showConfirmation,
                    // which stores a fresh timestamp and restarts the 30-second window.
                    pendingConfirmations.remove(playerUUID);
                }
            }

            showConfirmation(player);
            return true;
        } else {
            // Non-player senders such as the console get only an error and are never prompted,
            // because confirmation state is keyed by player UUID.
            plugin.getMessageManager().sendMessage(sender, "errors.player-only");
            return true;
        }
    }

    /**
     * The pending entry is stored before any text is sent, so the window starts as soon as the
     * warning is shown.
     */
    private void showConfirmation(@NotNull Player player) {
        UUID playerUUID = player.getUniqueId();
        pendingConfirmations.put(playerUUID, System.currentTimeMillis());

        // This lookup only changes which warning text is shown; the confirm button and the later
        // apply step work whether or not the plugin is present.
        boolean hasTabPlugin = Bukkit.getPluginManager().getPlugin("TAB") != null;

        player.sendMessage(messageManager.applySmallCaps("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(messageManager.applySmallCaps("  §6✦ §lMODERN STYLE WARNING"));
        player.sendMessage("");
        
        if (!hasTabPlugin) {
            player.sendMessage(messageManager.applySmallCaps("  §c§lTAB PLUGIN NOT DETECTED!"));
            player.sendMessage("");
            player.sendMessage(messageManager.applySmallCaps("  §7Modern style requires the TAB plugin for"));
            player.sendMessage(messageManager.applySmallCaps("  §7RGB color and gradient support."));
            player.sendMessage("");
            player.sendMessage(messageManager.applySmallCaps("  §7Without TAB, colors may not display correctly."));
            player.sendMessage("");
            
            Component linkComponent = Component.text("  Install TAB from: ", NamedTextColor.YELLOW)
                .append(Component.text("https://modrinth.com/plugin/tab-was-taken", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                    .clickEvent(ClickEvent.openUrl("https://modrinth.com/plugin/tab-was-taken"))
                    .hoverEvent(Component.text("Click to open Modrinth page", NamedTextColor.GRAY)));
            player.sendMessage(linkComponent);
            player.sendMessage("");
            player.sendMessage(messageManager.applySmallCaps("  §7Click below if you still want to proceed:"));
        } else {
            // The ranges listed here describe the four five-rank colour groups defined in
            // applyModernStyle.
            player.sendMessage(messageManager.applySmallCaps("  §7This will overwrite ALL tab prefixes with the modern style:"));
            player.sendMessage(messageManager.applySmallCaps("  §8• §7Ranks 1-5: §6§oGold to Orange gradient"));
            player.sendMessage(messageManager.applySmallCaps("  §8• §7Ranks 6-10: §7§oSilver to Light Blue gradient"));
            player.sendMessage(messageManager.applySmallCaps("  §8• §7Ranks 11-15: §a§oGreen to Lime gradient"));
            player.sendMessage(messageManager.applySmallCaps("  §8• §7Ranks 16-20: §d§oPurple to Pink gradient"));
            player.sendMessage("");
            player.sendMessage(messageManager.applySmallCaps("  §cYour current custom prefixes will be §c§lREPLACED§c!"));
            player.sendMessage("");
            player.sendMessage(messageManager.applySmallCaps("  §eYou can customize these gradients in config.yml"));
        }
        player.sendMessage("");
        
        // Clicking runs /rsmp modern as the player, which is meant to be the second run that
        // confirms within the window.
        Component clickMessage = Component.text()
            .append(Component.text("  ", NamedTextColor.WHITE))
            .append(messageManager.applySmallCapsComponent("[CLICK TO CONFIRM]")
                .color(NamedTextColor.GREEN)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/rsmp modern"))
                .hoverEvent(messageManager.applySmallCapsComponent("Click to apply modern style prefixes")
                    .color(NamedTextColor.GREEN)))
            .append(messageManager.applySmallCapsComponent(" (30s timeout)").color(NamedTextColor.DARK_GRAY))
            .build();
        
        player.sendMessage(clickMessage);
        player.sendMessage(messageManager.applySmallCaps("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    }

    /**
     * Writes the unranked prefix and one prefix per rank into the in-memory config, then saves,
     * reloads and pushes the change to the tab displays. Any exception during these steps is
     * caught, shown to the player and logged.
     */
    private void applyModernStyle(@NotNull Player player) {
        try {
            // The rank count comes from the config and defaults to 20 when the key is missing.
            int totalRanks = plugin.getConfig().getInt("season.total-ranks", 20);
            
            plugin.getConfig().set("tab-integration.unranked-prefix", "&#C0C0C0[&#A4D7E8Unranked&#C0C0C0] &r");
            
            // Twenty prefixes in four groups of five, each with its own bracket and number
            // colours; index rank - 1 holds the prefix for that rank.
            String[] modernPrefixes = {
                "&#FFD700[&#FFAA00#1&#FFD700] &r",
                "&#FFD700[&#FFAA00#2&#FFD700] &r",
                "&#FFD700[&#FFAA00#3&#FFD700] &r",
                "&#FFD700[&#FFAA00#4&#FFD700] &r",
                "&#FFD700[&#FFAA00#5&#FFD700] &r",
                
                "&#C0C0C0[&#A4D7E8#6&#C0C0C0] &r",
                "&#C0C0C0[&#A4D7E8#7&#C0C0C0] &r",
                "&#C0C0C0[&#A4D7E8#8&#C0C0C0] &r",
                "&#C0C0C0[&#A4D7E8#9&#C0C0C0] &r",
                "&#C0C0C0[&#A4D7E8#10&#C0C0C0] &r",
                
                "&#32CD32[&#5FE47E#11&#32CD32] &r",
                "&#32CD32[&#5FE47E#12&#32CD32] &r",
                "&#32CD32[&#5FE47E#13&#32CD32] &r",
                "&#32CD32[&#5FE47E#14&#32CD32] &r",
                "&#32CD32[&#5FE47E#15&#32CD32] &r",
                
                "&#8A2BE2[&#C21FB7#16&#8A2BE2] &r",
                "&#8A2BE2[&#C21FB7#17&#8A2BE2] &r",
                "&#8A2BE2[&#C21FB7#18&#8A2BE2] &r",
                "&#8A2BE2[&#C21FB7#19&#8A2BE2] &r",
                "&#8A2BE2[&#C21FB7#20&#8A2BE2] &r"
            };
            
            // Both bounds apply. With total-ranks set to 10, only ranks 1 to 10 are written and
            // any existing keys 11 to 20 stay as they were. With 25, ranks 1 to 20 are written and
            // 21 to 25 are left untouched. With 0 or less, only the unranked prefix changes.
            for (int rank = 1; rank <= totalRanks && rank <= modernPrefixes.length; rank++) {
                plugin.getConfig().set("tab-integration.rank-prefixes." + rank, modernPrefixes[rank - 1]);
            }
            
            // The values are saved to disk first and then re-read. The reload comes after the save
            // so that it picks up the new prefixes and not the earlier file contents.
            plugin.saveConfig();
            plugin.reloadConfig();

            // Called after the file has been saved and re-read, so whatever this manager reloads
            // sees the written prefixes.
            plugin.getConfigManager().reload();

            // Either tab display may be absent, so each is null-checked before all online players
            // are refreshed.
            if (plugin.getTabIntegration() != null) {
                plugin.getTabIntegration().updateAllPlayers();
            }
            if (plugin.getVanillaTabManager() != null) {
                plugin.getVanillaTabManager().updateAllPlayers();
            }
            
            // The plugin is checked again here rather than reusing the prompt's result, because it
            // may have been loaded or removed in the meantime.
            boolean hasTabPlugin = Bukkit.getPluginManager().getPlugin("TAB") != null;
            
            Component successMessage;
            if (hasTabPlugin) {
                successMessage = Component.text()
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Successfully applied modern style prefixes!")
                        .color(NamedTextColor.GREEN))
                    .append(Component.newline())
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Ranks 1-5: ").color(NamedTextColor.GRAY))
                    .append(messageManager.applySmallCapsComponent("Gold to Orange gradient").color(NamedTextColor.GOLD))
                    .append(Component.newline())
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Ranks 6-10: ").color(NamedTextColor.GRAY))
                    .append(messageManager.applySmallCapsComponent("Silver to Light Blue gradient").color(NamedTextColor.AQUA))
                    .append(Component.newline())
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Ranks 11-15: ").color(NamedTextColor.GRAY))
                    .append(messageManager.applySmallCapsComponent("Green to Lime gradient").color(NamedTextColor.GREEN))
                    .append(Component.newline())
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Ranks 16-20: ").color(NamedTextColor.GRAY))
                    .append(messageManager.applySmallCapsComponent("Purple to Pink gradient").color(NamedTextColor.LIGHT_PURPLE))
                    .append(Component.newline())
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Customize these gradients in config.yml")
                        .color(NamedTextColor.YELLOW))
                    .build();
            } else {
                // Without the plugin, the player is told that the prefixes were still written but
                // that the hex colours may not render.
                successMessage = Component.text()
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Successfully applied modern style prefixes!")
                        .color(NamedTextColor.GREEN))
                    .append(Component.newline())
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Warning: TAB plugin not detected!")
                        .color(NamedTextColor.RED))
                    .append(Component.newline())
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Gradients may not display correctly.")
                        .color(NamedTextColor.GRAY))
                    .append(Component.newline())
                    .append(messageManager.getPrefixComponent())
                    .append(messageManager.applySmallCapsComponent("Install TAB for full RGB color support.")
                        .color(NamedTextColor.GRAY))
                    .build();
            }
            
            player.sendMessage(successMessage);
            
        } catch (Exception e) {
            // The exception text is shown in chat as well as logged with its stack trace. Config
            // values set before the failure remain in memory.
            Component errorMessage = Component.text()
                .append(messageManager.getPrefixComponent())
                .append(messageManager.applySmallCapsComponent("Failed to apply modern style: " + e.getMessage())
                    .color(NamedTextColor.RED))
                .build();
            
            player.sendMessage(errorMessage);
            plugin.getLogger().severe("Failed to apply modern style prefixes: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
