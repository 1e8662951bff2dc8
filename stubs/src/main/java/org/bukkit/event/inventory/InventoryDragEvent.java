// Stand-in for the Paper API: a player drags items over several slots.
package org.bukkit.event.inventory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final Map<Integer, ItemStack> addedItems;
    private final Set<Integer> containerSlots = new HashSet<>();
    private final ItemStack oldCursor;
    private ItemStack newCursor;
    private final boolean rightClick;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.rightClick = right;
        this.addedItems = slots;
        for (Integer slot : slots.keySet()) containerSlots.add(what.convertSlot(slot));
    }

    /**
     * Returns the caller's map itself, so changes to it reach the event; Bukkit returns an
     * unmodifiable view.
     */
    public Map<Integer, ItemStack> getNewItems() { return addedItems; }
    public Set<Integer> getRawSlots() { return addedItems.keySet(); }
    public Set<Integer> getInventorySlots() { return containerSlots; }
    public ItemStack getCursor() { return newCursor; }
    public void setCursor(ItemStack cursor) { this.newCursor = cursor; }
    /**
     * Returns the stored stack itself; Bukkit returns a clone.
     */
    public ItemStack getOldCursor() { return oldCursor; }
    public boolean isRightClick() { return rightClick; }
}
