/*
 * Shows a boss bar to each online player holding a dragon egg in either hand, listing every other
 * player in the same world and, optionally, their rounded distance. A repeating task, started from
 * the constructor only when the locator is enabled in config, schedules a per-player check that
 * either refreshes that player's bar or removes it. Bars are kept in a map keyed by player UUID,
 * created lazily on first update and dropped when the egg leaves both hands. Shutdown cancels the
 * task and detaches every bar.
 */
package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Manages the dragon egg locator system
 */
public class DragonEggManager {
    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final ConfigManager configManager;
    /**
     * One bar per player UUID, present only while that player was last seen holding the egg.
     */
    private final Map<UUID, BossBar> activeBars;
    /**
     * Handle returned by SchedulerUtil.runTimer; it stays null when the locator is disabled, which
     * shutdown checks before cancelling.
     */
    private Object updateTask;
    
    public DragonEggManager(@NotNull RankedSMPXPlugin plugin, @NotNull RankManager rankManager,
                          @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.configManager = configManager;
        this.activeBars = new ConcurrentHashMap<>();
        
        // The locator defaults to off when the key is absent, so no task is scheduled and no bars
        // are ever made.
        if (configManager.getConfig().getBoolean("dragon-egg-locator.enabled", false)) {
            startUpdateTask();
        }
    }
    
    private void startUpdateTask() {
        // Period passed to runTimer, defaulting to 20 when unset; the first run uses a delay of 0.
        int interval = configManager.getConfig().getInt("dragon-egg-locator.update-interval", 20);
        
        updateTask = SchedulerUtil.runTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                SchedulerUtil.runForEntity(plugin, player, () -> {
                    // Check if player is holding dragon egg
                    if (player.getInventory().getItemInMainHand().getType() != Material.DRAGON_EGG &&
                        player.getInventory().getItemInOffHand().getType() != Material.DRAGON_EGG) {
                        // With the egg in neither hand the bar is detached and its map entry
                        // dropped, so the next pickup builds a fresh bar.
                        removeLocatorBar(player);
                        return;
                    }
                    
                    // Update locator bar
                    updateLocatorBar(player);
                });
            }
        }, 0L, interval);
    }
    
    private void updateLocatorBar(@NotNull Player player) {
        BossBar bar = activeBars.get(player.getUniqueId());
        if (bar == null) {
            // This initial title is replaced by the setTitle call below before this update
            // returns.
            bar = Bukkit.createBossBar("Players Nearby", BarColor.YELLOW, BarStyle.SOLID);
            activeBars.put(player.getUniqueId(), bar);
        }
        // Added on every update: a bar kept from before a quit does not reach the player's new session.
        bar.addPlayer(player);
        
        // Count and display nearby players
        int nearbyCount = 0;
        StringBuilder title = new StringBuilder("§6Players Nearby: ");
        boolean showDistance = configManager.getConfig().getBoolean("dragon-egg-locator.show-distance", true);
        
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player)) continue;
            // Distance is only defined between locations in the same world
            if (!other.getWorld().equals(player.getWorld())) continue;
            
            // Every other player in the same world is counted however far away; the distance only
            // feeds the title.
            double distance = player.getLocation().distance(other.getLocation());
            nearbyCount++;
            
            if (showDistance) {
                // %.0f rounds to a whole number, so a distance of 12.6 shows as (13m).
                title.append(String.format("§e%s §7(%.0fm) ", other.getName(), distance));
            } else {
                title.append(String.format("§e%s ", other.getName()));
            }
        }
        
        bar.setTitle(title.toString());
        // Each counted player fills a tenth of the bar, capped at full: 3 players give 0.3, 15
        // give 1.0, and nobody gives 0.
        bar.setProgress(Math.min(1.0, nearbyCount / 10.0)); // Scale for up to 10 players
    }
    
    private void removeLocatorBar(@NotNull Player player) {
        // Removing from the map before detaching means repeated calls find nothing and do nothing.
        BossBar bar = activeBars.remove(player.getUniqueId());
        if (bar != null) {
            bar.removePlayer(player);
        }
    }
    
    public void shutdown() {
        if (updateTask != null) {
            SchedulerUtil.cancelTask(updateTask);
        }
        
        for (BossBar bar : activeBars.values()) {
            // Every viewer is detached from each bar before the map is emptied, so no bar stays on
            // screen after shutdown.
            bar.removeAll();
        }
        activeBars.clear();
    }
}
