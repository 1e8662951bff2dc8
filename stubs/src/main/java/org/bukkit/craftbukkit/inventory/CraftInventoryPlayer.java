// Stand-in server: a player's inventory (41 slots: hotbar 0-8, storage 9-35, armour 36-39, off hand 40) and
// the player's equipment.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftInventoryPlayer extends CraftInventory implements PlayerInventory, EntityEquipment {
    private static final int HELMET = 39, OFF_HAND = 40;
    private int heldSlot;

    public CraftInventoryPlayer() {
        super(null, InventoryType.PLAYER, 41, null);
    }

    @Override protected int storageSize() { return 36; }

    private ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR); }

    @Override public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    @Override public int getHeldItemSlot() { return heldSlot; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {items[36], items[37], items[38], items[HELMET]};
    }

    @Override public ItemStack getHelmet() { return getItem(HELMET); }
}
