// Stand-in for PlaceholderAPI: a plug-in named "PlaceholderAPI" that the console can put on the server
// (plugin.yml main: me.clip.placeholderapi.PlaceholderAPIPlugin), so the plug-in registers its expansion;
// the console's `papi <name> <text>` verb then calls PlaceholderAPI.setPlaceholders.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
}
