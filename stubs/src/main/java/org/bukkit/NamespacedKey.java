// Stand-in for the Paper API: a namespaced key (namespace:key), as Paper's, an Adventure Key.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(@NotNull String namespace, @NotNull String key) {
        // The namespace and key are not checked; Bukkit's constructor throws
        // IllegalArgumentException for characters outside its allowed sets.
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(@NotNull Plugin plugin, @NotNull String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(@NotNull String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "namespace:key" or "key" (minecraft namespace); null when malformed. */
    public static NamespacedKey fromString(@NotNull String string) {
        // Null or empty input gives null here; Bukkit's fromString throws IllegalArgumentException
        // for it.
        if (string == null || string.isEmpty()) return null;
        String[] parts = string.split(":", -1);
        if (parts.length > 2) return null;
        String ns = parts.length == 2 ? parts[0] : MINECRAFT;
        String k = parts.length == 2 ? parts[1] : parts[0];
        if (ns.isEmpty()) ns = MINECRAFT;
        if (k.isEmpty() || !ns.matches("[a-z0-9._-]+") || !k.matches("[a-z0-9/._-]+")) return null;
        return new NamespacedKey(ns, k);
    }

    public @NotNull String getNamespace() { return namespace; }
    public @NotNull String getKey() { return key; }
    @Override public @NotNull String namespace() { return namespace; }
    @Override public @NotNull String value() { return key; }
    @Override public @NotNull String asString() { return namespace + ":" + key; }

    @Override public boolean equals(Object o) {
        return o instanceof Key k && namespace.equals(k.namespace()) && key.equals(k.value());
    }
    @Override public int hashCode() { return Objects.hash(namespace, key); }
    @Override public String toString() { return asString(); }
}
