// Stand-in for the Paper API (1.21.6+): a dialog screen, shown with Audience.showDialog.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;
import org.bukkit.craftbukkit.dialog.CraftDialog;

public interface Dialog extends DialogLike {
    /** Builds a dialog from factory.empty().base(...).type(...). */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        return CraftDialog.create(value);
    }
}
