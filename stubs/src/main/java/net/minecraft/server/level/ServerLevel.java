// Stand-in for Minecraft's ServerLevel: a world's game rules and waypoint manager.
package net.minecraft.server.level;

import net.minecraft.server.waypoints.ServerWaypointManager;
import net.minecraft.world.level.gamerules.GameRules;
import org.bukkit.World;

public class ServerLevel {
    private final World world;
    private final GameRules gameRules = new GameRules();
    private final ServerWaypointManager waypointManager = new ServerWaypointManager(this);

    /**
     * Unlike Minecraft's ServerLevel, this one is built from a Bukkit world alone.
     */
    public ServerLevel(World world) { this.world = world; }

    public World getWorld() { return world; }
    public GameRules getGameRules() { return gameRules; }
    public ServerWaypointManager getWaypointManager() { return waypointManager; }
}
