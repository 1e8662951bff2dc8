package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Typed access to config.yml. Every read goes to the plugin's live config, so a reload or an
 * in-memory set is seen at once.
 */
public class ConfigManager {

    private final RankedSMPXPlugin plugin;

    public ConfigManager(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
        // Writes the shipped config.yml only when the data folder has none.
        plugin.saveDefaultConfig();
    }

    /** The same object as the plugin's getConfig(). */
    @NotNull
    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    /** Re-reads config.yml from disk. */
    public void reload() {
        plugin.reloadConfig();
    }

    public int getTotalRanks() {
        return getConfig().getInt("season.total-ranks", 20);
    }

    public int getExtraSlots(int rank) {
        return getConfig().getInt("inventory.slots." + rank, 0);
    }

    public boolean isInventoryEnabled() {
        return getConfig().getBoolean("inventory.enabled", true);
    }

    /** 0 or less means no limit. */
    public int getMaxRankDifference() {
        return getConfig().getInt("season.rank-stealing.max-rank-difference", 0);
    }

    /** Hearts of rank 1. */
    public double getMaxHearts() {
        return getConfig().getDouble("health.max-hearts", 20.0);
    }

    /** Hearts of the lowest rank (season.total-ranks). */
    public double getMinHearts() {
        return getConfig().getDouble("health.min-hearts", 5.0);
    }

    public double getRank1XPMultiplier() {
        return getConfig().getDouble("xp.rank-1-multiplier", 2.0);
    }

    public double getRank20XPMultiplier() {
        return getConfig().getDouble("xp.rank-20-multiplier", 0.5);
    }

    public double getRank1PotionMultiplier() {
        return getConfig().getDouble("potions.rank-1-multiplier", 2.0);
    }

    public double getRank20PotionMultiplier() {
        return getConfig().getDouble("potions.rank-20-multiplier", 0.5);
    }
}
