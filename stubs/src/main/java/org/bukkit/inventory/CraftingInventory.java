// Stand-in for the Paper API: a crafting grid with its result slot.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();

    void setResult(ItemStack result);
}
