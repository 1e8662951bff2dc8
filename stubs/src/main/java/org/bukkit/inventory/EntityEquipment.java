// Stand-in for the Paper API: what an entity wears and holds.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getHelmet();
}
