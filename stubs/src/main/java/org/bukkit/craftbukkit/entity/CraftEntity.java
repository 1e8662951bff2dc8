// Stand-in server: the common part of all entities (identity, position, velocity, validity).
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Keeps identity, position and velocity in plain fields. Unlike a server, isOnGround only checks
 * whether the block under the entity is solid, and no vehicle is ever reported. getName is the
 * class name without "Craft" instead of the entity's type or custom name.
 */
public abstract class CraftEntity implements Entity {
    private final UUID uuid;
    protected Location location;
    private Vector velocity = new Vector();
    private boolean gravity = true;
    private float fallDistance;
    protected boolean removed;

    protected CraftEntity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override public boolean teleport(Location target) {
        if (removed || target.getWorld() == null) return false;
        World from = getWorld();
        location = target.clone();
        if (from != target.getWorld()) moved(from);
        return true;
    }

    /** Called after a teleport to another world. */
    protected void moved(World from) {
        ((CraftWorld) from).removeEntity(this);
        ((CraftWorld) getWorld()).addEntity(this);
    }

    @Override public void remove() {
        removed = true;
        ((CraftWorld) getWorld()).removeEntity(this);
    }

    @Override public boolean isValid() { return !removed && !isDead(); }
    @Override public boolean isDead() { return removed; }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public boolean isOnGround() { return getWorld().getBlockAt(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()).getType().isSolid(); }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float distance) { this.fallDistance = distance; }
    @Override public boolean isInsideVehicle() { return false; }
    @Override public Entity getVehicle() { return null; }

    // An entity is a command sender that hears nothing and may do nothing.
    @Override public void sendMessage(String message) { }
    @Override public String getName() { return getClass().getSimpleName().replace("Craft", ""); }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public boolean hasPermission(String permission) { return isOp(); }
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) { }

    @Override public boolean equals(Object o) { return o instanceof Entity e && e.getUniqueId().equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
}
