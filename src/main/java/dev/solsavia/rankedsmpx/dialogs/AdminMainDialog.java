/*
 * Builds and shows the top-level admin menu as a Paper dialog. The menu has a status line read
 * from the game and rank managers, six category buttons laid out in two columns, and a Close
 * button. Each category button's callback passes the clicking player to the plugin's dialog
 * manager, which opens the matching category dialog, so this class only routes and changes no
 * state itself. The dialog is rebuilt on every call to open, so the status always reflects the
 * values at the moment it is shown.
 */
package dev.solsavia.rankedsmpx.dialogs;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Main dialog acting as the central navigation dashboard for RankedSMPX.
 */
public final class AdminMainDialog {

    /**
     * Used to read game and rank state and to reach the dialog manager. The dialog manager creates
     * this object once and reuses it, so the same plugin reference serves every opening.
     */
    private final RankedSMPXPlugin plugin;

    public AdminMainDialog(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(@NotNull Player player) {
        // Both values are read once before building, so the body text is fixed for this showing
        // and does not refresh while the dialog stays open. For example, 7 ranked players during a
        // running season render as "Status: ACTIVE | Ranked Players: 7/20 | Version: ...". The /20
        // is literal text, not read from any setting.
        boolean isGameActive = plugin.getGameManager().isGameActive();
        int rankedCount = plugin.getRankManager().getAllRanks().size();

        // Starting from empty() means the whole dialog is defined here: the base holds the title
        // and body, and the type holds the buttons.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("RankedSMP Admin Dashboard"))
                        .body(List.of(
                                DialogBody.plainMessage(Component.text("Status: " + (isGameActive ? "ACTIVE" : "INACTIVE")
                                        + " | Ranked Players: " + rankedCount + "/20"
                                        + " | Version: " + plugin.getDescription().getVersion())),
                                DialogBody.plainMessage(Component.text("Select a management category below to configure features or manage players:"))
                        ))
                        .build())
                .type(DialogType.multiAction(List.of(
                        ActionButton.create(
                                Component.text("Game Operations"),
                                Component.text("Start/stop seasons, test animations, and toggle auto-assign"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    // The callback receives a generic audience, so the pattern
                                    // check limits navigation to players and silently ignores any
                                    // other audience. The uses(1) option lets each button's
                                    // callback run only once for this built dialog.
                                    if (audience instanceof Player p) {
                                        plugin.getDialogManager().openGameOperations(p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Rank Management"),
                                Component.text("Assign ranks 1-20, remove ranks, inspect inventories, blacklist"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    // The destination depends only on which manager method is
                                    // called here. Adding a category therefore needs both a new
                                    // button and a matching method on the dialog manager.
                                    if (audience instanceof Player p) {
                                        plugin.getDialogManager().openRankManagement(p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Hierarchy Hammer"),
                                Component.text("Configure dash cooldowns, combos, mace smash, and particles"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        plugin.getDialogManager().openHammerSettings(p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Special Items"),
                                Component.text("Configure Dragon Egg Locator HUD bar and custom spears"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        plugin.getDialogManager().openSpecialFeatures(p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Styles & Displays"),
                                Component.text("Original style, Modern gradient presets, Tab list formatting"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        plugin.getDialogManager().openStyles(p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("System & Config"),
                                Component.text("Reload configs, toggle debug logging, and sync LuckPerms"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        plugin.getDialogManager().openSystemConfig(p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        )
                ), ActionButton.create(
                        Component.text("Close"),
                        Component.text("Close dashboard"),
                        100,
                        null
                ), 2))
        );
        // The final argument 2 of multiAction lays the category buttons out in two columns. The
        // Close button is given a null action, so pressing it runs no callback in this plugin.
        player.showDialog(dialog);
    }
}
