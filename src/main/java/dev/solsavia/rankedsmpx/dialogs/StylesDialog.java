/*
 * Builds and shows a Paper dialog that lets a player flip three display booleans stored in the
 * plugin config, and either save them or apply one of two style presets by running a plugin
 * command as that player. open reads the current values into the dialog's inputs. Every custom
 * button first passes the submitted response to saveToggles, which copies each boolean it finds
 * back into the config and writes the file, and only then runs its own action. The two preset
 * buttons then reopen the dialog, so the inputs show the config as it stands after the command.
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

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Dialog for managing RankedSMPX display styles (Original vs Modern presets)
 * and dynamic configuration toggles for chat and tab formatting.
 */
public final class StylesDialog {

    /**
     * Source of the live configuration and of the dialog manager used by the back button; every
     * read and write in this class goes through this instance.
     */
    private final RankedSMPXPlugin plugin;

    public StylesDialog(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the 2-column Styles Dialog for a specific player.
     *
     * @param player The player to show the dialog to
     */
    public void open(@NotNull Player player) {
        // This is the plugin's in-memory configuration; saveToggles edits this same object, so a
        // reopened dialog shows the new values without reading the file again.
        FileConfiguration config = plugin.getConfig();

        // Load current states
        boolean tabEnabled = config.getBoolean("tab-integration.enabled", true);
        // Each default of true applies only when the key is absent or not a boolean, so a missing
        // entry shows as Enabled.
        boolean smallCaps = config.getBoolean("small-caps-messages", true);
        boolean showOnJoin = config.getBoolean("rank-display.show-on-join", true);

        // The input keys given here ("tab_enabled", "small_caps", "show_on_join") must match the
        // keys read in saveToggles exactly; otherwise that toggle comes back null and is silently
        // skipped.
        Dialog dialog = Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("Styles & Display Settings"))
                        .body(List.of(
                                DialogBody.plainMessage(
                                        Component.text("Apply style presets or toggle individual display features.")),
                                DialogBody.plainMessage(
                                        Component.text("Presets automatically update TAB and Vanilla Tab prefix formatting."))))
                        .inputs(List.of(
                                DialogInput.bool(
                                        "tab_enabled",
                                        Component.text("Tab List Integration"),
                                        tabEnabled,
                                        "Enabled",
                                        "Disabled"),
                                DialogInput.bool(
                                        "small_caps",
                                        Component.text("Small Caps in Chat Messages"),
                                        smallCaps,
                                        "Enabled",
                                        "Disabled"),
                                DialogInput.bool(
                                        "show_on_join",
                                        Component.text("Show Rank Prefix on Join"),
                                        showOnJoin,
                                        "Enabled",
                                        "Disabled")))
                        .build())
                .type(DialogType.multiAction(List.of(
                        ActionButton.create(
                                Component.text("Apply Original Style"),
                                Component.text("Classic yellow tags: [#1], [#2], [UNRANKED]"),
                                150,
                                io.papermc.paper.registry.data.dialog.action.DialogAction.customClick(
                                        (view, audience) -> {
                                            // The callback receives a generic audience. Only a
                                            // player can run the command and see the reopened
                                            // dialog, so any other audience is ignored and nothing
                                            // is saved.
                                            if (audience instanceof Player p) {
                                                // Saving first stores the toggles the player
                                                // changed, and writes them to disk, before the
                                                // preset command runs and before the dialog is
                                                // rebuilt from config; otherwise the rebuilt dialog
                                                // would show the old values.
                                                saveToggles(view);
                                                // The command runs as the clicking player, so that
                                                // player's own permissions for it apply.
                                                p.performCommand("rsmp original");
                                                // Each call to open builds new callbacks, so the
                                                // single-use limit on this button does not carry
                                                // over to the reopened dialog.
                                                open(p); // Reopen to show updated state
                                            }
                                        },
                                        ClickCallback.Options.builder().uses(1).build()
                                )),
                        ActionButton.create(
                                Component.text("Apply Modern Gradients"),
                                Component.text("RGB gradients: Gold, Silver, Lime, Purple"),
                                150,
                                io.papermc.paper.registry.data.dialog.action.DialogAction.customClick(
                                        (view, audience) -> {
                                            // Same sequence as the original preset: store the
                                            // toggles, run the modern preset command as the
                                            // player, then reopen with fresh callbacks.
                                            if (audience instanceof Player p) {
                                                saveToggles(view);
                                                p.performCommand("rsmp modern");
                                                open(p); // Reopen to show updated state
                                            }
                                        },
                                        ClickCallback.Options.builder().uses(1).build()
                                )),
                        ActionButton.create(
                                Component.text("Save Settings"),
                                Component.text("Saves toggles to config.yml"),
                                150,
                                io.papermc.paper.registry.data.dialog.action.DialogAction.customClick(
                                        (view, audience) -> {
                                            // Saves without reopening. Because of uses(1), a
                                            // second click on this same dialog instance does not
                                            // run the save again.
                                            if (audience instanceof Player p) {
                                                saveToggles(view);
                                                p.sendMessage(Component.text("Style settings saved!"));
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
                                            // Toggles are saved here too, so going back to the
                                            // main menu keeps changes. The Close button has no
                                            // action and so does not save them.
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
        // getBoolean yields null when the key is missing from the response. The checks below rely
        // on that to leave the stored value untouched.
        Boolean tabEnabled = view.getBoolean("tab_enabled");
        Boolean smallCaps = view.getBoolean("small_caps");
        Boolean showOnJoin = view.getBoolean("show_on_join");

        if (tabEnabled != null) {
            plugin.getConfig().set("tab-integration.enabled", tabEnabled);
        }
        if (smallCaps != null) {
            plugin.getConfig().set("small-caps-messages", smallCaps);
        }
        if (showOnJoin != null) {
            plugin.getConfig().set("rank-display.show-on-join", showOnJoin);
        }

        // This runs even when every value was null, so each button that calls saveToggles rewrites
        // the file from the in-memory config.
        plugin.saveConfig();
    }
}
