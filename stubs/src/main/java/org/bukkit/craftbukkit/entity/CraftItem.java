// Stand-in server: an item stack lying in a world.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Stores and returns the very stack object passed in, unchecked.
 */
public final class CraftItem extends CraftEntity implements Item {
    private ItemStack stack;

    public CraftItem(Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.stack = stack;
    }

    @Override public ItemStack getItemStack() { return stack; }
    @Override public void setItemStack(ItemStack stack) { this.stack = stack; }
}
