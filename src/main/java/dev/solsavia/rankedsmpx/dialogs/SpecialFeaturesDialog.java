/*
 * Shows a settings dialog with four toggles bound to dragon-egg-locator and spear keys in the
 * plugin config. Its buttons save the toggles, give the clicking player a dragon egg or a spear,
 * or go back to the main menu. Save and Back both run the same save routine, which copies each
 * submitted toggle into the config and writes the file. The give buttons and Close do not save, so
 * toggle values are written only through Save or Back.
 */
package dev.solsavia.rankedsmpx.dialogs;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Special Item Settings dialog for locator and spear management.
 */
public final class SpecialFeaturesDialog {

    private final RankedSMPXPlugin plugin;

    public SpecialFeaturesDialog(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(@NotNull Player player) {
        // Initial toggle values come from the config, with defaults used when a key is missing:
        // locator on, storage prevention on, drop prevention off, spear on.
        FileConfiguration config = plugin.getConfig();
        boolean locatorEnabled = config.getBoolean("dragon-egg-locator.enabled", true);
        boolean eggStorage = config.getBoolean("dragon-egg-locator.prevent-storage", true);
        boolean eggDrop = config.getBoolean("dragon-egg-locator.prevent-drop", false);
        boolean spearEnabled = config.getBoolean("spear.enabled", true);

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Special Items & Features"))
                        .body(List.of(
                                DialogBody.plainMessage(Component.text("Configure Waypoint HUD Dragon Egg Locator and custom items.")),
                                DialogBody.plainMessage(Component.text("Changes are saved to config.yml immediately."))
                        ))
                        .inputs(List.of(
                                DialogInput.bool("locator_enabled", Component.text("Enable Dragon Egg Locator Bar"), locatorEnabled, "Enabled", "Disabled"),
                                DialogInput.bool("egg_storage", Component.text("Prevent Egg container storage"), eggStorage, "Enabled", "Disabled"),
                                DialogInput.bool("egg_drop", Component.text("Prevent Egg dropping (Q key)"), eggDrop, "Enabled", "Disabled"),
                                DialogInput.bool("spear_enabled", Component.text("Enable Diamond Spear (1.21.11+)"), spearEnabled, "Enabled", "Disabled")
                        ))
                        .build())
                .type(DialogType.multiAction(List.of(
                        ActionButton.create(
                                Component.text("Save Settings"),
                                Component.text("Saves locator and item settings to config.yml"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        // The player is told only after save returns, so the
                                        // message follows a completed saveConfig call.
                                        save(response);
                                        p.sendMessage(Component.text("Settings saved to config.yml."));
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Give Dragon Egg"),
                                Component.text("Spawns a Dragon Egg into your inventory"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        // Adds a new stack of one plain DRAGON_EGG; no toggle
                                        // value is read or saved on this path.
                                        p.getInventory().addItem(new ItemStack(Material.DRAGON_EGG));
                                        p.sendMessage(Component.text("Dragon Egg added to your inventory!"));
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Give Diamond Spear"),
                                Component.text("Spawns the custom Diamond Spear (1.21.11+)"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        // Runs as the clicking player, so that player's permission
                                        // for rsmp spear applies.
                                        p.performCommand("rsmp spear");
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("« Back to Menu"),
                                Component.text("Return to the main Admin Dashboard"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        // Saving before navigating keeps the toggle edits made
                                        // before leaving through Back.
                                        save(response);
                                        plugin.getDialogManager().openMainMenu(p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        )
                ), ActionButton.create(
                        Component.text("Close"),
                        Component.text("Close dialog"),
                        100,
                        null
                ), 2))
        );
        player.showDialog(dialog);
    }

    /**
     * Each key mirrors an input id from open, and a null value leaves its config entry unchanged.
     * For example, if only egg_drop came back as true, prevent-drop becomes true and the other
     * three keys keep their values.
     */
    private void save(DialogResponseView response) {
        Boolean locatorEnabled = response.getBoolean("locator_enabled");
        Boolean eggStorage = response.getBoolean("egg_storage");
        Boolean eggDrop = response.getBoolean("egg_drop");
        Boolean spearEnabled = response.getBoolean("spear_enabled");

        if (locatorEnabled != null) {
            plugin.getConfig().set("dragon-egg-locator.enabled", locatorEnabled);
        }
        if (eggStorage != null) {
            plugin.getConfig().set("dragon-egg-locator.prevent-storage", eggStorage);
        }
        if (eggDrop != null) {
            plugin.getConfig().set("dragon-egg-locator.prevent-drop", eggDrop);
        }
        if (spearEnabled != null) {
            plugin.getConfig().set("spear.enabled", spearEnabled);
        }

        // Runs even when no value changed, so every call rewrites the config file from the
        // in-memory configuration.
        plugin.saveConfig();
    }
}
