// Stand-in for the Paper API: a dialog's buttons: a list in columns with an optional exit button, or yes/no.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public record DialogType(List<ActionButton> actions, ActionButton exitAction, int columns) {
    public static DialogType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        return new DialogType(List.copyOf(actions), exitAction, columns);
    }

    public static DialogType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new DialogType(List.of(yesButton, noButton), null, 2);
    }
}
