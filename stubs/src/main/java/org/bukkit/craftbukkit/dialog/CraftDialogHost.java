// Stand-in server: the player's side of dialogs for the console: prints a dialog as its player sees it and
// presses its buttons with input values, running the button's action.
package org.bukkit.craftbukkit.dialog;

import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;

public final class CraftDialogHost {
    /** How often each action has run, against its ClickCallback.Options uses. */
    private static final Map<DialogAction, Integer> USES = Collections.synchronizedMap(new WeakHashMap<>());

    private CraftDialogHost() { }

    /**
     * The lines "[name] dialog: ..." showing the dialog: title, body lines, inputs with key and current value,
     * then the buttons numbered from 1 (the exit button last).
     */
    public static List<String> describe(String playerName, DialogLike dialog) {
        CraftDialog d = (CraftDialog) dialog;
        String prefix = "[" + playerName + "] dialog: ";
        List<String> lines = new ArrayList<>();
        lines.add(prefix + plain(d.base().title()));
        for (DialogBody body : d.base().body()) lines.add(prefix + "  " + plain(body.contents()));
        for (DialogInput input : d.base().inputs()) {
            String shown = "  input " + input.key() + " (" + plain(input.label()) + ") = ";
            if (input instanceof BooleanDialogInput b) {
                shown += b.initial() + " [" + b.onTrue() + "/" + b.onFalse() + "]";
            } else if (input instanceof NumberRangeDialogInput n) {
                shown += n.initial() + " [" + n.start() + " to " + n.end() + (n.step() != null ? " step " + n.step() : "") + "]";
            } else if (input instanceof TextDialogInput t) {
                shown += "\"" + t.initial() + "\"";
            }
            lines.add(prefix + shown);
        }
        List<ActionButton> buttons = buttons(d);
        for (int i = 0; i < buttons.size(); i++) {
            ActionButton b = buttons.get(i);
            lines.add(prefix + "  [" + (i + 1) + "] " + plain(b.label()) + (b.tooltip() != null ? " - " + plain(b.tooltip()) : ""));
        }
        return lines;
    }

    /**
     * Presses a button as the player would. args: the button (its number as describe shows it, or its label,
     * ignoring case) and any key=value words for the inputs; inputs not given keep their initial values. The
     * dialog is closed (player.closeDialog()), then the button's action runs with the player as audience, once
     * per allowed use. Run it on the server thread. Returns the line to print; throws
     * IllegalArgumentException for an unknown button, an unknown input key or a bad value.
     */
    public static String press(Player player, DialogLike dialog, String args) {
        CraftDialog d = (CraftDialog) dialog;
        Map<String, Object> values = new LinkedHashMap<>();
        for (DialogInput input : d.base().inputs()) values.put(input.key(), initial(input));
        List<String> words = new ArrayList<>();
        for (String word : args.trim().split("\\s+")) {
            int eq = word.indexOf('=');
            DialogInput input = eq > 0 ? find(d.base(), word.substring(0, eq)) : null;
            if (input == null && eq > 0) throw new IllegalArgumentException("No input with key " + word.substring(0, eq));
            if (input != null) values.put(input.key(), parse(input, word.substring(eq + 1)));
            else if (!word.isEmpty()) words.add(word);
        }
        ActionButton button = button(d, String.join(" ", words));
        player.closeDialog();
        String line = "[" + player.getName() + "] dialog: pressed " + plain(button.label());
        DialogAction action = button.action();
        if (action == null) return line;
        int allowed = action.options() != null ? action.options().uses() : ClickCallback.UNLIMITED_USES;
        int used = USES.merge(action, 1, Integer::sum);
        if (allowed != ClickCallback.UNLIMITED_USES && used > allowed) return line + " (its action was already used)";
        action.callback().accept(new ResponseView(values), player);
        return line;
    }

    private static List<ActionButton> buttons(CraftDialog d) {
        List<ActionButton> buttons = new ArrayList<>(d.type().actions());
        if (d.type().exitAction() != null) buttons.add(d.type().exitAction());
        return buttons;
    }

    private static ActionButton button(CraftDialog d, String which) {
        List<ActionButton> buttons = buttons(d);
        if (which.matches("\\d+")) {
            int n = Integer.parseInt(which);
            if (n >= 1 && n <= buttons.size()) return buttons.get(n - 1);
        }
        for (ActionButton b : buttons) {
            if (plain(b.label()).equalsIgnoreCase(which)) return b;
        }
        throw new IllegalArgumentException("No button " + which + " (1-" + buttons.size() + " or a label)");
    }

    private static DialogInput find(DialogBase base, String key) {
        for (DialogInput input : base.inputs()) {
            if (input.key().equals(key)) return input;
        }
        return null;
    }

    private static Object initial(DialogInput input) {
        if (input instanceof BooleanDialogInput b) return b.initial();
        if (input instanceof NumberRangeDialogInput n) return n.initial();
        return ((TextDialogInput) input).initial();
    }

    /** Toggles take true/false, on/off, yes/no or their shown texts; sliders snap to their range and step. */
    private static Object parse(DialogInput input, String value) {
        if (input instanceof BooleanDialogInput b) {
            String v = value.toLowerCase(Locale.ROOT);
            if (List.of("true", "on", "yes", "1", b.onTrue().toLowerCase(Locale.ROOT)).contains(v)) return true;
            if (List.of("false", "off", "no", "0", b.onFalse().toLowerCase(Locale.ROOT)).contains(v)) return false;
            throw new IllegalArgumentException("Input " + input.key() + " takes true or false, not " + value);
        }
        if (input instanceof NumberRangeDialogInput n) {
            float v;
            try {
                v = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Input " + input.key() + " takes a number, not " + value);
            }
            if (n.step() != null && n.step() > 0) v = n.start() + Math.round((v - n.start()) / n.step()) * n.step();
            return Math.max(Math.min(n.start(), n.end()), Math.min(Math.max(n.start(), n.end()), v));
        }
        return value;
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private record ResponseView(Map<String, Object> values) implements DialogResponseView {
        @Override public String getText(String key) { return values.get(key) instanceof String s ? s : null; }
        @Override public Boolean getBoolean(String key) { return values.get(key) instanceof Boolean b ? b : null; }
        @Override public Float getFloat(String key) { return values.get(key) instanceof Float f ? f : null; }
    }
}
