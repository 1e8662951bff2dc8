/*
 * Reaches each world's server waypoint manager by reflection, so a player can be removed from it
 * or added back, and every world's connections can be cleared at once. The first call to any
 * operation resolves the CraftWorld and CraftPlayer handle methods and the manager's methods one
 * time. If any of them fails to resolve, every operation becomes a silent no-op. Each call looks
 * up the manager of the world the player is in right now. All reflective failures are swallowed
 * instead of being thrown to the caller.
 */
package dev.solsavia.locatorbarapi;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;

/**
 * Reflective access to each world's ServerWaypointManager.
 */
final class WaypointManagerHelper {

    private static Class<?> serverLevelClass;
    private static Class<?> waypointManagerClass;

    private static Method getHandleWorld;        // CraftWorld.getHandle() -> ServerLevel
    private static Method getWaypointManager;    // ServerLevel.getWaypointManager() -> ServerWaypointManager
    private static Method removePlayer;          // ServerWaypointManager.removePlayer(ServerPlayer)
    private static Method addPlayer;             // ServerWaypointManager.addPlayer(ServerPlayer)
    private static Method breakAllConnections;   // ServerWaypointManager.breakAllConnections(), used by hideAll()

    private static Method getHandlePlayer;       // CraftPlayer.getHandle() -> ServerPlayer

    private static boolean resolved = false;
    private static boolean available = false;

    private WaypointManagerHelper() {}

    private static void resolve() {
        if (resolved) return;
        // The flag is set before the try block, so a failed resolution is never retried and
        // available stays false for the rest of the run.
        resolved = true;

        try {
            // The CraftBukkit package name is read from the running server class, so the class
            // lookups follow whatever package that implementation uses.
            String serverPackage = org.bukkit.Bukkit.getServer().getClass().getPackage().getName();
            Class<?> craftWorldClass = Class.forName(serverPackage + ".CraftWorld");
            getHandleWorld = craftWorldClass.getMethod("getHandle");

            Class<?> craftPlayerClass = Class.forName(serverPackage + ".entity.CraftPlayer");
            getHandlePlayer = craftPlayerClass.getMethod("getHandle");

            serverLevelClass = Class.forName("net.minecraft.server.level.ServerLevel");
            waypointManagerClass = Class.forName("net.minecraft.server.waypoints.ServerWaypointManager");
            getWaypointManager = serverLevelClass.getMethod("getWaypointManager");

            Class<?> serverPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            removePlayer = waypointManagerClass.getMethod("removePlayer", serverPlayerClass);
            addPlayer = waypointManagerClass.getMethod("addPlayer", serverPlayerClass);
            breakAllConnections = waypointManagerClass.getMethod("breakAllConnections");

            // This line is reached only when all six methods were found, so a partial resolution
            // never enables the helper.
            available = true;
        } catch (Throwable t) {
            available = false;
        }
    }

    static boolean isAvailable() {
        resolve();
        return available;
    }

    /** ServerWaypointManager of the given world, or null. */
    private static Object waypointManager(org.bukkit.World world) {
        try {
            Object serverLevel = getHandleWorld.invoke(world);
            // Any failure returns null, and every caller checks for null before invoking a manager
            // method.
            return getWaypointManager.invoke(serverLevel);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object serverPlayer(Player player) {
        try {
            return getHandlePlayer.invoke(player);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Remove this player from their current world's waypoint manager.
     */
    static void hidePlayer(Player player) {
        resolve();
        if (!available) return;
        try {
            Object sp = serverPlayer(player);
            if (sp == null) return;
            // The manager comes from player.getWorld() at call time, so a call made after a world
            // change acts on the new world's manager.
            Object manager = waypointManager(player.getWorld());
            if (manager == null) return;
            removePlayer.invoke(manager, sp);
        } catch (Throwable ignored) { }
    }

    /**
     * Add this player to their current world's waypoint manager.
     */
    static void showPlayer(Player player) {
        resolve();
        if (!available) return;
        try {
            Object sp = serverPlayer(player);
            if (sp == null) return;
            Object manager = waypointManager(player.getWorld());
            if (manager == null) return;
            addPlayer.invoke(manager, sp);
        } catch (Throwable ignored) { }
    }

    /**
     * Break all waypoint connections in every world's waypoint manager.
     */
    static void hideAll() {
        resolve();
        if (!available) return;
        // Each world has its own try block, so a failure in one world does not stop the
        // connections in the other worlds from being broken.
        for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
            try {
                Object manager = waypointManager(world);
                if (manager == null) continue;
                breakAllConnections.invoke(manager);
            } catch (Throwable ignored) { }
        }
    }

    /** Re-register every online player with their world's waypoint manager. */
    static void showAllPlayers() {
        resolve();
        if (!available) return;
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            // showPlayer calls resolve again, which returns at once because of the resolved flag.
            showPlayer(player);
        }
    }
}
