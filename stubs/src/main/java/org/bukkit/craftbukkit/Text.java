// Stand-in server: renders Adventure components and legacy § strings as plain text for printed lines.
package org.bukkit.craftbukkit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {
    private Text() { }

    public static String plain(Component component) {
        return component == null ? "" : plain(PlainTextComponentSerializer.plainText().serialize(component));
    }

    /** Drops legacy colour and format codes (§x). */
    public static String plain(String legacy) {
        return legacy == null ? "" : legacy.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
    }
}
