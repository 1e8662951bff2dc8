// Stand-in for the Paper API: values stored on an item by namespaced key and type.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.getComplexType().cast(value));
    }

    /** True when a value of this type is stored under the key. */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    /** The value under the key, or null when there is none of this type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return has(key, type) ? type.getComplexType().cast(values.get(key)) : null;
    }

    public boolean isEmpty() { return values.isEmpty(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** Each value as typed text, as in NBT: 1b, 5, 5L, 1.5d, "text". */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k.asString(), typed(v)));
        return map;
    }

    public static PersistentDataContainer deserialize(Map<String, Object> map) {
        PersistentDataContainer container = new PersistentDataContainer();
        map.forEach((k, v) -> {
            String s = String.valueOf(v);
            Object value = s.startsWith("\"") ? s.substring(1, s.length() - 1)
                    : s.endsWith("b") ? (Object) Byte.parseByte(s.substring(0, s.length() - 1))
                    : s.endsWith("L") ? (Object) Long.parseLong(s.substring(0, s.length() - 1))
                    : s.endsWith("d") ? (Object) Double.parseDouble(s.substring(0, s.length() - 1))
                    : (Object) Integer.parseInt(s);
            container.values.put(NamespacedKey.fromString(k), value);
        });
        return container;
    }

    private static String typed(Object v) {
        return v instanceof Byte ? v + "b" : v instanceof Long ? v + "L" : v instanceof Double ? v + "d"
                : v instanceof String ? "\"" + v + "\"" : String.valueOf(v);
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && values.equals(c.values); }
    @Override public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return serialize().toString(); }
}
