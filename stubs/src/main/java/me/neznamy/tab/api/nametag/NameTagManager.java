// Stand-in for TAB's API (me.neznamy.tab.api.nametag.NameTagManager): name-tag prefix and suffix
// per player, kept the same way as the tab list's.
package me.neznamy.tab.api.nametag;

import me.neznamy.tab.api.tablist.TabListFormatManager;

public class NameTagManager extends TabListFormatManager {
}
