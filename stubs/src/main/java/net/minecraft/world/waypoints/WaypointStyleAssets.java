// Stand-in for Minecraft's WaypointStyleAssets: the keys of the locator bar's icon styles.
package net.minecraft.world.waypoints;

public interface WaypointStyleAssets {
    String DEFAULT = "minecraft:default";
    String BOWTIE = "minecraft:bowtie";
}
