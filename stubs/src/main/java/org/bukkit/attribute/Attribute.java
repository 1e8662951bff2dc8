// Stand-in for the Paper API: entity attributes, with a player's default value and the allowed range.
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH(20.0, 1.0, 1024.0),
    WAYPOINT_TRANSMIT_RANGE(6.0E7, 0.0, 6.0E7),
    WAYPOINT_RECEIVE_RANGE(6.0E7, 0.0, 6.0E7);

    private final double defaultValue;
    private final double min;
    private final double max;

    Attribute(double defaultValue, double min, double max) {
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    /** A player's default value. */
    public double getDefaultValue() { return defaultValue; }

    double clamp(double value) { return Math.max(min, Math.min(max, value)); }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
