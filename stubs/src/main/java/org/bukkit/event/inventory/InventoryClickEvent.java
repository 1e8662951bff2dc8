// Stand-in for the Paper API: a player clicks a slot of an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final ClickType click;
    private final InventoryAction action;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int whichSlot;
    private final int hotbarKey;
    private ItemStack current;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.whichSlot = slot < 0 ? slot : view.convertSlot(slot);
        this.click = click;
        this.action = action;
        this.hotbarKey = key;
    }

    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return whichSlot; }
    public int getHotbarButton() { return hotbarKey; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public ItemStack getCursor() { return getView().getCursor(); }

    /** The inventory the raw slot belongs to; null when outside the window. */
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : getView().getInventory(rawSlot); }

    public ItemStack getCurrentItem() {
        if (slotType == InventoryType.SlotType.OUTSIDE) return current;
        return getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack stack) {
        if (slotType == InventoryType.SlotType.OUTSIDE) current = stack;
        else getView().setItem(rawSlot, stack);
    }
}
