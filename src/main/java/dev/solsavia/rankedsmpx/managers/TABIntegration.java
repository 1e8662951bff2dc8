package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts rank prefixes into the TAB plugin's tab list and name tags, when TAB is installed and
 * tab-integration.enabled is on. Without TAB every method does nothing.
 */
public class TABIntegration {

    private final RankedSMPXPlugin plugin;
    private boolean hooked;

    public TABIntegration(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public boolean isHooked() {
        return hooked;
    }

    /** Checks again for TAB and the config switch, then refreshes everyone when hooked. */
    public void reload() {
        hooked = Bukkit.getPluginManager().getPlugin("TAB") != null
                && plugin.getConfig().getBoolean("tab-integration.enabled", true);
        if (hooked) {
            plugin.getLogger().info("Hooked into TAB");
            updateAllPlayers();
        }
    }

    public void updatePlayer(@NotNull Player player) {
        if (!hooked) {
            return;
        }
        Integer rank = plugin.getRankManager().getRank(player.getUniqueId());
        boolean blacklisted = plugin.getDatabaseManager().isBlacklisted(player.getUniqueId());
        MessageManager messages = plugin.getMessageManager();
        apply(player, messages.getRankPrefixLegacy(rank, blacklisted), messages.getRankSuffixLegacy(rank, blacklisted));
    }

    public void updateAllPlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayer(player);
        }
    }

    /** Hands the player's prefix and suffix back to TAB's own configuration. */
    public void clearPlayer(@NotNull Player player) {
        if (hooked) {
            apply(player, null, null);
        }
    }

    // TAB reads '&' and '&#RRGGBB' codes itself; null resets a value to TAB's configured one.
    private void apply(Player player, @Nullable String prefix, @Nullable String suffix) {
        try {
            TabAPI api = TabAPI.getInstance();
            TabPlayer tabPlayer = api.getPlayer(player.getUniqueId());
            // TAB loads joining players on its own schedule; until then there is nothing to set.
            if (tabPlayer == null) {
                return;
            }
            TabListFormatManager tabList = api.getTabListFormatManager();
            if (tabList != null) {
                tabList.setPrefix(tabPlayer, prefix);
                tabList.setSuffix(tabPlayer, suffix);
            }
            NameTagManager nameTags = api.getNameTagManager();
            if (nameTags != null) {
                nameTags.setPrefix(tabPlayer, prefix);
                nameTags.setSuffix(tabPlayer, suffix);
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to update TAB for " + player.getName() + ": " + t.getMessage());
        }
    }
}
