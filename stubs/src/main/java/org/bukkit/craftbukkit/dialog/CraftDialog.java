// Stand-in server: a built dialog (base and type), as Dialog.create makes it.
package org.bukkit.craftbukkit.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;

/**
 * Collects a base and a type through the builder lambda and throws IllegalStateException when
 * either is still missing afterwards.
 */
public record CraftDialog(DialogBase base, DialogType type) implements Dialog, DialogRegistryEntry {
    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        Builder builder = new Builder();
        value.accept(() -> builder);
        if (builder.base == null || builder.type == null) throw new IllegalStateException("A dialog needs a base and a type");
        return new CraftDialog(builder.base, builder.type);
    }

    private static final class Builder implements DialogRegistryEntry.Builder {
        private DialogBase base;
        private DialogType type;

        @Override
        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        @Override
        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
