// Stand-in for the Paper API: an open window: a top inventory over the player's own, numbered by raw slot
// (top slots first, then storage 9-35, then the hotbar 0-8).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    default InventoryType getType() { return getTopInventory().getType(); }

    default int countSlots() { return getTopInventory().getSize() + 36; }

    /** The inventory a raw slot belongs to, or null outside the window. */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** The slot index within getInventory(rawSlot). */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int slot = rawSlot - top;
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    default ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    default void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    default ItemStack getCursor() { return getPlayer().getItemOnCursor(); }

    default void setCursor(ItemStack item) { getPlayer().setItemOnCursor(item); }
}
