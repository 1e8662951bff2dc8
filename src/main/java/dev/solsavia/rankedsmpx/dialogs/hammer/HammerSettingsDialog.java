/*
 * Presents every hierarchy-hammer config value as either an on/off input or a slider and writes
 * the submitted set back as one batch. open reads each value from the plugin config with a
 * fallback default and builds the inputs through the toggle and number helpers. The Save button
 * hands the response to save, which turns each input into a string keyed by its full config path
 * and passes the whole map to the config updater. The plugin is reloaded only when the updater
 * reports success; otherwise the player gets an error message and the reload is skipped. Cancel
 * closes without saving.
 */
package dev.solsavia.rankedsmpx.dialogs.hammer;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Dialog for viewing and editing Hierarchy Hammer settings.
 */
public final class HammerSettingsDialog {

    /**
     * The trailing dot lets plain concatenation form nested keys, e.g. PATH + "mace-smash.enabled"
     * gives "hierarchy-hammer.mace-smash.enabled".
     */
    private static final String PATH = "hierarchy-hammer.";

    /**
     * Supplies the config read in open, plus the config updater and reload used in save.
     */
    private final RankedSMPXPlugin plugin;

    public HammerSettingsDialog(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Dialog input keys such as "auto_start" differ from config keys such as "auto-give-on-start",
     * and save maps each one back by hand. A new setting therefore needs an input here and a
     * matching entry in save, with the same key in both.
     */
    public void open(@NotNull Player player) {
        // Values are read once, when the dialog opens. save writes all fields from the response,
        // so any change made elsewhere in between is overwritten.
        FileConfiguration config = plugin.getConfig();
        // A confirmation dialog has exactly two buttons. Only Save has an action; Cancel's null
        // action closes the dialog without touching the config.
        Dialog dialog = Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("Hierarchy Hammer Settings"))
                        .body(List.of(
                                DialogBody.plainMessage(Component.text("Changes save to config.yml immediately and persist after restart.")),
                                DialogBody.plainMessage(Component.text("BETA / EXPERIMENTAL: Please test settings before using them in a live event."))
                        ))
                        .inputs(List.of(
                                toggle("enabled", "Enable hammer", config.getBoolean(PATH + "enabled", true)),
                                toggle("auto_start", "Auto-give on season start", config.getBoolean(PATH + "auto-give-on-start", false)),
                                toggle("players_only", "Only player hits count", config.getBoolean(PATH + "players-only", true)),
                                number("dash_distance", "Dash distance", 0.5F, 20.0F, 0.5F, config.getDouble(PATH + "dash-distance", 5.0)),
                                number("dash_cooldown", "Dash cooldown (seconds)", 0.0F, 120.0F, 1.0F, config.getDouble(PATH + "dash-cooldown", 0.0)),
                                number("item_cooldown", "Item cooldown (seconds)", 0.0F, 120.0F, 1.0F, config.getDouble(PATH + "dash-item-cooldown", 10.0)),
                                number("air_time", "Dash air time (ticks)", 0.0F, 200.0F, 1.0F, config.getDouble(PATH + "dash-air-time", 15.0)),
                                number("slow_fall", "Slow Falling strength", 0.0F, 5.0F, 1.0F, config.getDouble(PATH + "dash-slow-fall-strength", 3.0)),
                                number("dash_speed", "Dash speed", 0.1F, 2.5F, 0.1F, config.getDouble(PATH + "dash-speed", 1.0)),
                                toggle("require_landing", "Require landing before dash", config.getBoolean(PATH + "require-landing", true)),
                                number("combo_required", "Combo hits required", 1.0F, 10.0F, 1.0F, config.getDouble(PATH + "combo-required", 3.0)),
                                number("combo_damage", "Combo damage multiplier", 0.1F, 10.0F, 0.1F, config.getDouble(PATH + "combo-damage-multiplier", 2.0)),
                                number("combo_explosion", "Combo explosion power", 0.0F, 10.0F, 0.1F, config.getDouble(PATH + "combo-explosion-power", 2.0)),
                                number("combo_reset", "Combo reset time (seconds)", 1.0F, 120.0F, 1.0F, config.getDouble(PATH + "combo-reset-time", 5.0)),
                                number("miss_cooldown", "Miss cooldown (seconds)", 0.0F, 120.0F, 1.0F, config.getDouble(PATH + "miss-cooldown", 10.0)),
                                toggle("smash_enabled", "Enable mace smash", config.getBoolean(PATH + "mace-smash.enabled", true)),
                                number("smash_damage", "Mace smash damage multiplier", 0.1F, 10.0F, 0.1F, config.getDouble(PATH + "mace-smash.damage-multiplier", 2.0)),
                                number("smash_fall", "Minimum smash fall distance", 0.0F, 40.0F, 0.5F, config.getDouble(PATH + "mace-smash.min-fall-distance", 1.5)),
                                toggle("particles", "Enable particles", config.getBoolean(PATH + "particles.enabled", true)),
                                toggle("prevent_storage", "Prevent container storage", config.getBoolean(PATH + "prevent-storage", true)),
                                toggle("prevent_drop", "Prevent dropping", config.getBoolean(PATH + "prevent-drop", false))
                        ))
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.create(
                                Component.text("Save Settings"),
                                Component.text("Save all Hammer settings to config.yml"),
                                150,
                                DialogAction.customClick((view, audience) -> {
                                    // Only a player can receive the result messages, so other
                                    // audiences are ignored. uses(1) lets this dialog's Save run
                                    // once.
                                    if (audience instanceof Player submittingPlayer) {
                                        save(view, submittingPlayer);
                                    }
                                }, ClickCallback.Options.builder().uses(1).build())),
                        ActionButton.create(
                                Component.text("Cancel"),
                                Component.text("Discard changes"),
                                150,
                                null))));
        player.showDialog(dialog);
    }

    /**
     * Every field is written, not only the ones that changed. LinkedHashMap keeps insertion order,
     * so the updater receives the keys in the same order as the inputs.
     */
    private void save(@NotNull DialogResponseView view, @NotNull Player player) {
        Map<String, String> values = new LinkedHashMap<>();
        // bool turns a missing answer into false, so a response without "enabled" would store the
        // hammer as disabled.
        values.put(PATH + "enabled", String.valueOf(bool(view, "enabled")));
        values.put(PATH + "auto-give-on-start", String.valueOf(bool(view, "auto_start")));
        values.put(PATH + "players-only", String.valueOf(bool(view, "players_only")));
        values.put(PATH + "dash-distance", String.valueOf(number(view, "dash_distance")));
        // Fields shown as seconds, ticks, strength or counts go through integer, so a slider value
        // of 14.6 is written as "15". Fields read with number keep a decimal form such as "5.0".
        values.put(PATH + "dash-cooldown", String.valueOf(integer(view, "dash_cooldown")));
        values.put(PATH + "dash-item-cooldown", String.valueOf(integer(view, "item_cooldown")));
        values.put(PATH + "dash-air-time", String.valueOf(integer(view, "air_time")));
        values.put(PATH + "dash-slow-fall-strength", String.valueOf(integer(view, "slow_fall")));
        values.put(PATH + "dash-speed", String.valueOf(number(view, "dash_speed")));
        values.put(PATH + "require-landing", String.valueOf(bool(view, "require_landing")));
        values.put(PATH + "combo-required", String.valueOf(integer(view, "combo_required")));
        values.put(PATH + "combo-damage-multiplier", String.valueOf(number(view, "combo_damage")));
        values.put(PATH + "combo-explosion-power", String.valueOf(number(view, "combo_explosion")));
        values.put(PATH + "combo-reset-time", String.valueOf(integer(view, "combo_reset")));
        values.put(PATH + "miss-cooldown", String.valueOf(integer(view, "miss_cooldown")));
        values.put(PATH + "mace-smash.enabled", String.valueOf(bool(view, "smash_enabled")));
        values.put(PATH + "mace-smash.damage-multiplier", String.valueOf(number(view, "smash_damage")));
        values.put(PATH + "mace-smash.min-fall-distance", String.valueOf(number(view, "smash_fall")));
        values.put(PATH + "particles.enabled", String.valueOf(bool(view, "particles")));
        values.put(PATH + "prevent-storage", String.valueOf(bool(view, "prevent_storage")));
        values.put(PATH + "prevent-drop", String.valueOf(bool(view, "prevent_drop")));

        // Values reach the updater as strings, and the boolean result is the only sign of whether
        // the write happened.
        if (!plugin.getConfigUpdater().updateValues(values)) {
            player.sendMessage(Component.text("Hammer settings could not be saved. Your config was left unchanged.",
                    NamedTextColor.RED));
            // Returning here skips the reload, so the plugin keeps running on the settings it
            // already had.
            return;
        }
        // The reload runs only after the updater has reported a successful write.
        plugin.reload();
        player.sendMessage(Component.text("Hierarchy Hammer settings saved to config.yml.", NamedTextColor.GREEN));
    }

    /**
     * All on/off inputs share the same Enabled/Disabled labels; the initial state comes from the
     * config value read in open.
     */
    private static DialogInput toggle(String key, String label, boolean initial) {
        return DialogInput.bool(key, Component.text(label), initial, "Enabled", "Disabled");
    }

    /**
     * min and max bound the slider and step sets its increment. The config's double is narrowed to
     * float for the initial value, and every slider is 300 wide.
     */
    private static DialogInput number(String key, String label, float min, float max, float step,
                                      double initial) {
        return DialogInput.numberRange(key, Component.text(label), min, max)
                .step(step)
                .initial((float) initial)
                .width(300)
                .build();
    }

    private static boolean bool(DialogResponseView view, String key) {
        // Boolean.TRUE.equals treats null the same as false, so a missing key cannot throw during
        // unboxing.
        return Boolean.TRUE.equals(view.getBoolean(key));
    }

    /**
     * Going through Float.toString avoids the error a plain widening cast would add: (double) 1.1f
     * gives 1.100000023841858.
     */
    private static double number(DialogResponseView view, String key) {
        Float value = view.getFloat(key);
        // A missing value becomes 0.0 and is still written. This happens even for fields whose
        // slider minimum is above zero, such as dash distance (0.5). The float's shortest decimal
        // form is kept, so 1.1 is written as 1.1.
        return value == null ? 0.0 : Double.parseDouble(value.toString());
    }

    private static int integer(DialogResponseView view, String key) {
        // Math.round on a float rounds halves upward, so 2.5 becomes 3 and 14.4 becomes 14. A
        // missing value stays 0.
        return Math.round((float) number(view, key));
    }
}
