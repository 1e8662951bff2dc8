/*
 * Shows a dialog with two boolean settings, debug logging and LuckPerms contexts, plus a read-only
 * line naming the storage backend and the plugin version. Every custom button first hands its
 * response to saveToggles, which writes each toggle it finds into the in-memory config and saves
 * the file. The button then does its own job: it runs the reload command as the player, signals
 * the LuckPerms hook for each online player, confirms the save, or opens the main menu. The Close
 * button has no action, so toggles changed before closing are not stored.
 */
package dev.solsavia.rankedsmpx.dialogs;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * System & Diagnostics configuration dialog to adjust debug logging, view database info,
 * reload configurations, and force rank context syncs.
 */
public final class SystemConfigDialog {

    /**
     * Gives access to the config, database manager, LuckPerms hook and dialog manager; every
     * lookup in this class goes through it.
     */
    private final RankedSMPXPlugin plugin;

    public SystemConfigDialog(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the System & Diagnostics dialog for a specific player.
     *
     * @param player The player to show the dialog to
     */
    public void open(@NotNull Player player) {
        FileConfiguration config = plugin.getConfig();

        // Load current system configs
        boolean debugMode = config.getBoolean("debug.enabled", false);
        // Both toggles default to false, so a missing key shows as Disabled.
        boolean lpEnabled = config.getBoolean("luckperms.enabled", false);

        // There are only two labels: whenever isMySql returns false, the backend is shown as
        // SQLite.
        String dbType = plugin.getDatabaseManager().isMySql() ? "MySQL" : "SQLite";

        // The input keys "debug" and "luckperms" must match the keys read in saveToggles exactly,
        // or that toggle is never stored.
        Dialog dialog = Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("System & Diagnostics"))
                        .body(List.of(
                                DialogBody.plainMessage(
                                        Component.text("Database: " + dbType +
                                                " | Version: " + plugin.getDescription().getVersion())),
                                DialogBody.plainMessage(
                                        Component.text("Reload configuration files, toggle debug output, or sync permissions."))))
                        .inputs(List.of(
                                DialogInput.bool(
                                        "debug",
                                        Component.text("Verbose Debug Console Logging"),
                                        debugMode,
                                        "Enabled",
                                        "Disabled"),
                                DialogInput.bool(
                                        "luckperms",
                                        Component.text("LuckPerms Dynamic Rank Contexts"),
                                        lpEnabled,
                                        "Enabled",
                                        "Disabled")))
                        .build())
                .type(DialogType.multiAction(List.of(
                        ActionButton.create(
                                Component.text("Reload Config"),
                                Component.text("Reloads config.yml, messages.yml, and discord.yml"),
                                150,
                                io.papermc.paper.registry.data.dialog.action.DialogAction.customClick(
                                        (view, audience) -> {
                                            // Non-player audiences are ignored, so nothing is
                                            // saved or run for them.
                                            if (audience instanceof Player p) {
                                                // Saving before the reload command puts the chosen
                                                // toggles on disk first. A reload that reads
                                                // config.yml from disk then sees them instead of the
                                                // older file contents.
                                                saveToggles(view);
                                                // The command runs as the player and needs that
                                                // player's permission. The dialog is not reopened
                                                // afterwards.
                                                p.performCommand("rsmp reload");
                                            }
                                        },
                                        ClickCallback.Options.builder().uses(1).build()
                                )),
                        ActionButton.create(
                                Component.text("Sync LuckPerms"),
                                Component.text("Forces LuckPerms to recalculate rank contexts for all online players"),
                                150,
                                io.papermc.paper.registry.data.dialog.action.DialogAction.customClick(
                                        (view, audience) -> {
                                            if (audience instanceof Player p) {
                                                // The toggles are stored even when the sync below
                                                // cannot run.
                                                saveToggles(view);
                                                // The null check covers a hook that does not exist,
                                                // and isHooked covers one that exists but reports
                                                // false. In either case the player gets the
                                                // not-enabled message and no update is sent.
                                                if (plugin.getLuckPermsHook() != null && plugin.getLuckPermsHook().isHooked()) {
                                                    // Each online player, the clicking player included,
                                                    // is signalled once; with one player online the loop
                                                    // runs once.
                                                    for (Player online : Bukkit.getOnlinePlayers()) {
                                                        plugin.getLuckPermsHook().signalUpdate(online);
                                                    }
                                                    p.sendMessage(Component.text("LuckPerms contexts synced for all online players!"));
                                                } else {
                                                    p.sendMessage(Component.text("LuckPerms hook is not enabled."));
                                                }
                                            }
                                        },
                                        ClickCallback.Options.builder().uses(1).build()
                                )),
                        ActionButton.create(
                                Component.text("Save Settings"),
                                Component.text("Saves settings to config.yml"),
                                150,
                                io.papermc.paper.registry.data.dialog.action.DialogAction.customClick(
                                        (view, audience) -> {
                                            // The same save path as the other buttons, followed
                                            // only by a chat confirmation; the dialog is not
                                            // reopened.
                                            if (audience instanceof Player p) {
                                                saveToggles(view);
                                                p.sendMessage(Component.text("System settings saved!"));
                                            }
                                        },
                                        ClickCallback.Options.builder().uses(1).build()
                                )),
                        ActionButton.create(
                                Component.text("« Back to Menu"),
                                Component.text("Return to the main Admin Dashboard"),
                                150,
                                io.papermc.paper.registry.data.dialog.action.DialogAction.customClick(
                                        (view, audience) -> {
                                            // Storing the toggles before switching means the main
                                            // menu opens with the changes already saved.
                                            if (audience instanceof Player p) {
                                                saveToggles(view);
                                                plugin.getDialogManager().openMainMenu(p);
                                            }
                                        },
                                        ClickCallback.Options.builder().uses(1).build()
                                ))),
                        ActionButton.create(
                                Component.text("Close"),
                                Component.text("Close dialog"),
                                100,
                                null // Closes without doing anything
                        ),
                        2)));

        player.showDialog(dialog);
    }

    /**
     * Saves the toggle values from the dialog response view to the plugin configuration.
     *
     * @param view The dialog response view containing user states
     */
    private void saveToggles(DialogResponseView view) {
        // Either value is null when its key is missing from the response, and a null value is not
        // written.
        Boolean debugMode = view.getBoolean("debug");
        Boolean lpEnabled = view.getBoolean("luckperms");

        if (debugMode != null) {
            plugin.getConfig().set("debug.enabled", debugMode);
        }
        if (lpEnabled != null) {
            plugin.getConfig().set("luckperms.enabled", lpEnabled);
        }

        // This runs even when neither value was present, so the file is rewritten from the
        // in-memory config each time.
        plugin.saveConfig();
    }
}
