/*
 * Static entry point that wires a LocatorBarManager to a host plugin and passes each public call
 * through to it. init creates and publishes the manager, injects players already online, registers
 * the connection listener, loads saved state and starts a repeating tick task; shutdown saves,
 * stops that task and drops the references. Most methods first call ensureInitialized, reject null
 * arguments, then delegate. At this boundary Bukkit Colors become RGB integers and null styles
 * become WaypointStyle.DEFAULT. World enablement methods go to GameRuleHelper instead and work
 * without init.
 */
package dev.solsavia.locatorbarapi;

import dev.solsavia.locatorbarapi.event.WorldLocatorBarToggleEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LocatorBarAPI {

    /**
     * Also the initialization flag: non-null from init until shutdown, and checked by
     * ensureInitialized.
     */
    private static LocatorBarManager manager;
    private static JavaPlugin plugin;
    /**
     * Handle of the repeating tick task; closing it stops the ticks, and setUpdateInterval swaps
     * it for a new one.
     */
    private static AutoCloseable tickTaskHandle;
    /**
     * Period in ticks between manager ticks, default 2; it is read when the task is scheduled, so
     * a value set before init applies from the first run.
     */
    private static volatile long updateIntervalTicks = 2L;
    /**
     * Kept here so a choice made before init reaches the manager that init creates.
     */
    private static volatile boolean loggingEnabled = true;



    /**
     * A second call while a manager exists returns at once, even with a different plugin, so the
     * first host plugin stays in use.
     */
    public static void init(JavaPlugin hostingPlugin) {
        Objects.requireNonNull(hostingPlugin, "hostingPlugin cannot be null");

        if (manager != null) {
            return;
        }

        plugin = hostingPlugin;
        manager = new LocatorBarManager();
        manager.setLoggingEnabled(loggingEnabled);
        LocatorBarManager.set(manager);

        LocatorBarWaypoint.init();

        // Players who joined before this point were never seen by the listener registered below,
        // so each is injected here.
        for (Player online : Bukkit.getOnlinePlayers()) {
            LocatorBarFilter.inject(online);
        }

        Bukkit.getPluginManager().registerEvents(new PlayerConnectionListener(), hostingPlugin);

        // Loads from the host plugin's data folder, the same folder that save and shutdown write
        // to.
        manager.loadState(hostingPlugin.getDataFolder());

        // First run after a 1-tick delay, then every updateIntervalTicks; the lambda keeps
        // hostingPlugin, not the plugin field.
        tickTaskHandle = FoliaHelper.runRepeating(
                hostingPlugin,
                () -> manager.tick(hostingPlugin),
                1L,
                updateIntervalTicks);
    }

    /**
     * Stored even before init, and passed on at once if a manager already exists.
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        if (manager != null) {
            manager.setLoggingEnabled(enabled);
        }
    }

    
    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    
    public static long getUpdateInterval() {
        return updateIntervalTicks;
    }

    
    /**
     * Synchronized so concurrent calls cannot interleave their close and reschedule steps. A value
     * below 1, such as 0, throws. Before init only the stored value changes, and init then uses
     * it.
     */
    public static synchronized void setUpdateInterval(long ticks) {
        if (ticks < 1) {
            throw new IllegalArgumentException(
                    "updateInterval must be at least 1 tick (received " + ticks + ")");
        }
        updateIntervalTicks = ticks;
        if (plugin != null && manager != null) {
            if (tickTaskHandle != null) {
                // The old task is closed before the new one starts, otherwise both would tick the
                // manager; a failing close is ignored so rescheduling still happens.
                try {
                    tickTaskHandle.close();
                } catch (Throwable ignored) {}
            }
            tickTaskHandle = FoliaHelper.runRepeating(
                    plugin,
                    () -> manager.tick(plugin),
                    1L,
                    updateIntervalTicks);
        }
    }

    
    /**
     * Does nothing before init or after shutdown.
     */
    public static void save() {
        if (plugin != null && manager != null) {
            manager.saveState(plugin.getDataFolder());
        }
    }

    
    /**
     * Saves while the manager is still set, then stops the task and clears both references, so
     * later calls fail in ensureInitialized until init runs again. The logging flag and update
     * interval are kept for that next init.
     */
    public static void shutdown() {
        if (plugin != null && manager != null) {
            manager.saveState(plugin.getDataFolder());
        }

        if (tickTaskHandle != null) {
            try {
                tickTaskHandle.close();
            } catch (Throwable ignored) {
            }
            tickTaskHandle = null;
        }

        manager = null;
        plugin = null;
    }

    

    
    /**
     * True only when initialized and both the waypoint and filter parts report available; the
     * world game rule lookup is not part of this check.
     */
    public static boolean isAvailable() {
        return manager != null && LocatorBarWaypoint.isAvailable() && LocatorBarFilter.isAvailable();
    }

    

    
    public static void hideAll() {
        ensureInitialized();
        manager.setGlobalHidden(true);
    }

    
    public static void showAll() {
        ensureInitialized();
        manager.setGlobalHidden(false);
    }

    
    public static boolean isGlobalHidden() {
        ensureInitialized();
        return manager.isGlobalHidden();
    }

    
    public static void reset(Player player) {
        ensureInitialized();
        Objects.requireNonNull(player, "player cannot be null");
        manager.reset(player);
    }

    
    public static void revertAll() {
        ensureInitialized();
        manager.revertAll();
    }

    

    
    /**
     * Needs no init; false also when the game rule could not be reached.
     */
    public static boolean isWorldEnabled(World world) {
        Objects.requireNonNull(world, "world cannot be null");
        return GameRuleHelper.isOn(world);
    }

    
    /**
     * Listeners see the event first, and cancelling it returns false with no change. The event
     * still fires when the game rule is unreachable; set then returns false.
     */
    public static boolean setWorldEnabled(World world, boolean enabled) {
        Objects.requireNonNull(world, "world cannot be null");
        WorldLocatorBarToggleEvent evt = new WorldLocatorBarToggleEvent(world, enabled);
        Bukkit.getPluginManager().callEvent(evt);
        if (evt.isCancelled()) return false;
        return GameRuleHelper.set(world, enabled);
    }

    
    public static boolean enableWorld(World world) {
        return setWorldEnabled(world, true);
    }

    
    public static boolean disableWorld(World world) {
        return setWorldEnabled(world, false);
    }

    

    
    public static void hide(Player player) {
        ensureInitialized();
        Objects.requireNonNull(player, "player cannot be null");
        manager.setHidden(player, true);
    }

    
    public static void show(Player player) {
        ensureInitialized();
        Objects.requireNonNull(player, "player cannot be null");
        manager.setHidden(player, false);
    }

    
    public static boolean isHidden(Player player) {
        ensureInitialized();
        Objects.requireNonNull(player, "player cannot be null");
        return manager.isHidden(player);
    }

    

    
    public static void setCondition(Player viewer, LocatorBarCondition condition, boolean enabled) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(condition, "condition cannot be null");
        manager.setCondition(viewer, condition, enabled);
    }

    
    /**
     * Null entries are skipped, and an empty varargs list changes nothing; only a null array
     * itself is rejected.
     */
    public static void setConditions(Player viewer, boolean enabled, LocatorBarCondition... conditions) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(conditions, "conditions cannot be null");
        for (LocatorBarCondition condition : conditions) {
            if (condition != null) {
                manager.setCondition(viewer, condition, enabled);
            }
        }
    }

    
    /**
     * Enables these three conditions and leaves every other condition as it was.
     */
    public static void enableDefaultStealthConditions(Player viewer) {
        setConditions(viewer, true,
                LocatorBarCondition.SNEAKING,
                LocatorBarCondition.INVISIBLE,
                LocatorBarCondition.HEAD_WEARABLE);
    }

    
    /**
     * Same effect as setAllConditions(viewer, true).
     */
    public static void enableAllConditions(Player viewer) {
        setCondition(viewer, LocatorBarCondition.ALL, true);
    }

    
    public static void setAllConditions(Player viewer, boolean enabled) {
        setCondition(viewer, LocatorBarCondition.ALL, enabled);
    }

    
    public static void clearConditions(Player viewer) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        manager.clearConditions(viewer);
    }

    
    public static Set<LocatorBarCondition> getConditions(Player viewer) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        return manager.getConditions(viewer);
    }

    
    public static boolean isCondition(Player viewer, LocatorBarCondition condition) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(condition, "condition cannot be null");
        return manager.isCondition(viewer, condition);
    }

    

    
    /**
     * Per-viewer predicate stored under id; the argument order of its two players is defined by
     * the manager.
     */
    public static void addCondition(Player viewer, String id, BiPredicate<Player, Player> predicate) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(id, "id cannot be null");
        Objects.requireNonNull(predicate, "predicate cannot be null");
        manager.addCustomCondition(viewer, id, predicate);
    }

    
    public static void removeCondition(Player viewer, String id) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(id, "id cannot be null");
        manager.removeCustomCondition(viewer, id);
    }

    
    public static void clearCustomConditions(Player viewer) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        manager.clearCustomConditions(viewer);
    }

    
    public static boolean hasCustomCondition(Player viewer, String id) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(id, "id cannot be null");
        return manager.hasCustomCondition(viewer, id);
    }

    

    
    /**
     * Unlike addCondition, this has no viewer: one predicate registered by id on the manager.
     */
    public static void registerGlobalCondition(String id, BiPredicate<Player, Player> predicate) {
        ensureInitialized();
        Objects.requireNonNull(id, "id cannot be null");
        Objects.requireNonNull(predicate, "predicate cannot be null");
        manager.registerGlobalCondition(id, predicate);
    }

    
    public static void unregisterGlobalCondition(String id) {
        ensureInitialized();
        Objects.requireNonNull(id, "id cannot be null");
        manager.unregisterGlobalCondition(id);
    }

    
    public static void clearGlobalConditions() {
        ensureInitialized();
        manager.clearGlobalConditions();
    }

    
    public static boolean hasGlobalCondition(String id) {
        ensureInitialized();
        Objects.requireNonNull(id, "id cannot be null");
        return manager.hasGlobalCondition(id);
    }

    

    
    /**
     * A Color becomes its RGB int via asRGB, so Color.RED arrives as 0xFF0000. A null color is
     * passed on as null, and a null style becomes DEFAULT.
     */
    public static void setWaypoint(Player viewer, String name, Location location,
                                   Color color, WaypointStyle style) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(name, "name cannot be null");
        Objects.requireNonNull(location, "location cannot be null");
        Integer rgb = color != null ? color.asRGB() : null;
        manager.setWaypoint(viewer, name, location, rgb, style != null ? style : WaypointStyle.DEFAULT);
    }

    
    public static void setWaypoint(Player viewer, String name, Location location, Color color) {
        setWaypoint(viewer, name, location, color, WaypointStyle.DEFAULT);
    }

    
    /**
     * The int is passed as given, with no range check at this level.
     */
    public static void setWaypoint(Player viewer, String name, Location location,
                                   int rgbColor, WaypointStyle style) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(name, "name cannot be null");
        Objects.requireNonNull(location, "location cannot be null");
        manager.setWaypoint(viewer, name, location, rgbColor, style != null ? style : WaypointStyle.DEFAULT);
    }

    
    public static void setWaypoint(Player viewer, String name, Location location, int rgbColor) {
        setWaypoint(viewer, name, location, rgbColor, WaypointStyle.DEFAULT);
    }

    
    /**
     * The cast selects the Color overload, which passes a null color on.
     */
    public static void setWaypoint(Player viewer, String name, Location location, WaypointStyle style) {
        setWaypoint(viewer, name, location, (Color) null, style);
    }

    
    public static void setWaypoint(Player viewer, String name, Location location) {
        setWaypoint(viewer, name, location, (Color) null, WaypointStyle.DEFAULT);
    }

    
    /**
     * Name built from block coordinates: x 10.7, y 64.0, z -3.2 floor to 10, 64, -4, giving
     * "waypoint_10_64_-4". Two locations in the same block get the same name. A null location
     * fails in getBlockX, before the named null check.
     */
    public static void setWaypoint(Player viewer, Location location, Color color) {
        setWaypoint(viewer,
                "waypoint_" + location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ(),
                location,
                color);
    }

    
    public static void setWaypoint(Player viewer, Location location) {
        setWaypoint(viewer, location, (Color) null);
    }

    
    public static void removeWaypoint(Player viewer, String name) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(name, "name cannot be null");
        manager.removeWaypoint(viewer, name);
    }

    
    public static void clearWaypoints(Player viewer) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        manager.clearWaypoints(viewer);
    }

    
    public static boolean hasWaypoint(Player viewer, String name) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(name, "name cannot be null");
        return manager.hasWaypoint(viewer, name);
    }

    
    public static Location getWaypoint(Player viewer, String name) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(name, "name cannot be null");
        return manager.getWaypoint(viewer, name);
    }

    
    /**
     * Turns the stored int back into a Color with Color.fromRGB; null when the manager has no
     * color.
     */
    public static Color getWaypointColor(Player viewer, String name) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(name, "name cannot be null");
        Integer rgb = manager.getWaypointColor(viewer, name);
        return rgb != null ? Color.fromRGB(rgb) : null;
    }

    
    /**
     * Same lookup as getWaypointColor, but returns the raw int without building a Color.
     */
    public static Integer getWaypointRGB(Player viewer, String name) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(name, "name cannot be null");
        return manager.getWaypointColor(viewer, name);
    }

    
    /**
     * Whenever the manager returns null, DEFAULT is returned, so a null result never reaches the
     * caller.
     */
    public static WaypointStyle getWaypointStyle(Player viewer, String name) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        Objects.requireNonNull(name, "name cannot be null");
        WaypointStyle style = manager.getWaypointStyle(viewer, name);
        return style != null ? style : WaypointStyle.DEFAULT;
    }

    
    public static Map<String, Location> getWaypoints(Player viewer) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        return manager.getWaypoints(viewer);
    }

    

    
    /**
     * Same Color, null-color and null-style handling as the per-viewer setWaypoint.
     */
    public static void setGlobalWaypoint(String name, Location location, Color color, WaypointStyle style) {
        ensureInitialized();
        Objects.requireNonNull(name, "name cannot be null");
        Objects.requireNonNull(location, "location cannot be null");
        Integer rgb = color != null ? color.asRGB() : null;
        manager.setGlobalWaypoint(name, location, rgb, style != null ? style : WaypointStyle.DEFAULT);
    }

    
    public static void setGlobalWaypoint(String name, Location location, Color color) {
        setGlobalWaypoint(name, location, color, WaypointStyle.DEFAULT);
    }

    
    public static void setGlobalWaypoint(String name, Location location, int rgbColor, WaypointStyle style) {
        ensureInitialized();
        Objects.requireNonNull(name, "name cannot be null");
        Objects.requireNonNull(location, "location cannot be null");
        manager.setGlobalWaypoint(name, location, rgbColor, style != null ? style : WaypointStyle.DEFAULT);
    }

    
    public static void setGlobalWaypoint(String name, Location location, int rgbColor) {
        setGlobalWaypoint(name, location, rgbColor, WaypointStyle.DEFAULT);
    }

    
    public static void setGlobalWaypoint(String name, Location location, WaypointStyle style) {
        setGlobalWaypoint(name, location, (Color) null, style);
    }

    
    public static void setGlobalWaypoint(String name, Location location) {
        setGlobalWaypoint(name, location, (Color) null, WaypointStyle.DEFAULT);
    }

    
    public static void removeGlobalWaypoint(String name) {
        ensureInitialized();
        Objects.requireNonNull(name, "name cannot be null");
        manager.removeGlobalWaypoint(name);
    }

    
    public static void clearGlobalWaypoints() {
        ensureInitialized();
        manager.clearGlobalWaypoints();
    }

    
    public static boolean hasGlobalWaypoint(String name) {
        ensureInitialized();
        Objects.requireNonNull(name, "name cannot be null");
        return manager.hasGlobalWaypoint(name);
    }

    
    public static Location getGlobalWaypoint(String name) {
        ensureInitialized();
        Objects.requireNonNull(name, "name cannot be null");
        return manager.getGlobalWaypoint(name);
    }

    
    /**
     * Null when the manager has no color; otherwise rebuilt with Color.fromRGB.
     */
    public static Color getGlobalWaypointColor(String name) {
        ensureInitialized();
        Objects.requireNonNull(name, "name cannot be null");
        Integer rgb = manager.getGlobalWaypointColor(name);
        return rgb != null ? Color.fromRGB(rgb) : null;
    }

    
    public static Integer getGlobalWaypointRGB(String name) {
        ensureInitialized();
        Objects.requireNonNull(name, "name cannot be null");
        return manager.getGlobalWaypointColor(name);
    }

    
    /**
     * Falls back to DEFAULT when the manager returns null.
     */
    public static WaypointStyle getGlobalWaypointStyle(String name) {
        ensureInitialized();
        Objects.requireNonNull(name, "name cannot be null");
        WaypointStyle style = manager.getGlobalWaypointStyle(name);
        return style != null ? style : WaypointStyle.DEFAULT;
    }

    
    public static Map<String, Location> getGlobalWaypoints() {
        ensureInitialized();
        return manager.getGlobalWaypoints();
    }

    

    
    /**
     * Returns the name of the manager's mode constant as a String.
     */
    public static String getMode(Player viewer) {
        ensureInitialized();
        Objects.requireNonNull(viewer, "viewer cannot be null");
        return manager.getMode(viewer).name();
    }

    
    /**
     * With no range given, -1.0 is passed to the manager. A null varargs array fails in
     * Arrays.asList.
     */
    public static void track(Player holder, Player... targets) {
        ensureInitialized();
        Objects.requireNonNull(holder, "holder cannot be null");
        manager.setTracked(holder, Arrays.asList(targets), -1.0);
    }

    
    /**
     * The collection is passed through unchecked, so a null collection reaches the manager.
     */
    public static void track(Player holder, Collection<Player> targets) {
        ensureInitialized();
        Objects.requireNonNull(holder, "holder cannot be null");
        manager.setTracked(holder, targets, -1.0);
    }

    
    public static void track(Player holder, Collection<Player> targets, double range) {
        ensureInitialized();
        Objects.requireNonNull(holder, "holder cannot be null");
        manager.setTracked(holder, targets, range);
    }

    
    /**
     * Range variant of the varargs overload; the range is passed with no check here.
     */
    public static void track(Player holder, double range, Player... targets) {
        ensureInitialized();
        Objects.requireNonNull(holder, "holder cannot be null");
        manager.setTracked(holder, Arrays.asList(targets), range);
    }

    
    public static void clearTracking(Player holder) {
        ensureInitialized();
        Objects.requireNonNull(holder, "holder cannot be null");
        manager.clearTracking(holder);
    }

    
    public static boolean isTracking(Player holder) {
        ensureInitialized();
        Objects.requireNonNull(holder, "holder cannot be null");
        return manager.isTracking(holder);
    }

    
    public static Set<Player> getTracked(Player holder) {
        ensureInitialized();
        Objects.requireNonNull(holder, "holder cannot be null");
        return manager.getTracked(holder);
    }

    
    public static void setRange(Player holder, double range) {
        ensureInitialized();
        Objects.requireNonNull(holder, "holder cannot be null");
        manager.setRange(holder, range);
    }

    
    public static double getRange(Player holder) {
        ensureInitialized();
        Objects.requireNonNull(holder, "holder cannot be null");
        return manager.getRange(holder);
    }

    

    
    /**
     * Checks the game rule of the player's current world; works without init.
     */
    public static boolean isLocatorBarEnabled(Player player) {
        Objects.requireNonNull(player, "player cannot be null");
        return GameRuleHelper.isOn(player.getWorld());
    }

    

    
    public static void setDeathWaypointsEnabled(boolean enabled) {
        ensureInitialized();
        manager.setAutoDeathWaypoints(enabled);
    }

    
    public static boolean isDeathWaypointsEnabled() {
        ensureInitialized();
        return manager.isAutoDeathWaypoints();
    }

    
    public static void setDeathWaypointAutoClearRadius(double blocks) {
        ensureInitialized();
        manager.setDeathWaypointAutoClearRadius(blocks);
    }

    
    public static double getDeathWaypointAutoClearRadius() {
        ensureInitialized();
        return manager.getDeathWaypointAutoClearRadius();
    }

    
    /**
     * Uses the fixed RGB value 0xFF2222 and DEFAULT style.
     */
    public static void setDeathWaypoint(Player player, Location deathLocation) {
        setDeathWaypoint(player, deathLocation, 0xFF2222, WaypointStyle.DEFAULT);
    }

    
    /**
     * Unlike setWaypoint, a null style is passed to the manager as is.
     */
    public static void setDeathWaypoint(Player player, Location deathLocation, int rgbColor, WaypointStyle style) {
        ensureInitialized();
        Objects.requireNonNull(player, "player cannot be null");
        Objects.requireNonNull(deathLocation, "deathLocation cannot be null");
        manager.setDeathWaypoint(player, deathLocation, rgbColor, style);
    }

    
    public static void clearDeathWaypoint(Player player) {
        ensureInitialized();
        Objects.requireNonNull(player, "player cannot be null");
        manager.clearDeathWaypoint(player);
    }

    
    public static Location getDeathWaypoint(Player player) {
        ensureInitialized();
        Objects.requireNonNull(player, "player cannot be null");
        return manager.getDeathWaypoint(player);
    }

    

    /**
     * Thrown before init and again after shutdown, since both leave manager null.
     */
    private static void ensureInitialized() {
        if (manager == null) {
            throw new IllegalStateException(
                    "LocatorBarAPI is not initialized. Please ensure LocatorBarAPI plugin is enabled " +
                            "or call LocatorBarAPI.init(yourPlugin).");
        }
    }

    /**
     * Private constructor: the class holds only static members.
     */
    private LocatorBarAPI() {
    }
}
