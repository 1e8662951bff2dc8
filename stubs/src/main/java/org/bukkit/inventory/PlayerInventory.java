// Stand-in for the Paper API: a player's inventory: slots 0-8 hotbar, 9-35 storage, 36-39 boots, leggings,
// chestplate, helmet, 40 off hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** The held stack, or an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();

    ItemStack getHelmet();
}
