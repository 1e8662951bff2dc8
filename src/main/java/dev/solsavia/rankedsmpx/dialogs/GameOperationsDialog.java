/*
 * Shows the season control dialog. It has a status line, one toggle bound to the auto-assign-ranks
 * config key, and buttons that start or stop the season through the rsmp command, play the rank
 * reveal animation, or return to the main menu. Start, Stop and Back first write the toggle's
 * submitted value to the config and save it, so a toggle change is kept only when one of those
 * buttons is pressed. The reveal test reads the caller's rank and passes it to the animation
 * without touching the config.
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

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Dialog to manage season starting, stopping, and triggers.
 */
public final class GameOperationsDialog {

    private final RankedSMPXPlugin plugin;

    public GameOperationsDialog(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(@NotNull Player player) {
        // State is read once before building, so the status text and the toggle's initial value
        // are fixed for this showing.
        boolean isGameActive = plugin.getGameManager().isGameActive();
        int rankedCount = plugin.getRankManager().getAllRanks().size();
        // With a default of true, a missing key shows the toggle as Enabled.
        boolean autoAssign = plugin.getConfig().getBoolean("auto-assign-ranks", true);

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Game Operations"))
                        .body(List.of(
                                DialogBody.plainMessage(Component.text("Season Status: " + (isGameActive ? "ACTIVE" : "INACTIVE") + " | Ranked Players: " + rankedCount + "/20")),
                                DialogBody.plainMessage(Component.text("Configure season lifecycle and toggle automated player assignment."))
                        ))
                        .inputs(List.of(
                                DialogInput.bool("auto_assign", Component.text("Auto-assign ranks on join"), autoAssign, "Enabled", "Disabled")
                        ))
                        .build())
                .type(DialogType.multiAction(List.of(
                        ActionButton.create(
                                Component.text("Start Season"),
                                Component.text("Randomly assigns ranks 1-20 and begins season"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        // The setting is written before the command runs.
                                        // performCommand runs rsmp as the clicking player, so that
                                        // player's own permission for the command applies.
                                        saveAutoAssign(response);
                                        p.performCommand("rsmp start");
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Stop Season"),
                                Component.text("Wipes ranks, resets health and extra inventories"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        saveAutoAssign(response);
                                        p.performCommand("rsmp stop");
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Test Reveal Animation"),
                                Component.text("Plays the rank reveal title animation on yourself"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        // getRank returns null for an unranked player, and the
                                        // animation then plays with rank 1; an unranked admin
                                        // therefore sees the rank 1 reveal. The toggle value is
                                        // not saved on this path.
                                        Integer rank = plugin.getRankManager().getRank(p.getUniqueId());
                                        plugin.getRankRevealAnimation().startAnimation(p, rank != null ? rank : 1);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("« Back to Menu"),
                                Component.text("Return to the main Admin Dashboard"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        saveAutoAssign(response);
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
     * The key matches the input id declared in open. Null means the response carried no value for
     * it, and then neither the config nor the file is touched; a non-null value is set and saved
     * to disk at once.
     */
    private void saveAutoAssign(DialogResponseView response) {
        Boolean autoAssign = response.getBoolean("auto_assign");
        if (autoAssign != null) {
            plugin.getConfig().set("auto-assign-ranks", autoAssign);
            plugin.saveConfig();
        }
    }
}
