// Stand-in server: a lightning bolt (gone at once; only its effect is printed by the world).
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.LightningStrike;

public final class CraftLightningStrike extends CraftEntity implements LightningStrike {
    private final boolean effect;

    public CraftLightningStrike(Location location, boolean effect) {
        super(UUID.randomUUID(), location);
        this.effect = effect;
        this.removed = true;
    }

    @Override public boolean isEffect() { return effect; }
}
