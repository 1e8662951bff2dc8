// Stand-in for the Paper API: a text field input.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Unlike Paper's text input, this stub has no width or maximum length.
 */
public record TextDialogInput(String key, Component label, String initial) implements DialogInput {
    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label, initial);
        }
    }
}
