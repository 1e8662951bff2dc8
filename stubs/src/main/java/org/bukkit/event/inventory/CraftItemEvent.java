// Stand-in for the Paper API: a player takes the result out of a crafting grid.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class CraftItemEvent extends InventoryClickEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    public CraftItemEvent(InventoryView what, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
        super(what, type, slot, click, action);
    }

    @Override public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }
}
