package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages spear functionality with 1.21.11+ compatibility.
 * Handles spear creation, validation, and feature checks.
 */
public class SpearManager {
    
    private final RankedSMPXPlugin plugin;
    private final boolean spearsSupported;
    private Material diamondSpearMaterial;
    
    public SpearManager(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
        // Must stay before checkSpearSupport(), which caches the material as a side effect;
        // assigning null after it would leave spearsSupported true with no material.
        this.diamondSpearMaterial = null;
        
        // Check if spears are supported (1.21.11+)
        this.spearsSupported = checkSpearSupport();
        
        if (spearsSupported) {
            plugin.getLogger().info("Spears detected! Spear features enabled (1.21.11+)");
        } else {
            plugin.getLogger().info("Spears not supported on this server version. Spear features disabled.");
        }
    }
    
    /**
     * Check if the DIAMOND_SPEAR material exists and cache it.
     * 
     * @return true if spears are supported
     */
    private boolean checkSpearSupport() {
        // The constant is looked up by name at run time, so the class loads on servers whose
        // Material enum lacks it; valueOf throws IllegalArgumentException there.
        try {
            // Try to get the DIAMOND_SPEAR material
            this.diamondSpearMaterial = Material.valueOf("DIAMOND_SPEAR");
            return diamondSpearMaterial != null;
        } catch (IllegalArgumentException e) {
            // Material doesn't exist on this server version
            return false;
        }
    }
    
    /**
     * Check if spears are supported on this server version.
     * 
     * @return true if spears can be used
     */
    public boolean isSpearsSupported() {
        return spearsSupported;
    }
    
    /**
     * Check if spear features are enabled in config.
     * 
     * @return true if spear features are enabled
     */
    public boolean isEnabled() {
        // A missing key counts as enabled.
        return plugin.getConfig().getBoolean("spear.enabled", true);
    }
    
    /**
     * Create a diamond spear with the enchantments from config.
     * Only works if spears are supported AND enabled in config.
     * 
     * @return ItemStack of diamond spear, or null if not supported or disabled
     */
    @Nullable
    public ItemStack createSpear() {
        if (!spearsSupported || diamondSpearMaterial == null) {
            return null;
        }
        
        if (!isEnabled()) {
            return null;
        }
        
        ItemStack spear = new ItemStack(diamondSpearMaterial);
        ItemMeta meta = spear.getItemMeta();
        
        // With no meta the spear is returned untagged and without config settings, so isSpear will
        // not recognize it.
        if (meta != null) {
            // Verify the material is correct
            if (spear.getType() != diamondSpearMaterial) {
                plugin.getLogger().warning("Attempted to create spear but material mismatch: " + 
                    spear.getType() + " vs " + diamondSpearMaterial);
                return null;
            }
            
            // Tag as ranked spear
            NamespacedKey key = new NamespacedKey(plugin, "ranked_spear");
            meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
            
            // Set unbreakable if configured
            boolean unbreakable = plugin.getConfig().getBoolean("spear.unbreakable", true);
            // Creation only turns unbreakable on; updateSpear also turns it off.
            if (unbreakable) {
                meta.setUnbreakable(true);
                meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            }
            
            // Apply enchantments from config
            ConfigurationSection enchants = plugin.getConfig().getConfigurationSection("spear.enchantments");
            if (enchants != null) {
                for (String enchantName : enchants.getKeys(false)) {
                    // Falls back to level 1 when the value is missing or not a number.
                    int level = enchants.getInt(enchantName, 1);
                    
                    // Try to get enchantment by name
                    Enchantment enchant = getEnchantmentByName(enchantName);
                    if (enchant != null) {
                        // Passing true keeps configured levels even above the normal level limit.
                        meta.addEnchant(enchant, level, true);
                        
                        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                            plugin.getLogger().info("Applied " + enchantName + " " + level + " to spear");
                        }
                    } else {
                        plugin.getLogger().warning("Unknown enchantment in spear config: " + enchantName);
                    }
                }
            }
            
            spear.setItemMeta(meta);
        }
        
