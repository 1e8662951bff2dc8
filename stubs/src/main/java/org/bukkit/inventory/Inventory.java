// Stand-in for the Paper API: slots holding item stacks.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    /** The stack in the slot (changes to it change the slot), or null when empty. */
    ItemStack getItem(int index);

    /** Puts a copy of the stack in the slot; null or air empties it. */
    void setItem(int index, ItemStack item);

    /** Fills similar stacks first, then empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    boolean contains(Material material);

    int first(Material material);

    void clear();

    void clear(int index);

    List<HumanEntity> getViewers();

    InventoryType getType();

    InventoryHolder getHolder();
}
