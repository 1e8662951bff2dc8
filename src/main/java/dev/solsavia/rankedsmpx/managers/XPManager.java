package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * Manages XP multiplier calculations for ranks.
 */
public class XPManager {
    
    private final RankedSMPXPlugin plugin;
    private final ConfigManager configManager;
    
    public XPManager(@NotNull RankedSMPXPlugin plugin, @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }
    
    /**
     * Calculate XP multiplier for a given rank.
     * Uses linear interpolation between the rank 1 and rank N multipliers.
     * 
     * @param rank player's rank (1-N)
     * @return XP multiplier
     */
    public double calculateMultiplier(int rank) {
        // Check for custom multiplier first
        double customMultiplier = configManager.getConfig().getDouble(
            "xp.custom-multipliers." + rank,
            -1.0
        );
        
        // Zero, negative or missing entries fall through to interpolation, since -1.0 is the
        // absent default.
        if (customMultiplier > 0) {
            if (configManager.getConfig().getBoolean("debug.log-xp-events", false)) {
                plugin.getLogger().info("Using custom XP multiplier for rank " + rank + ": " + customMultiplier + "x");
            }
            return customMultiplier;
        }
        
        int totalRanks = configManager.getTotalRanks();
        
        // Validate totalRanks to prevent division by zero
        if (totalRanks <= 1) {
            plugin.getLogger().warning("Invalid totalRanks configuration: " + totalRanks + ". Using default multiplier.");
            return 1.0;
        }
        
        double rank1Multiplier = configManager.getRank1XPMultiplier();
        double rank20Multiplier = configManager.getRank20XPMultiplier();
        
        // Linear interpolation formula:
        // multiplier = rank1_multiplier - ((rank - 1) * (rank1_multiplier - rankN_multiplier) / (totalRanks - 1))
        double multiplierPerRank = (rank1Multiplier - rank20Multiplier) / (totalRanks - 1);
        double calculatedMultiplier = rank1Multiplier - ((rank - 1) * multiplierPerRank);
        
        if (configManager.getConfig().getBoolean("debug.log-xp-events", false)) {
            plugin.getLogger().info("Calculated XP multiplier for rank " + rank + ": " + calculatedMultiplier + "x (linear interpolation)");
        }
        
        return calculatedMultiplier;
    }
    
    /**
     * Apply XP multiplier to base experience amount.
     * 
     * @param baseXP base experience amount
     * @param rank player's rank
     * @return multiplied experience amount
     */
    public int applyMultiplier(int baseXP, int rank) {
        double multiplier = calculateMultiplier(rank);
        // Truncates toward zero: 7 XP at 1.526 yields 10.
        return (int) (baseXP * multiplier);
    }
}
