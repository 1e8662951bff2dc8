// Stand-in server: a crafting grid: slot 0 the result, then the matrix (2x2 for a player, 3x3 for a table).
package org.bukkit.craftbukkit.inventory;

import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventoryCrafting extends CraftInventory implements CraftingInventory {
    /** type CRAFTING (5 slots) or WORKBENCH (10 slots). */
    public CraftInventoryCrafting(InventoryHolder holder, InventoryType type) {
        super(holder, type, type.getDefaultSize(), null);
    }

    @Override public ItemStack[] getMatrix() { return Arrays.copyOfRange(items, 1, items.length); }
    @Override public void setResult(ItemStack result) { setItem(0, result); }
}