        return spear;
    }
    
    /**
     * Get an enchantment by name, handling both old and new API styles.
     * 
     * @param name enchantment name
     * @return enchantment, or null if not found
     */
    @Nullable
    private Enchantment getEnchantmentByName(@NotNull String name) {
        // Try key-based lookup first
        try {
            // Names are tried first as lowercase minecraft keys, so "sharpness" and "SHARPNESS"
            // both resolve; NamespacedKey rejects characters such as spaces, hence the catch.
            Enchantment enchant = Enchantment.getByKey(org.bukkit.NamespacedKey.minecraft(name.toLowerCase()));
            if (enchant != null) {
                return enchant;
            }
        } catch (Exception e) {
            // Fall through to deprecated method
        }
        
        // Fall back to the deprecated name-based lookup
        try {
            //noinspection deprecation
            return Enchantment.getByName(name.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Check if an item is a ranked spear.
     * 
     * @param item item to check
     * @return true if the item is a ranked spear
     */
    public boolean isSpear(@Nullable ItemStack item) {
        if (!spearsSupported || item == null || diamondSpearMaterial == null) {
            return false;
        }
        
        // The type check comes first, so items of other materials never have their meta read.
        if (item.getType() != diamondSpearMaterial) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        
        // Both the material and the tag are required; an untagged diamond spear is not a ranked
        // spear.
        NamespacedKey key = new NamespacedKey(plugin, "ranked_spear");
        return meta.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }
    
    /**
     * Give a spear to a player.
     * 
     * @param player player to give spear to
     * @return true if successful, false if not supported, disabled or the inventory is full
     */
    public boolean giveSpear(@NotNull Player player) {
        if (!spearsSupported) {
            player.sendMessage("§cSpears are not supported on this server version (requires 1.21.11+)");
            return false;
        }
        
        if (!isEnabled()) {
            player.sendMessage("§cSpears are disabled in config!");
            return false;
        }
        
        ItemStack spear = createSpear();
        // Support and config were checked just above, so null here means the material check inside
        // createSpear failed.
        if (spear == null) {
            player.sendMessage("§cFailed to create spear");
            return false;
        }
        
        // A full inventory leaves the spear over: nothing is given.
        if (!player.getInventory().addItem(spear).isEmpty()) {
            player.sendMessage("§cYour inventory is full!");
            return false;
        }
        player.sendMessage("§aYou received a Diamond Spear!");
        
        return true;
    }
    
    /**
     * Check if a player has any ranked spears in their inventory.
     * 
     * @param player player to check
     * @return true if player has at least one ranked spear
     */
    public boolean hasSpear(@NotNull Player player) {
        if (!spearsSupported) {
            return false;
        }
        
        for (ItemStack item : player.getInventory().getContents()) {
            if (isSpear(item)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Update a ranked spear to match current config settings.
     * This removes all old enchantments and applies new ones from config.
     * 
     * @param spear spear to update
     * @return true if spear was updated
     */
    public boolean updateSpear(@NotNull ItemStack spear) {
        if (!spearsSupported || !isSpear(spear)) {
            return false;
        }
        
        ItemMeta meta = spear.getItemMeta();
        if (meta == null) {
            return false;
        }
        
        // Remove all existing enchantments to ensure clean state
        for (Enchantment ench : meta.getEnchants().keySet()) {
            meta.removeEnchant(ench);
        }
        
        // Set unbreakable if configured
        boolean unbreakable = plugin.getConfig().getBoolean("spear.unbreakable", true);
        // Unlike createSpear, this also writes false, so turning the option off makes existing
        // spears breakable again and unhides the flag.
        meta.setUnbreakable(unbreakable);
        
        if (unbreakable) {
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        } else {
            meta.removeItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        }
        
        // Apply enchantments from config
        ConfigurationSection enchants = plugin.getConfig().getConfigurationSection("spear.enchantments");
        if (enchants != null) {
            for (String enchantName : enchants.getKeys(false)) {
                int level = enchants.getInt(enchantName, 1);
                
                // Unknown names are skipped silently here; createSpear is where they get logged.
                Enchantment enchant = getEnchantmentByName(enchantName);
                if (enchant != null) {
                    meta.addEnchant(enchant, level, true);
                }
            }
        }
        
        // Changes take effect only once the meta is written back to the given stack.
        spear.setItemMeta(meta);
        return true;
    }
    
    /**
     * Update all ranked spears in a player's inventory.
     * 
     * @param player player whose spears to update
     * @return number of spears updated
     */
    public int updatePlayerSpears(@NotNull Player player) {
        if (!spearsSupported) {
            return 0;
        }
        
        int updated = 0;
        
        // Check inventory
        for (ItemStack item : player.getInventory().getContents()) {
            if (isSpear(item) && updateSpear(item)) {
                updated++;
            }
        }
        
        // Check armor slots
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (isSpear(item) && updateSpear(item)) {
                updated++;
            }
        }
        
        return updated;
    }
    
    /**
     * Update all ranked spears for all online players.
     * 
     * @return total number of spears updated
     */
    public int updateAllSpears() {
        if (!spearsSupported) {
            return 0;
        }
        
        int totalUpdated = 0;
        
        // Only online players are updated; spears in offline inventories or containers keep their
        // old settings until updated again.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            int updated = updatePlayerSpears(player);
            if (updated > 0) {
                totalUpdated += updated;
                
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info("Updated " + updated + " spear(s) for player " + player.getName());
                }
            }
        }
        
        if (totalUpdated > 0) {
            plugin.getLogger().info("Updated " + totalUpdated + " spear(s) across all online players");
        }
        
        return totalUpdated;
    }
}
