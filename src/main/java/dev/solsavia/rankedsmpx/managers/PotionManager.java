package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * Manages potion effect multipliers based on player ranks.
 */
public class PotionManager {
    
    private final RankedSMPXPlugin plugin;
    private final ConfigManager configManager;
    
    public PotionManager(@NotNull RankedSMPXPlugin plugin, @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }
    
    /**
     * Calculate potion duration multiplier for a given rank.
     * Formula: rank1Multiplier - ((rank - 1) * (rank1Multiplier - rank20Multiplier) / (totalRanks - 1))
     * 
     * @param rank The player's rank
     * @return The multiplier to apply to potion durations
     */
    public double calculateMultiplier(int rank) {
        // Check for custom multiplier first
        double customMultiplier = configManager.getConfig().getDouble("potions.custom-multipliers." + rank, -1);
        // Only a positive configured value overrides the interpolation. The -1 default, zero or a
        // negative value fall through to the linear formula.
        if (customMultiplier > 0) {
            if (configManager.getConfig().getBoolean("debug.log-potion-events", false)) {
                plugin.getLogger().info("Using custom potion multiplier for rank " + rank + ": " + customMultiplier + "x");
            }
            return customMultiplier;
        }
        
        // Safety check for division by zero
        int totalRanks = configManager.getTotalRanks();
        // A totalRanks of 1 or less would divide the spread by zero or a negative count, so a
        // neutral 1.0 is returned instead.
        if (totalRanks <= 1) {
            plugin.getLogger().warning("Invalid totalRanks configuration: " + totalRanks + ". Using default multiplier.");
            return 1.0;
        }
        
        // Get multipliers from config
        double rank1Multiplier = configManager.getRank1PotionMultiplier();
        double rank20Multiplier = configManager.getRank20PotionMultiplier();
        
        // Calculate linear interpolation
        double multiplierPerRank = (rank1Multiplier - rank20Multiplier) / (totalRanks - 1);
        double result = rank1Multiplier - ((rank - 1) * multiplierPerRank);
        
        if (configManager.getConfig().getBoolean("debug.log-potion-events", false)) {
            plugin.getLogger().info("Calculated potion multiplier for rank " + rank + ": " + result + "x (linear interpolation)");
        }
        
        return result;
    }
    
    /**
     * Apply multiplier to potion effect duration.
     * 
     * @param baseDuration The base duration in ticks
     * @param rank The player's rank
     * @return The modified duration in ticks
     */
    public int applyMultiplier(int baseDuration, int rank) {
        double multiplier = calculateMultiplier(rank);
        // Rounds up so a small multiplier never drops a short effect to zero. For example, 100
        // ticks * 0.333 = 33.3 becomes 34 ticks.
        int result = (int) Math.ceil(baseDuration * multiplier);
        
        if (configManager.getConfig().getBoolean("debug.log-potion-events", false)) {
            plugin.getLogger().info(String.format(
                "Potion duration calculation: %d ticks * %.2fx = %d ticks (%.1f seconds -> %.1f seconds)",
                baseDuration, multiplier, result, baseDuration / 20.0, result / 20.0
            ));
        }
        
        return result;
    }
}
