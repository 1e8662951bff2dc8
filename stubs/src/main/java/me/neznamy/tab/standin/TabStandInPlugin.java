// Stand-in for the TAB plug-in: a plug-in named "TAB" that the console can put on the server, so
// the plug-in's TAB hook runs. While enabled it serves TabAPI; the console's `tab <name>` verb
// reads what was set through the static getters.
package me.neznamy.tab.standin;

import java.util.UUID;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class TabStandInPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        TabAPI.setInstance(new TabAPI());
    }

    @Override
    public void onDisable() {
        TabAPI.setInstance(null);
    }

    /** The tab-list prefix set for an online player, or null when none (or TAB is off). */
    public static String getTabListPrefix(UUID uniqueId) {
        TabPlayer player = tabPlayer(uniqueId);
        return player == null ? null : TabAPI.getInstance().getTabListFormatManager().getCustomPrefix(player);
    }

    /** The tab-list suffix set for an online player, or null when none (or TAB is off). */
    public static String getTabListSuffix(UUID uniqueId) {
        TabPlayer player = tabPlayer(uniqueId);
        return player == null ? null : TabAPI.getInstance().getTabListFormatManager().getCustomSuffix(player);
    }

    private static TabPlayer tabPlayer(UUID uniqueId) {
        TabAPI api = TabAPI.getInstance();
        return api == null ? null : api.getPlayer(uniqueId);
    }
}
