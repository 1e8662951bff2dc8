// Stand-in server: a display entity showing a block.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The block is null until set, unlike on a server, where a new block display shows air.
 * setTeleportDuration takes any value here, while a server rejects anything outside 0 to 59.
 */
public final class CraftBlockDisplay extends CraftEntity implements BlockDisplay {
    private BlockData block;
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Brightness brightness;
    private int teleportDuration;

    public CraftBlockDisplay(Location location) { super(UUID.randomUUID(), location); }

    @Override public BlockData getBlock() { return block; }
    @Override public void setBlock(BlockData block) { this.block = block; }
    @Override public Transformation getTransformation() { return transformation; }
    @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    @Override public Brightness getBrightness() { return brightness; }
    @Override public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    @Override public int getTeleportDuration() { return teleportDuration; }
    @Override public void setTeleportDuration(int duration) { this.teleportDuration = duration; }
}
