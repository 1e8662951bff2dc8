/*
 * Shows a player-management dialog with a username text field and a rank slider from 1 to 20. Each
 * button press becomes a command run as the clicking admin: rsmp set with a rank or with unranked,
 * extrainvsee, or rankblacklist add or remove. Every handler reads the username from the response,
 * trims it, and does nothing if it is absent or blank. The blacklist button first asks the
 * database manager whether the named player is listed, and uses the answer to choose between add
 * and remove.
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

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Dialog to search and manage player's ranks.
 */
public final class RankManagementDialog {

    private final RankedSMPXPlugin plugin;

    public RankManagementDialog(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(@NotNull Player player) {
        // Counted once for the header, so the total does not update while the dialog is open.
        int totalRanked = plugin.getRankManager().getAllRanks().size();

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Rank Management"))
                        .body(List.of(
                                DialogBody.plainMessage(Component.text("Total Ranked Players: " + totalRanked + " / 20")),
                                DialogBody.plainMessage(Component.text("Enter a player's username (online or offline) and select rank to assign, remove, or inspect."))
                        ))
                        .inputs(List.of(
                                DialogInput.text("target_player", Component.text("Player Username")).initial(player.getName()).build(),
                                DialogInput.numberRange("target_rank", Component.text("Rank (1-20)"), 1f, 20f).step(1f).initial(1f).width(280).build()
                        ))
                        .build())
                .type(DialogType.multiAction(List.of(
                        ActionButton.create(
                                Component.text("Assign Rank"),
                                Component.text("Sets the player to the selected rank"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    // Each callback passes the whole response to a handler. The
                                    // handlers read the input ids target_player and target_rank
                                    // declared above, so renaming an id means changing both
                                    // places.
                                    if (audience instanceof Player p) {
                                        handleSetRank(response, p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Remove Rank"),
                                Component.text("Sets the player back to UNRANKED"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        handleRemoveRank(response, p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Inspect Extra Inv"),
                                Component.text("Opens the target player's extra inventory"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        handleInspectInv(response, p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("Toggle Blacklist"),
                                Component.text("Adds or removes the player from the rank blacklist"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
                                        handleBlacklist(response, p);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())
                        ),
                        ActionButton.create(
                                Component.text("« Back to Menu"),
                                Component.text("Return to the main Admin Dashboard"),
                                150,
                                DialogAction.customClick((response, audience) -> {
                                    if (audience instanceof Player p) {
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
     * The slider value arrives as a float, and rounding turns it into a whole rank: 7.0 becomes 7,
     * and 12.6 would become 13. If no value comes back the rank defaults to 1, producing a command
     * such as "rsmp set Name 7".
     */
    private void handleSetRank(DialogResponseView response, Player admin) {
        String target = response.getText("target_player");
        Float rankFloat = response.getFloat("target_rank");
        int rank = rankFloat != null ? Math.round(rankFloat) : 1;

        // Absent or blank names are dropped without any message. The trim also strips surrounding
        // spaces from the command argument, so " Name " becomes "Name".
        if (target != null && !target.isBlank()) {
            admin.performCommand("rsmp set " + target.trim() + " " + rank);
        }
    }

    private void handleRemoveRank(DialogResponseView response, Player admin) {
        String target = response.getText("target_player");
        if (target != null && !target.isBlank()) {
            // Uses the same set subcommand, with the word unranked in place of a number.
            admin.performCommand("rsmp set " + target.trim() + " unranked");
        }
    }

    private void handleInspectInv(DialogResponseView response, Player admin) {
        String target = response.getText("target_player");
        if (target != null && !target.isBlank()) {
            // Runs as the admin, so it opens whatever the extrainvsee command shows for the
            // trimmed name.
            admin.performCommand("extrainvsee " + target.trim());
        }
    }

    /**
     * The trimmed name is resolved through Bukkit.getOfflinePlayer to a UUID only for the database
     * lookup. The command itself receives the name, for example "rankblacklist add Name".
     */
    private void handleBlacklist(DialogResponseView response, Player admin) {
        String target = response.getText("target_player");
        if (target != null && !target.isBlank()) {
            // A player already on the blacklist is removed, anyone else is added.
            boolean listed = plugin.getDatabaseManager().isBlacklisted(Bukkit.getOfflinePlayer(target.trim()).getUniqueId());
            admin.performCommand("rankblacklist " + (listed ? "remove " : "add ") + target.trim());
        }
    }
}
