// Stand-in for TAB's API (me.neznamy.tab.api.TabAPI): only what the plug-in's TABIntegration calls.
// The stand-in TAB plug-in (me.neznamy.tab.standin.TabStandInPlugin) installs the instance while it is enabled.
package me.neznamy.tab.api;

import java.util.UUID;

import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class TabAPI {

    private static TabAPI instance;

    private final TabListFormatManager tabListFormatManager = new TabListFormatManager();
    private final NameTagManager nameTagManager = new NameTagManager();

    /** Null while no TAB plug-in is enabled. */
    public static TabAPI getInstance() {
        return instance;
    }

    /** Host side: set by the stand-in TAB plug-in on enable, cleared on disable. */
    public static void setInstance(TabAPI api) {
        instance = api;
    }

    /** TAB knows every online player; null for anyone else. */
    public TabPlayer getPlayer(UUID uniqueId) {
        Player player = Bukkit.getPlayer(uniqueId);
        return player == null ? null : new TabPlayer(player.getUniqueId(), player.getName());
    }

    public TabListFormatManager getTabListFormatManager() {
        return tabListFormatManager;
    }

    public NameTagManager getNameTagManager() {
        return nameTagManager;
    }
}
