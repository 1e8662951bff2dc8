// Stand-in for the Paper API: the serializable form of a ConfigurationSerializable in object streams.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

final class Wrapper implements Serializable {
    private static final long serialVersionUID = -986209235411767547L;

    final LinkedHashMap<String, Object> map;

    private Wrapper(LinkedHashMap<String, Object> map) { this.map = map; }

    static Wrapper newWrapper(ConfigurationSerializable obj) {
        // The map is a mutable LinkedHashMap here, while Bukkit builds an immutable map for the
        // wrapper.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(obj.getClass()));
        map.putAll(obj.serialize());
        return new Wrapper(map);
    }
}
