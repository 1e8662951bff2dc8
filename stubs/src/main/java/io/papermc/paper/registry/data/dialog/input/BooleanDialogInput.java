// Stand-in for the Paper API: a toggle input with the texts shown for on and off.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record BooleanDialogInput(String key, Component label, boolean initial, String onTrue, String onFalse)
        implements DialogInput {
}
