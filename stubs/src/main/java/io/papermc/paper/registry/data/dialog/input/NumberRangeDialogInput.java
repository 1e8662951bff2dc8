// Stand-in for the Paper API: a slider input from start to end; it starts in the middle unless given a value.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * A record with a public constructor in this stub, whereas in the Paper API this type is an
 * interface obtained through DialogInput.numberRange.
 */
public record NumberRangeDialogInput(String key, Component label, float start, float end, Float initial, Float step, int width)
        implements DialogInput {
    public static final class Builder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private Float initial;
        private Float step;
        private int width = 200;

        Builder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public Builder initial(Float initial) {
            this.initial = initial;
            return this;
        }

        public Builder step(Float step) {
            this.step = step;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public NumberRangeDialogInput build() {
            return new NumberRangeDialogInput(key, label, start, end, initial != null ? initial : (start + end) / 2, step, width);
        }
    }
}
