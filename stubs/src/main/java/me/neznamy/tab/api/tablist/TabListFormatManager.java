// Stand-in for TAB's API (me.neznamy.tab.api.tablist.TabListFormatManager): keeps the prefix and
// suffix set for each player, as TAB would show them in the tab list ('&' and '&#RRGGBB' codes).
package me.neznamy.tab.api.tablist;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.neznamy.tab.api.TabPlayer;

public class TabListFormatManager {

    private final Map<UUID, String> prefixes = new ConcurrentHashMap<>();
    private final Map<UUID, String> suffixes = new ConcurrentHashMap<>();

    /** Null resets the value to TAB's own (none here). */
    public void setPrefix(TabPlayer player, String prefix) {
        put(prefixes, player, prefix);
    }

    public void setSuffix(TabPlayer player, String suffix) {
        put(suffixes, player, suffix);
    }

    public String getCustomPrefix(TabPlayer player) {
        return prefixes.get(player.getUniqueId());
    }

    public String getCustomSuffix(TabPlayer player) {
        return suffixes.get(player.getUniqueId());
    }

    private static void put(Map<UUID, String> values, TabPlayer player, String value) {
        if (value == null) {
            values.remove(player.getUniqueId());
        } else {
            values.put(player.getUniqueId(), value);
        }
    }
}
