// Stand-in for the Paper API: an input field of a dialog, read back by its key.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();

    Component label();

    static BooleanDialogInput bool(String key, Component label, boolean initial, String onTrue, String onFalse) {
        return new BooleanDialogInput(key, label, initial, onTrue, onFalse);
    }

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }

    static NumberRangeDialogInput.Builder numberRange(String key, Component label, float start, float end) {
        return new NumberRangeDialogInput.Builder(key, label, start, end);
    }
}
