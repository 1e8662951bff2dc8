// Stand-in for the Paper API: anything in a world with a position.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void remove();
    boolean isValid();
    boolean isDead();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isOnGround();
    float getFallDistance();
    void setFallDistance(float distance);
    boolean isInsideVehicle();
    Entity getVehicle();
}
