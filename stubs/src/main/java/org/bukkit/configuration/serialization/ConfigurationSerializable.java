// Stand-in for the Paper API: an object that can be written as a map (and read back by
// ConfigurationSerialization through a static deserialize(Map) or valueOf(Map) method or a Map constructor).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
