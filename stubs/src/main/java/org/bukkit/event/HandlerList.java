// Stand-in for the Paper API: per-event-class handler list token. The stand-in server keeps the registered
// handlers itself (org.bukkit.craftbukkit.plugin.CraftPluginManager) and matches them by event class.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterEvents(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        Bukkit.getPluginManager().unregisterEvents(plugin);
    }
}
