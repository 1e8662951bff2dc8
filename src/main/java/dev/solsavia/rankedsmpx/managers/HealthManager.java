package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Manages player health based on their rank.
 * Handles health calculation, application, and updates.
 */
public class HealthManager {
    
    /** Modifier key for health bonuses (rankedsmpx namespace) */
    private static final NamespacedKey HEALTH_MODIFIER_KEY = new NamespacedKey("rankedsmpx", "health_bonus");
    private static final String HEALTH_MODIFIER_NAME = "rankedsmp_health_bonus";
    
    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final ConfigManager configManager;
    /**
     * Null whenever no recheck timer is running. cancelAggressiveTask relies on this to skip
     * cancelling.
     */
    private Object aggressiveTask = null; // Handle returned by SchedulerUtil.runTimer
    
    /**
     * Creates a new HealthManager instance.
     * 
     * @param plugin The main plugin instance
     * @param rankManager The rank manager instance
     * @param configManager The config manager instance
     */
    public HealthManager(@NotNull RankedSMPXPlugin plugin, @NotNull RankManager rankManager, @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.configManager = configManager;
        
        // Start aggressive mode task if enabled
        startAggressiveModeTask();
    }
    
    /**
     * Starts the aggressive mode recheck task if enabled in config.
     */
    private void startAggressiveModeTask() {
        // Uppercased so "aggressive" also matches. The mode is read only here at construction, so
        // changing it later neither starts nor stops the timer.
        String mode = configManager.getConfig().getString("health.mode", "MODIFIER").toUpperCase();
        if (!"AGGRESSIVE".equals(mode)) {
            return; // Not in aggressive mode
        }
        
        int recheckInterval = configManager.getConfig().getInt("health.aggressive.recheck-interval", 5);
        // Example: the default 5 seconds becomes 100 ticks for both the first delay and the
        // period.
        long recheckTicks = recheckInterval * 20L; // Convert seconds to ticks
        
        plugin.getLogger().warning("⚠ AGGRESSIVE health mode enabled! This will fight other plugins for health control.");
        plugin.getLogger().warning("⚠ Rechecking player health every " + recheckInterval + " seconds.");
        
        // Repeating task; each player's check runs on that player's scheduler
        aggressiveTask = SchedulerUtil.runTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each player's check runs on that player's scheduler.
                SchedulerUtil.runForEntity(plugin, player, () -> {
                    reapplyHealthIfNeeded(player);
                });
            }
        }, recheckTicks, recheckTicks);
    }
    
    /**
     * Checks if player's health is correct and reapplies if needed (aggressive mode).
     * 
     * @param player The player to check
     */
    private void reapplyHealthIfNeeded(@NotNull Player player) {
        // Calculate expected health
        Integer rank = rankManager.getRank(player.getUniqueId());
        // Same target as applyHealth and fixPlayerHealth, with the 1 to 2048 HP clamp that
        // setMaxHealth applies.
        double expectedHearts = rank != null 
            ? calculateHearts(rank) 
            : configManager.getConfig().getDouble("health.unranked-hearts", 10.0);
        double expectedHP = Math.max(1.0, Math.min(2048.0, expectedHearts * 2.0));
        
        // Check current health
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        if (attribute != null) {
            // Other plugins' modifiers, when kept, are left out: only the base and ours count.
            double currentHP = configManager.getConfig().getBoolean("health.aggressive.remove-other-modifiers", true)
                ? attribute.getValue()
                : attribute.getBaseValue() + attribute.getModifiers().stream()
                    .filter(m -> HEALTH_MODIFIER_KEY.equals(m.getKey())).mapToDouble(AttributeModifier::getAmount).sum();
            
            // If health doesn't match (with small tolerance for floating point), reapply
            if (Math.abs(currentHP - expectedHP) > 0.5) {
                if (configManager.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().warning("AGGRESSIVE: Detected wrong health for " + player.getName() + 
                        " (expected: " + expectedHP + " HP, current: " + currentHP + " HP). Forcing fix...");
                }
                
                // Use the fixPlayerHealth method
                fixPlayerHealth(player);
            }
        }
    }
    
    /**
     * Cancels the aggressive mode task.
     */
    public void cancelAggressiveTask() {
        if (aggressiveTask != null) {
            SchedulerUtil.cancelTask(aggressiveTask);
            aggressiveTask = null;
        }
    }
    
    /**
     * Applies health to a player based on their current rank.
     * If the player has no rank, applies default (unranked) health.
     * 
     * @param player The player to apply health to
     */
    public void applyHealth(@NotNull Player player) {
        Integer rank = rankManager.getRank(player.getUniqueId());
        
        double hearts;
        
        if (rank != null) {
            // Player has a rank - calculate hearts based on rank
            hearts = calculateHearts(rank);
        } else {
            // Player has no rank - use default unranked health
            hearts = configManager.getConfig().getDouble("health.unranked-hearts", 10.0);
        }
        
        if (configManager.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Applying health to " + player.getName() + 
                " (" + (rank != null ? "Rank " + rank : "Unranked") + "): " + hearts + " hearts");
        }
        
        setMaxHealth(player, hearts);
    }
    
    /**
     * Calculates the hearts amount based on total ranks and player rank.
     * Rank 1 (best) gets maxHearts, lowest rank gets minHearts.
     * 
     * If custom-hearts is configured for this rank, use that value instead.
     * 
     * Formula: hearts = maxHearts - ((maxHearts - minHearts) / (totalRanks - 1)) * (rank - 1)
     * 
     * Example with maxHearts=100, minHearts=1, totalRanks=50:
     * - Rank 1: 100 hearts (best)
     * - Rank 25: ~50 hearts (middle)
     * - Rank 50: 1 heart (lowest)
     * 
     * @param rank The player's rank
     * @return The hearts amount (up to 1024 supported)
     */
    public double calculateHearts(int rank) {
        // Check for custom hearts override for this rank (rank -> hearts)
        // If specified, use the custom heart value for this rank
        double customHearts = configManager.getConfig().getDouble("health.custom-hearts." + rank, -1.0);
        // Only a positive override counts. Zero, negative or missing (default -1.0) falls through
        // to interpolation.
        if (customHearts > 0) {
            if (configManager.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Using custom hearts for rank " + rank + ": " + customHearts + " hearts");
            }
            return customHearts;
        }
        
        // Validate total-ranks to prevent division by zero
        int totalRanks = configManager.getTotalRanks();
        // totalRanks - 1 is the divisor below. With 1 it would be zero, and double division would
        // produce a non-finite step instead of an exception.
        if (totalRanks <= 1) {
            plugin.getLogger().warning("Invalid totalRanks configuration: " + totalRanks + ". Using default hearts.");
            return 10.0; // Default to 10 hearts for safety
        }
        
        double maxHearts = configManager.getMaxHearts();
        double minHearts = configManager.getMinHearts();
        
        // Linear interpolation between maxHearts (rank 1) and minHearts (lowest rank)
        double heartsPerRank = (maxHearts - minHearts) / (totalRanks - 1);
        // Example: max 100, min 1, totalRanks 50 gives a step of 99/49 ≈ 2.0204. Rank 25 gets 100
        // − 2.0204×24 ≈ 51.5 hearts and rank 50 gets 1. A rank above totalRanks drops below min,
        // e.g. rank 51 ≈ −1.02, which setMaxHealth raises to 0.5 hearts.
        double result = maxHearts - (heartsPerRank * (rank - 1));
        
        if (configManager.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Calculated hearts for rank " + rank + ": " + result + " hearts (linear interpolation)");
        }
        
        return result;
    }
    
    /**
     * Sets the max health attribute for a player.
     * In Minecraft, 1 heart = 2 health points.
     * 
     * Includes comprehensive error handling and validation.
     * 
     * @param player The player to set health for
     * @param hearts The number of hearts (up to 1024 supported)
     */
    private void setMaxHealth(@NotNull Player player, double hearts) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        
        // Returns with nothing changed: no health is applied and no heal happens.
        if (attribute == null) {
            plugin.getLogger().severe("Failed to get MAX_HEALTH attribute for " + player.getName() + 
                "! This should never happen.");
            return;
        }
        
        // Minecraft uses health points, not hearts
        // 1 heart = 2 health points
        double healthPoints = hearts * 2.0;
        
        // Validate health points are within reasonable bounds
        if (healthPoints < 1.0) {
            plugin.getLogger().warning("Health points too low for " + player.getName() + ": " + 
                healthPoints + ". Setting to minimum (1.0)");
            healthPoints = 1.0;
            hearts = 0.5;
        } else if (healthPoints > 2048.0) {
            plugin.getLogger().warning("Health points too high for " + player.getName() + ": " + 
                healthPoints + ". Setting to maximum (2048.0)");
            healthPoints = 2048.0;
            hearts = 1024.0;
        }
        
        // Check health application mode from config
        String mode = configManager.getConfig().getString("health.mode", "MODIFIER").toUpperCase();
        
        // Only MODIFIER and AGGRESSIVE are recognised. Any other value, including a misspelling,
        // takes the base-value path.
        if ("MODIFIER".equals(mode)) {
            // Safe mode: Use attribute modifiers (works with most plugins)
            applyHealthModifier(player, attribute, hearts);
        } else if ("AGGRESSIVE".equals(mode)) {
            // Aggressive mode: optionally strips other modifiers and forces the base value
            applyHealthAggressive(player, attribute, hearts);
        } else {
            // Legacy mode: Directly set base value (may conflict with other plugins)
            // First, remove any existing modifiers we may have added
            removeRankedSMPModifiers(attribute);
            // The target lives entirely in the base value here. No modifier of ours remains.
            attribute.setBaseValue(healthPoints);
        }
        
        // Only heal player if not dead
        if (!player.isDead()) {
            // Heal the player, ignoring any failures raised while setting health
            double maxHealth = attribute.getValue();
            try {
                if (player.getHealth() > maxHealth) {
                    player.setHealth(maxHealth);
                } else if (player.getHealth() <= 0) {
                    // Player is dead or near death, set minimal health
                    player.setHealth(Math.min(2.0, maxHealth));
                } else {
                    // Ensure health is valid
                    player.setHealth(maxHealth);
                }
            } catch (Throwable ignored) {
                // Retry once with the max health value
                try {
                    // Both attempts swallow any Throwable, so a failed heal never stops the
                    // caller.
                    player.setHealth(maxHealth);
                } catch (Throwable ignored2) {
                    // If we still can't set health, that's okay
                }
            }
        } else {
            if (configManager.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Skipped healing dead player " + player.getName());
            }
            // A dead player skips the final debug log as well.
            return;
        }
        
        if (configManager.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Set " + player.getName() + " max health to " + hearts + " hearts (" + 
                healthPoints + " HP) using mode: " + mode);
        }
    }
    
    /**
     * Removes only our health modifiers (matched by key namespace or name).
     * Keeps any modifiers from other plugins intact.
     * 
     * @param attribute The attribute to remove modifiers from
     */
    public void removeRankedSMPModifiers(@NotNull AttributeInstance attribute) {
        // Remove ONLY our modifiers by key/name (avoid touching other plugins)
        List<AttributeModifier> toRemove = new ArrayList<>();
        // Iterates a copy, and removal happens in a second pass, so the modifier collection is
        // never changed mid-iteration.
        for (AttributeModifier mod : new ArrayList<>(attribute.getModifiers())) {
            boolean match = false;
            try {
                org.bukkit.NamespacedKey key = mod.getKey();
                if (key != null) {
                    String ns = key.getNamespace().toLowerCase();
                    // Matches our two namespaces only.
                    if (ns.equals("rankedsmpx") || ns.equals("rankedsmp")) {
                        match = true;
                    }
                }
            } catch (Throwable ignored) {
                // Not a NamespacedKey-level match; fallback to name check
            }
            if (!match) {
                // Falls back to the modifier name when the key did not match or could not be read.
                String name = mod.getName();
                if (name != null) {
                    String n = name.toLowerCase();
                    if (n.contains("rankedsmpx") || n.contains("rankedsmp")) {
                        match = true;
                    }
                }
            }
            if (match) toRemove.add(mod);
        }
        for (AttributeModifier mod : toRemove) {
            try {
                attribute.removeModifier(mod);
            } catch (Throwable ignored) {
                // Ignore failures to avoid crashes
            }
        }
    }
    
    /**
     * Fixes a player's health to match their current rank.
     * This is used when other plugins reset health incorrectly.
     * 
     * @param player The player to fix
     * @return The hearts that were set
     */
    public double fixPlayerHealth(@NotNull Player player) {
        // Same target as applyHealth, without its debug log. The value returned is before
        // setMaxHealth's clamp.
        Integer rank = rankManager.getRank(player.getUniqueId());
        
        double targetHearts;
        
        if (rank != null) {
            // Rank-based health
            targetHearts = calculateHearts(rank);
        } else {
            // Unranked health
            targetHearts = configManager.getConfig().getDouble("health.unranked-hearts", 10.0);
        }
        
        // Reapply our health using the configured mode
        setMaxHealth(player, targetHearts);
        
        return targetHearts;
    }
    
    /**
     * Applies health using attribute modifiers (safe, works with other plugins).
     * This adds our health bonus as a modifier instead of changing the base value.
     * 
     * @param player The player
     * @param attribute The attribute instance
     * @param hearts The target hearts
     */
    private void applyHealthModifier(@NotNull Player player, @NotNull AttributeInstance attribute, double hearts) {
        // Ensure base value is 20 health (10 hearts) - the Minecraft default
        if (attribute.getBaseValue() != 20.0) {
            // The bonus below is measured from 20 HP, so the base must be exactly that. Example:
            // 25 hearts gives a +15 heart (+30 HP) modifier, and 5 hearts gives −10 HP for 10 HP
            // total.
            attribute.setBaseValue(20.0);
        }
        
        // Remove our old modifiers first
        removeRankedSMPModifiers(attribute);
        
        // Calculate bonus health from base (10 hearts = 20 HP)
        double bonusHearts = hearts - 10.0;
        
        // Within 0.01 hearts of 10, no modifier is added and the base alone gives 20 HP.
        if (Math.abs(bonusHearts) > 0.01) { // Only add modifier if there's a meaningful difference
            // Create health bonus modifier
            AttributeModifier modifier = new AttributeModifier(
                HEALTH_MODIFIER_KEY,
                bonusHearts * 2.0, // Convert hearts to health points
                AttributeModifier.Operation.ADD_NUMBER
            );
            
            // Our old modifiers were removed first, so at most one of ours sits under
            // HEALTH_MODIFIER_KEY.
            attribute.addModifier(modifier);
            
            if (configManager.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Added health modifier for " + player.getName() + 
                    ": " + bonusHearts + " bonus hearts (total: " + hearts + " hearts)");
            }
        }
    }
    
    /**
     * Applies health aggressively (fights other plugins).
     * Optionally removes ALL modifiers, then forces the base value and adds our bonus modifier.
     * 
     * @param player The player
     * @param attribute The attribute instance
     * @param hearts The target hearts
     */
    private void applyHealthAggressive(@NotNull Player player, @NotNull AttributeInstance attribute, double hearts) {
        // Check if we should remove ALL modifiers (aggressive mode)
        boolean removeOtherModifiers = configManager.getConfig().getBoolean("health.aggressive.remove-other-modifiers", true);
        
        // Defaults to true, so aggressive mode clears every max-health modifier unless configured
        // otherwise.
        if (removeOtherModifiers) {
            // Remove ALL modifiers from ALL plugins (nuclear option)
            int removedCount = 0;
            // Iterates a copy because modifiers are removed inside the loop.
            for (AttributeModifier modifier : new ArrayList<>(attribute.getModifiers())) {
                attribute.removeModifier(modifier);
                removedCount++;
                
                if (configManager.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().warning("AGGRESSIVE: Removed modifier '" + modifier.getName() + 
                        "' (key: " + modifier.getKey() + ") from " + player.getName());
                }
            }
            
            if (removedCount > 0 && configManager.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().warning("AGGRESSIVE: Removed " + removedCount + " health modifier(s) from " + player.getName());
            }
        } else {
            // Only remove our old modifiers
            removeRankedSMPModifiers(attribute);
        }
        
        // Force the base value to 20 health (10 hearts)
        if (attribute.getBaseValue() != 20.0) {
            attribute.setBaseValue(20.0);
        }
        
        // Calculate bonus health from base (10 hearts = 20 HP)
        double bonusHearts = hearts - 10.0;
        
        if (Math.abs(bonusHearts) > 0.01) {
            // Add our health bonus modifier
            AttributeModifier modifier = new AttributeModifier(
                HEALTH_MODIFIER_KEY,
                bonusHearts * 2.0, // Convert hearts to health points
                AttributeModifier.Operation.ADD_NUMBER
            );
            
            // Same bonus rule as MODIFIER mode. Example: 50 hearts gives +80 HP on a 20 HP base.
            attribute.addModifier(modifier);
        }
    }
    
    /**
     * Resets a player's health to unranked default value.
     * 
     * @param player The player to reset
     */
    public void resetHealth(@NotNull Player player) {
        // Ignores any rank the player still has. stopGame calls this after ranks are cleared.
        double unrankedHearts = configManager.getConfig().getDouble("health.unranked-hearts", 10.0);
        setMaxHealth(player, unrankedHearts);
    }
}
