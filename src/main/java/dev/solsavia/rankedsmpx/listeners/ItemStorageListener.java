/*
 * Keeps special items and the Dragon Egg out of storage, and can optionally stop them being
 * dropped. Special items are spears recognised by the spear manager and maces that carry a hammer
 * display name. Each click is screened by collecting the slot item, the cursor item and the
 * number-key hotbar item; if none of them is special or an egg, the click passes. Three checks can
 * then cancel the click with a message: a click or shift-click into a view titled as the extra
 * inventory, a click inside a blocked container type, and a shift-click whose top inventory is
 * such a container or the extra inventory. Every rule reads its config flag at event time, and
 * each flag defaults to false.
 */
package dev.solsavia.rankedsmpx.listeners;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public class ItemStorageListener implements Listener {
    
    private final RankedSMPXPlugin plugin;
    
    public ItemStorageListener(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * HIGH with ignoreCancelled, so clicks that are already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(@NotNull InventoryClickEvent event) {
        ItemStack clickedItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();
        // A number-key (or off-hand) swap moves this hotbar item into the hovered slot.
        ItemStack hotbarItem = event.getHotbarButton() >= 0 ? event.getWhoClicked().getInventory().getItem(event.getHotbarButton()) : null;
        
        // The slot item, the cursor and the swapped hotbar item are checked, so picking up and
        // placing are treated alike.
        boolean hasSpecialItem = isSpecialItem(clickedItem) || isSpecialItem(cursorItem) || isSpecialItem(hotbarItem);
        // The egg is matched by material alone, with no check of name or meta.
        boolean hasDragonEgg = isDragonEgg(clickedItem) || isDragonEgg(cursorItem) || isDragonEgg(hotbarItem);
        // True when any of the three items is a special item whose prevent-storage flag is on.
        boolean storageBlocked = isStorageBlocked(clickedItem) || isStorageBlocked(cursorItem) || isStorageBlocked(hotbarItem);
        
        // storageBlocked can only be true when hasSpecialItem is, so a click with neither a
        // special item nor an egg needs no further checks.
        if (!hasSpecialItem && !hasDragonEgg) return;
        
        Inventory clickedInventory = event.getClickedInventory();
        if (clickedInventory == null) return;
        
        InventoryType type = clickedInventory.getType();
        String title = event.getView().getTitle();
        
        // The extra inventory is recognised only by its view title, matching either of the two
        // title strings. Only a click in it, or a shift-click from below into it, can store there.
        if ((clickedInventory.equals(event.getView().getTopInventory()) || event.isShiftClick())
                && (title.contains("Extra Inventory") || title.contains("Eхтяα Iηνєηтσяу"))) {
            if (storageBlocked) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage(plugin.getMessageManager().getPrefix() + 
                    plugin.getMessageManager().applySmallCaps("§cYou cannot store special items in extra inventory!"));
                return;
            }
            
            // The egg rule is checked second, so a click that carries both a blocked special item
            // and an egg shows the special-item message.
            if (hasDragonEgg && plugin.getConfig().getBoolean("dragon-egg-locator.prevent-storage", false)) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage(plugin.getMessageManager().getPrefix() + 
                    plugin.getMessageManager().applySmallCaps("§cYou cannot store the Dragon Egg in extra inventory!"));
                return;
            }
        }
        
        // Covers clicks inside a container window itself, such as placing the cursor item into a
        // chest slot; the type tested is the clicked inventory's own type.
        if (isBlockedContainer(type)) {
            if (storageBlocked) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage(plugin.getMessageManager().getPrefix() + 
                    plugin.getMessageManager().applySmallCaps("§cYou cannot store special items in containers!"));
                return;
            }
            
            if (hasDragonEgg && plugin.getConfig().getBoolean("dragon-egg-locator.prevent-storage", false)) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage(plugin.getMessageManager().getPrefix() + 
                    plugin.getMessageManager().applySmallCaps("§cYou cannot store the Dragon Egg in containers!"));
                return;
            }
        }
        
        // A shift-click from the player's inventory has the clicked type PLAYER, which the check
        // above does not catch, so the destination is judged by the view's top inventory instead.
        if (event.isShiftClick()) {
            Inventory topInventory = event.getView().getTopInventory();
            InventoryType topType = topInventory.getType();
            String topTitle = event.getView().getTitle();
            
            if (isBlockedContainer(topType) || 
                topTitle.contains("Extra Inventory") || 
                topTitle.contains("Eхтяα Iηνєηтσяу")) {
                
                if (storageBlocked) {
                    event.setCancelled(true);
                    event.getWhoClicked().sendMessage(plugin.getMessageManager().getPrefix() + 
                        plugin.getMessageManager().applySmallCaps("§cYou cannot store special items in containers!"));
                    return;
                }
                
                if (hasDragonEgg && plugin.getConfig().getBoolean("dragon-egg-locator.prevent-storage", false)) {
                    event.setCancelled(true);
                    event.getWhoClicked().sendMessage(plugin.getMessageManager().getPrefix() + 
                        plugin.getMessageManager().applySmallCaps("§cYou cannot store the Dragon Egg in containers!"));
                    return;
                }
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDropItem(@NotNull PlayerDropItemEvent event) {
        ItemStack item = event.getItemDrop().getItemStack();
        
        if (isSpecialItem(item)) {
            boolean preventSpearDrop = plugin.getConfig().getBoolean("spear.prevent-drop", false);
            boolean preventHammerDrop = plugin.getConfig().getBoolean("hierarchy-hammer.prevent-drop", false);
            
            // Either flag blocks every special item, so with only spear.prevent-drop on, a hammer
            // drop is cancelled too.
            if (preventSpearDrop || preventHammerDrop) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(plugin.getMessageManager().getPrefix() + 
                    plugin.getMessageManager().applySmallCaps("§cYou cannot drop special items!"));
                return;
            }
        }
        
        if (isDragonEgg(item)) {
            boolean preventDragonEggDrop = plugin.getConfig().getBoolean("dragon-egg-locator.prevent-drop", false);
            
            if (preventDragonEggDrop) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(plugin.getMessageManager().getPrefix() + 
                    plugin.getMessageManager().applySmallCaps("§cYou cannot drop the Dragon Egg!"));
            }
        }
    }
    
    /**
     * The spear is guarded by spear.prevent-storage, a hammer by hierarchy-hammer.prevent-storage.
     */
    private boolean isStorageBlocked(ItemStack item) {
        // Any special item that is not a spear counts as a hammer and reads
        // hierarchy-hammer.prevent-storage; null and ordinary items return false.
        if (!isSpecialItem(item)) return false;
        String path = plugin.getSpearManager().isSpear(item) ? "spear" : "hierarchy-hammer";
        return plugin.getConfig().getBoolean(path + ".prevent-storage", false);
    }
    
    private boolean isDragonEgg(ItemStack item) {
        return item != null && item.getType() == Material.DRAGON_EGG;
    }
    
    /**
     * A spear is accepted on the spear manager's check alone; anything else must be a MACE whose
     * display name contains one of four name strings.
     */
    private boolean isSpecialItem(ItemStack item) {
        if (item == null) return false;
        
        if (plugin.getSpearManager().isSpear(item)) return true;
        
        // Items without meta or without a display name cannot match as a hammer.
        if (!item.hasItemMeta()) return false;
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return false;
        
        String displayName = meta.getDisplayName();
        
        if (item.getType() == Material.MACE) {
            if (displayName.contains("Hierarchy Hammer") || displayName.contains("Hɪᴇʀᴀʀᴄʜʏ Hᴀᴍᴍᴇʀ") ||
                displayName.contains("Judgement Hammer") || displayName.contains("Jυ∂gємєηт Hαммєя")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Containers and workstations whose slots can hold an item; any other type, including the
     * player's own inventory, passes.
     */
    private boolean isBlockedContainer(InventoryType type) {
        return switch (type) {
            case CHEST, ENDER_CHEST, BARREL, SHULKER_BOX,
                 HOPPER, DROPPER, DISPENSER,
                 FURNACE, BLAST_FURNACE, SMOKER,
                 BREWING, ANVIL, GRINDSTONE,
                 CARTOGRAPHY, LOOM, STONECUTTER,
                 SMITHING, COMPOSTER -> true;
            default -> false;
        };
    }
}
