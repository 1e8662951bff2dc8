/*
 * Guards each player's extra inventory against misuse and keeps per-player UI state for it. The
 * manager supplies the inventory object for each UUID and decides whether the player still has
 * access. Every handler compares the event's inventory to that object with equals. Opening sets a
 * per-player open flag. Clicks first pass a rate limit, then a chain of checks that cancel on lost
 * access, double-click, creative mode and BARRIER items, which the code treats as locked slots.
 * Closing saves through the manager and clears the flag and click counters, quitting clears them
 * too, and hopper-style transfers into or out of a listed extra inventory are cancelled.
 */
package dev.solsavia.rankedsmpx.listeners;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.InventoryManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class InventoryListener implements Listener {
    
    private final RankedSMPXPlugin plugin;
    private final InventoryManager inventoryManager;
    
    /**
     * Start time of each player's current click window; the window is anchored at its first click,
     * and later clicks inside it do not move it.
     */
    private final Map<UUID, Long> lastClickTime = new ConcurrentHashMap<>();
    /**
     * Clicks counted in the current window, including the click that opened it.
     */
    private final Map<UUID, Integer> clickCount = new ConcurrentHashMap<>();
    /**
     * Window length in milliseconds, compared against differences of System.currentTimeMillis.
     */
    private static final long CLICK_WINDOW = 100;
    /**
     * A click is blocked once the count exceeds this, which is from the eleventh click within 100
     * ms of the window's first click.
     */
    private static final int MAX_CLICKS_PER_WINDOW = 10;
    
    /**
     * True while the extra inventory is open for the player; a missing key counts as closed.
     */
    private final Map<UUID, Boolean> inventoryOpen = new ConcurrentHashMap<>();
    
    public InventoryListener(@NotNull RankedSMPXPlugin plugin, @NotNull InventoryManager inventoryManager) {
        this.plugin = plugin;
        this.inventoryManager = inventoryManager;
    }
    
    /**
     * Counts a click and reports whether the player is over the limit. Example: the first click at
     * t=0 stores 0 with count 1, and clicks at t=5..50 raise the count. The eleventh click inside
     * 100 ms makes it 11 and returns true, and each further click in that window also returns
     * true. A click at t=101 or later starts a new window with count 1.
     */
    private boolean isRapidClicking(@NotNull UUID uuid) {
        long now = System.currentTimeMillis();
        Long lastClick = lastClickTime.get(uuid);
        
        if (lastClick != null && now - lastClick <= CLICK_WINDOW) {
            int count = clickCount.getOrDefault(uuid, 0) + 1;
            clickCount.put(uuid, count);
            
            if (count > MAX_CLICKS_PER_WINDOW) {
                // The elapsed time logged is measured from the window's first click, not from the
                // previous click.
                plugin.getLogger().warning("Rapid clicking detected for " + uuid + " (" + count + " clicks in " + (now - lastClick) + "ms)");
                return true;
            }
            return false;
        }
        
        lastClickTime.put(uuid, now);
        clickCount.put(uuid, 1);
        return false;
    }
    
    /**
     * HIGHEST runs after lower-priority listeners; ignoreCancelled skips an open they already
     * cancelled, so the flag below is set only for an open that goes ahead.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryOpen(@NotNull InventoryOpenEvent event) {
        // Only players are tracked; other human entities are ignored.
        if (!(event.getPlayer() instanceof Player player)) return;
        
        UUID uuid = player.getUniqueId();
        Inventory extraInv = inventoryManager.getExtraInventory(uuid);
        
        // Other inventories pass untouched; only an open of this player's own extra inventory is
        // checked.
        if (extraInv != null && event.getInventory().equals(extraInv)) {
            // A second open while the flag is still set is cancelled until the close handler
            // clears the flag.
            if (Boolean.TRUE.equals(inventoryOpen.get(uuid))) {
                event.setCancelled(true);
                plugin.getLogger().warning("Prevented duplicate inventory open for " + player.getName() + " (already open)");
                return;
            }
            
            // Access is checked again at open time, so a player who has lost it cannot reopen the
            // stored inventory.
            if (!inventoryManager.hasExtraInventory(player)) {
                event.setCancelled(true);
                plugin.getMessageManager().sendPrefixedMessage(player, "&cYou no longer have access to extra inventory!");
                plugin.getLogger().warning("Prevented inventory open for " + player.getName() + " (no access)");
                return;
            }
            
            // The flag is set last, only after both checks pass.
            inventoryOpen.put(uuid, true);
        }
    }
    
    /**
     * Not ignoreCancelled, so these checks also run on clicks that another listener has already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(@NotNull InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        
        UUID uuid = player.getUniqueId();
        Inventory clickedInv = event.getClickedInventory();
        
        // Clicks outside any inventory window have no clicked inventory.
        if (clickedInv == null) return;
        
        Inventory extraInv = inventoryManager.getExtraInventory(uuid);
        // Players without a stored extra inventory are neither rate limited nor checked.
        if (extraInv == null) return;
        
        // The rate limit counts every click by a player who has an extra inventory, in whatever
        // window they click, and it runs before the access check.
        if (isRapidClicking(uuid)) {
            event.setCancelled(true);
            plugin.getMessageManager().sendLegacyMessage(player, "&c&lSLOW DOWN! &7You're clicking too fast!");
            plugin.getLogger().warning("Blocked rapid clicking for " + player.getName());
            return;
        }
        
        // Access lost while the inventory is open: a click in it, or anywhere in a view whose top
        // is the extra inventory, is cancelled and the view is closed.
        if (!inventoryManager.hasExtraInventory(player)) {
            if (clickedInv.equals(extraInv) || event.getInventory().equals(extraInv)) {
                event.setCancelled(true);
                // Closing inside the event is not allowed, so the close runs on the next tick.
                SchedulerUtil.runForEntity(plugin, player, player::closeInventory);
                plugin.getMessageManager().sendPrefixedMessage(player, "&cYou no longer have access to extra inventory!");
                plugin.getLogger().warning("Closed inventory for " + player.getName() + " (access lost during use)");
                return;
            }
        }
        
        // A double-click gathers matching items onto the cursor, so it is blocked for clicks
        // inside the extra inventory.
        if (event.getClick() == ClickType.DOUBLE_CLICK && clickedInv.equals(extraInv)) {
            event.setCancelled(true);
            plugin.getLogger().info("Blocked double-click in extra inventory for " + player.getName());
            return;
        }
        
        // In creative mode, any click in a view whose top inventory is the extra inventory is
        // cancelled.
        if (player.getGameMode() == GameMode.CREATIVE && (clickedInv.equals(extraInv) || event.getInventory().equals(extraInv))) {
            event.setCancelled(true);
            plugin.getMessageManager().sendLegacyMessage(player, "&c&lNOT ALLOWED! &7Cannot use extra inventory in creative mode!");
            return;
        }
        
        // Clicking a BARRIER inside the extra inventory is refused with the rank-up message.
        if (event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.BARRIER) {
            if (clickedInv.equals(extraInv)) {
                event.setCancelled(true);
                plugin.getMessageManager().sendLegacyMessage(player, "&c&lLOCKED! &7Rank up to unlock more slots!");
                return;
            }
        }
        
        // A shift-click on a BARRIER is cancelled whichever inventory holds it, and no message is
        // sent.
        if (event.isShiftClick() && event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.BARRIER) {
            event.setCancelled(true);
            return;
        }
        
        // Reads the stored item by slot index rather than the event's current item; getSlot is
        // negative for clicks that have no slot.
        if (event.getSlot() >= 0 && clickedInv.equals(extraInv)) {
            ItemStack slotItem = clickedInv.getItem(event.getSlot());
            if (slotItem != null && slotItem.getType() == Material.BARRIER) {
                event.setCancelled(true);
                plugin.getMessageManager().sendLegacyMessage(player, "&c&lLOCKED! &7Rank up to unlock more slots!");
                return;
            }
        }
        
        // A number-key swap that targets a locked slot is cancelled without a message.
        if (event.getClick() == ClickType.NUMBER_KEY && clickedInv.equals(extraInv)) {
            ItemStack slotItem = clickedInv.getItem(event.getSlot());
            if (slotItem != null && slotItem.getType() == Material.BARRIER) {
                event.setCancelled(true);
                return;
            }
        }
        
        // Dropping from a locked slot with the drop or control-drop click is cancelled as well.
        if (event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP) {
            if (clickedInv.equals(extraInv)) {
                ItemStack slotItem = clickedInv.getItem(event.getSlot());
                if (slotItem != null && slotItem.getType() == Material.BARRIER) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }
    
    /**
     * A drag covers several slots, so each raw slot is checked, and one locked slot cancels the
     * whole drag.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(@NotNull InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        
        UUID uuid = player.getUniqueId();
        Inventory extraInv = inventoryManager.getExtraInventory(uuid);
        
        if (extraInv == null) return;
        
        // If access is lost, a drag in the extra inventory's view is cancelled and the view is
        // closed on the next tick.
        if (!inventoryManager.hasExtraInventory(player)) {
            if (event.getInventory().equals(extraInv)) {
                event.setCancelled(true);
                SchedulerUtil.runForEntity(plugin, player, player::closeInventory);
                plugin.getMessageManager().sendPrefixedMessage(player, "&cYou no longer have access to extra inventory!");
                return;
            }
        }
        
        if (event.getInventory().equals(extraInv)) {
            for (int slot : event.getRawSlots()) {
                // Raw slots below the top inventory's size index the extra inventory directly;
                // higher ones belong to the player's own inventory and are skipped.
                if (slot < extraInv.getSize()) {
                    ItemStack slotItem = extraInv.getItem(slot);
                    if (slotItem != null && slotItem.getType() == Material.BARRIER) {
                        event.setCancelled(true);
                        plugin.getMessageManager().sendLegacyMessage(player, "&c&lLOCKED! &7Cannot drag items into locked slots!");
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Blocks block-driven item transfers such as hoppers and droppers. Each event scans every
     * extra inventory the manager lists, so its cost grows with that count. An event that touches
     * none of them passes.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryMoveItem(@NotNull InventoryMoveItemEvent event) {
        Inventory dest = event.getDestination();
        Inventory source = event.getSource();
        
        for (UUID uuid : inventoryManager.getAllExtraInventoryUUIDs()) {
            Inventory extraInv = inventoryManager.getExtraInventory(uuid);
            if (extraInv != null && (dest.equals(extraInv) || source.equals(extraInv))) {
                event.setCancelled(true);
                plugin.getLogger().warning("Blocked hopper/dropper interaction with extra inventory for " + uuid);
                return;
            }
        }
    }
    
    /**
     * MONITOR runs last, so the save sees the contents after every other close listener. Clearing
     * the open flag and click window lets the next open start fresh.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(@NotNull InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        
        UUID uuid = player.getUniqueId();
        Inventory extraInv = inventoryManager.getExtraInventory(uuid);
        
        if (extraInv != null && event.getInventory().equals(extraInv)) {
            inventoryManager.saveInventory(uuid);
            inventoryOpen.remove(uuid);
            lastClickTime.remove(uuid);
            clickCount.remove(uuid);
        }
    }
    
    /**
     * Clears the per-player tracking maps so that they keep no entries for players who have left.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(@NotNull PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        inventoryOpen.remove(uuid);
        lastClickTime.remove(uuid);
        clickCount.remove(uuid);
    }
}
