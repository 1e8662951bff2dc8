/*
 * Keeps per-player locator bar state and reconciles it each tick. A Session per player UUID
 * records a mode, an explicit target list, a range, built-in and custom hide conditions and named
 * static waypoints, next to global conditions, global waypoints and a global hidden flag. Public
 * mutators edit this state and prune or push icons at once through LocatorBarWaypoint. tick walks
 * every MANAGED session, and tickViewer computes which players and waypoints belong on that
 * viewer's bar, then tracks, updates or untracks to match. Before sending, tickViewer publishes
 * the allowed ids in allowedIds, which shouldCancel reads to decide whether a vanilla track send
 * is suppressed. Join, quit, world-change and respawn hooks clear the shown bookkeeping so the
 * next tick rebuilds it, and saveState and loadState write and read the durable parts as JSON in
 * the plugin data folder.
 */
package dev.solsavia.locatorbarapi;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.solsavia.locatorbarapi.event.PlayerLocatorBarModeChangeEvent;
import dev.solsavia.locatorbarapi.event.PlayerLocatorBarTrackEvent;
import dev.solsavia.locatorbarapi.event.PlayerLocatorBarUntrackEvent;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Centralized per-viewer locator-bar state with runtime conditions. */
final class LocatorBarManager {

    /**
     * A player with no session reports VANILLA. HIDDEN suppresses every track for that viewer, and
     * MANAGED lets through only what tickViewer allowed. tick skips VANILLA sessions, and
     * shouldCancel filters them only through the hide conditions.
     */
    static enum Mode { HIDDEN, MANAGED, VANILLA }

    /**
     * Immutable snapshot of one named waypoint. tickViewer keeps the last snapshot it sent in
     * renderedWaypoints and compares its color, style and block position with the current one to
     * choose between track, update and re-track.
     */
    static final class StaticWaypoint {
        final String name;
        final UUID id;
        final org.bukkit.Location location;
        final Integer color;
        final WaypointStyle style;

        StaticWaypoint(String name, UUID id, org.bukkit.Location location, Integer color, WaypointStyle style) {
            this.name = name;
            this.id = id;
            // Cloned, so later changes to the caller's Location cannot move a stored waypoint
            // without going through setWaypoint or setGlobalWaypoint.
            this.location = location.clone();
            this.color = color;
            // A null style falls back to DEFAULT, so style always holds a value here and
            // saveState's style.name() has something to read.
            this.style = style != null ? style : WaypointStyle.DEFAULT;
        }

        /**
         * Convenience form with no color and the DEFAULT style.
         */
        StaticWaypoint(String name, UUID id, org.bukkit.Location location) {
            this(name, id, location, null, WaypointStyle.DEFAULT);
        }
    }

    /**
     * All mutable state for one viewer, keyed by holder UUID in sessions. The sets and maps are
     * concurrent because the tick task, which may run on a Folia region thread, and the API
     * methods both touch them.
     */
    static final class Session {
        final UUID holder;
        /** Volatile so mode/range flips from other threads are immediately visible
         *  to the per-tick task. */
        volatile Mode mode = Mode.MANAGED;
        /**
         * The explicit players this viewer should see. An empty set means every online player is a
         * candidate in tickViewer; it does not mean nobody is shown.
         */
        final Set<UUID> targets = ConcurrentHashMap.newKeySet();
        /**
         * Maximum 3D distance in blocks. Any value of zero or below, including the -1 default,
         * turns off the distance check in tickViewer.
         */
        volatile double range = -1;
        /**
         * Built-in hide conditions, checked against each target in matchesHiddenCondition.
         */
        final Set<LocatorBarCondition> conditions = ConcurrentHashMap.newKeySet();
        /**
         * Keyed by a caller-chosen id. A predicate that returns true hides that target from this
         * viewer.
         */
        final Map<String, BiPredicate<Player, Player>> customConditions = new ConcurrentHashMap<>();
        /**
         * Per-viewer static waypoints keyed by name. In tickViewer's merged map, a personal
         * waypoint replaces a global one with the same name.
         */
        final Map<String, StaticWaypoint> waypoints = new ConcurrentHashMap<>();
        /**
         * The ids that shouldCancel lets through in MANAGED mode. tickViewer replaces the whole
         * set each tick, hence volatile, while other methods add to or clear the current set.
         */
        volatile Set<UUID> allowedIds = ConcurrentHashMap.newKeySet();
        /**
         * UUIDs of the players this class has tracked on this viewer's bar. Used to choose between
         * track and update, and to know what to untrack.
         */
        final Set<UUID> shownIds = ConcurrentHashMap.newKeySet();
        /**
         * Ids of the static waypoints, personal and global, that this class has tracked on this
         * viewer's bar.
         */
        final Set<UUID> shownWaypointIds = ConcurrentHashMap.newKeySet();
        /**
         * The last snapshot sent for each shown waypoint id, so tickViewer resends only when the
         * color, style or block position changed.
         */
        final Map<UUID, StaticWaypoint> renderedWaypoints = new ConcurrentHashMap<>();

        Session(UUID holder) { this.holder = holder; }

        /**
         * A session is inactive only in VANILLA mode with no targets, conditions, custom
         * conditions or waypoints, and saveState skips such sessions. Any MANAGED or HIDDEN
         * session counts as active even if otherwise empty.
         */
        boolean isActive() {
            return mode != Mode.VANILLA || !targets.isEmpty() || !conditions.isEmpty() || !customConditions.isEmpty() || !waypoints.isEmpty();
        }
    }

    /**
     * Shared instance reached through get. get returns null until set has been called.
     */
    private static LocatorBarManager INSTANCE;
    static void set(LocatorBarManager m) { INSTANCE = m; }
    static LocatorBarManager get() { return INSTANCE; }

    /** Per-viewer sessions. ConcurrentHashMap so the tick task and main-thread mutations don't race. */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** Global cross-viewer conditions — applied to every viewer. */
    private final Map<String, BiPredicate<Player, Player>> globalCustomConditions = new ConcurrentHashMap<>();

    /** Global static waypoints — visible to all viewers. */
    private final Map<String, StaticWaypoint> globalWaypoints = new ConcurrentHashMap<>();

    /** Global override — when true, locator bar is hidden for ALL players. */
    private volatile boolean globalHidden = false;

    /** Whether death waypoints are automatically created when a player dies. */
    private volatile boolean autoDeathWaypoints = false;

    /** Radius (blocks) within which a player clears their own death waypoint. */
    private volatile double deathWaypointAutoClearRadius = 5.0;

    /** Whether the library logs internal messages to the server console. */
    private volatile boolean loggingEnabled = true;

    /** Waypoint name used for death waypoints. */
    static final String DEATH_WAYPOINT_KEY = "death_point";

    void setLoggingEnabled(boolean enabled) { loggingEnabled = enabled; }

    boolean isLoggingEnabled() { return loggingEnabled; }

    /**
     * Messages get a prefix and go to the server logger only while loggingEnabled is true. The
     * warning in saveState bypasses this flag.
     */
    void logInfo(String msg) {
        if (loggingEnabled) Bukkit.getLogger().info("[LocatorBarAPI] " + msg);
    }

    boolean isGlobalHidden() { return globalHidden; }

    /** Toggle the global hidden flag. When enabled, suppresses all waypoints for ALL players. */
    void setGlobalHidden(boolean hidden) {
        // The flag is stored before the loop, so shouldCancel and the waypoint setters already see
        // the new value while each player is switched.
        this.globalHidden = hidden;

        int affected = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {

            // Goes through setHidden, so each player gets a mode-change event that can be
            // cancelled. A player whose event is cancelled keeps their mode but is still counted
            // in affected.
            setHidden(p, hidden);

            affected++;
        }

        if (hidden) {

            WaypointManagerHelper.hideAll();
        } else {

            WaypointManagerHelper.showAllPlayers();
        }

        // Only the first loaded world's gamerule is read, and only for the log line. With no
        // worlds loaded it reports false.
        boolean gameruleOn = !Bukkit.getWorlds().isEmpty() && GameRuleHelper.isOn(Bukkit.getWorlds().get(0));
        logInfo((hidden ? "Hid" : "Showed") + " locator bar for ALL players (" + affected
            + " online), gamerule=" + gameruleOn);
    }

    /**
     * Apply per-player hide/show via the WAYPOINT_RECEIVE_RANGE generic attribute.
     * 0 = can't receive any waypoints; default = can receive; null attribute = skip.
     */
    private void applyReceiveRange(Player p, boolean hidden) {
        // Any Throwable is swallowed, and a player without the attribute instance is skipped, so
        // the rest of the hide or show still runs.
        try {
            var inst = p.getAttribute(org.bukkit.attribute.Attribute.WAYPOINT_RECEIVE_RANGE);
            // Hiding sets the base value to 0. Showing restores the attribute's default, which
            // replaces any other base value set on the player.
            if (inst != null) inst.setBaseValue(hidden ? 0.0 : inst.getDefaultValue());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Switches the player between HIDDEN and MANAGED, creating a session if needed. Both branches
     * wipe targets and allowedIds, so a caller that wants to keep them, like onPlayerJoin, must
     * save them and put them back around the call.
     */
    void setHidden(Player p, boolean hidden) {
        UUID id = p.getUniqueId();
        // The event fires only on a real mode change. If it is cancelled, nothing is changed, not
        // even the receive range or the session.
        String oldMode = getMode(p).name();
        // Unhiding always targets MANAGED. A player with no session reports VANILLA, so
        // setHidden(false) on them moves them to MANAGED and fires an event.
        String newMode = hidden ? Mode.HIDDEN.name() : Mode.MANAGED.name();
        if (!oldMode.equals(newMode)) {
            PlayerLocatorBarModeChangeEvent event = new PlayerLocatorBarModeChangeEvent(p, oldMode, newMode);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
        }
        // The session is created only after the event passes. A cancelled change on a player
        // without a session leaves them without one.
        Session s = sessions.computeIfAbsent(id, Session::new);
        if (hidden) {
            s.mode = Mode.HIDDEN;
            s.targets.clear();
            s.allowedIds.clear();
            // Set receive range to 0 — vanilla can't add the waypoint at all, no vanilla icons.
            applyReceiveRange(p, true);
            // Also drop our manually tracked entries and clear the shown state.
            WaypointManagerHelper.hidePlayer(p);
            // A snapshot copy is iterated, so the untrack loop works on a fixed set even if the
            // tick task edits shownIds at the same time.
            for (UUID u : new HashSet<>(s.shownIds)) LocatorBarWaypoint.untrack(p, u);
            s.shownIds.clear();
            for (UUID u : new HashSet<>(s.shownWaypointIds)) LocatorBarWaypoint.untrack(p, u);
            s.shownWaypointIds.clear();
            // renderedWaypoints is emptied so that a later unhide sends every waypoint again from
            // scratch.
            s.renderedWaypoints.clear();
            // Also untracks every other online player, which covers any player icon that was never
            // recorded in shownIds.
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.getUniqueId().equals(id)) LocatorBarWaypoint.untrack(p, other.getUniqueId());
            }
        } else {
            // Resume MANAGED with a fresh state; vanilla receive range stays suppressed.
            s.mode = Mode.MANAGED;
            // targets and range are reset. After unhiding, the viewer sees every online player
            // with no distance limit until setTracked is called.
            s.targets.clear();
            s.range = -1;
            s.shownIds.clear();
            s.shownWaypointIds.clear();
            s.allowedIds.clear();
            applyReceiveRange(p, true);
            WaypointManagerHelper.showPlayer(p);
        }
    }

    /**
     * A player with no session is never reported hidden, even while globalHidden is set.
     */
    boolean isHidden(Player p) {
        Session s = sessions.get(p.getUniqueId());
        return s != null && s.mode == Mode.HIDDEN;
    }

    /**
     * When the player has no session the library has not taken them over, and this is reported as
     * VANILLA.
     */
    Mode getMode(Player p) {
        Session s = sessions.get(p.getUniqueId());
        return s == null ? Mode.VANILLA : s.mode;
    }

    /**
     * Replaces the whole target set and range for a holder and forces MANAGED mode without firing
     * a mode-change event. Null entries and the holder themself are dropped. A null or empty
     * collection leaves targets empty, which tickViewer treats as all online players.
     */
    void setTracked(Player holder, Collection<Player> targets, double range) {
        UUID id = holder.getUniqueId();
        Session s = sessions.computeIfAbsent(id, Session::new);
        // Zero the vanilla receive range; managed icons are sent by this library.
        applyReceiveRange(holder, true);
        // Switch into MANAGED mode.
        s.mode = Mode.MANAGED;
        s.targets.clear();
        if (targets != null) {
            for (Player t : targets) {
                if (t != null && !t.getUniqueId().equals(id)) s.targets.add(t.getUniqueId());
            }
        }
        // The range is stored as given. Zero or a negative value turns off the distance check.
        s.range = range;
        // Untrack previously-shown players not in the new set immediately
        Set<UUID> desired = new HashSet<>(s.targets);
        for (UUID shown : new HashSet<>(s.shownIds)) {
            if (!desired.contains(shown)) {
                LocatorBarWaypoint.untrack(holder, shown);
                s.shownIds.remove(shown);
            }
        }
    }

    /**
     * Keeps the session but empties targets, so the next tick falls back to all online players
     * with no range limit. It also lifts HIDDEN mode, with no mode-change event and no change to
     * the receive range.
     */
    void clearTracking(Player holder) {
        UUID id = holder.getUniqueId();
        Session s = sessions.get(id);
        if (s != null) { s.targets.clear(); s.range = -1; s.mode = Mode.MANAGED; }
    }

    /**
     * False when targets is empty, even though a MANAGED session then shows every online player.
     */
    boolean isTracking(Player holder) {
        Session s = sessions.get(holder.getUniqueId());
        return s != null && s.mode == Mode.MANAGED && !s.targets.isEmpty();
    }

    /**
     * Returns a new set. Offline targets are left out because Bukkit.getPlayer returns null for
     * them, but they stay in the session.
     */
    Set<Player> getTracked(Player holder) {
        Session s = sessions.get(holder.getUniqueId());
        Set<Player> res = new HashSet<>();
        if (s != null) {
            for (UUID u : s.targets) {
                Player p = Bukkit.getPlayer(u);
                if (p != null) res.add(p);
            }
        }
        return res;
    }

    /**
     * Does nothing for a player without a session, so a session has to exist first, for example
     * through setTracked.
     */
    void setRange(Player holder, double range) {
        Session s = sessions.get(holder.getUniqueId());
        if (s != null) s.range = range;
    }

    /**
     * Returns -1 when there is no session, which matches the Session default meaning unlimited.
     */
    double getRange(Player holder) {
        Session s = sessions.get(holder.getUniqueId());
        return s == null ? -1 : s.range;
    }

    /** Enable / disable a runtime invisibility condition for this viewer. */
    void setCondition(Player viewer, LocatorBarCondition c, boolean on) {
        // Turning a condition on removes matching targets from the bar at once. Turning it off
        // only drops the condition, and the next tick re-tracks the players it had hidden. Adding
        // twice has no extra effect because conditions is a set.
        UUID id = viewer.getUniqueId();
        Session s = sessions.computeIfAbsent(id, Session::new);
        if (on) {
            s.conditions.add(c);
            // Immediately untrack any tracked target matching the new condition
            for (UUID shown : new HashSet<>(s.shownIds)) {
                Player target = Bukkit.getPlayer(shown);
                // matchesHiddenCondition checks every active condition, including global and
                // custom ones, not just the one just added.
                if (target != null && matchesHiddenCondition(s, viewer, target)) {
                    LocatorBarWaypoint.untrack(viewer, shown);
                    s.shownIds.remove(shown);
                }
            }
        } else {
            s.conditions.remove(c);
        }
    }

    boolean isCondition(Player viewer, LocatorBarCondition c) {
        Session s = sessions.get(viewer.getUniqueId());
        return s != null && s.conditions.contains(c);
    }

    Set<LocatorBarCondition> getConditions(Player viewer) {
        Session s = sessions.get(viewer.getUniqueId());
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
        // EnumSet, so the empty case returns noneOf instead. The result is a separate copy.
        if (s == null || s.conditions.isEmpty()) return EnumSet.noneOf(LocatorBarCondition.class);
        return EnumSet.copyOf(s.conditions);
    }

    void clearConditions(Player viewer) {
        Session s = sessions.get(viewer.getUniqueId());
        // Nothing is re-tracked here. Targets hidden by the cleared conditions come back on the
        // next tick.
        if (s != null) s.conditions.clear();
    }

    /** Add a custom condition: returns true if targetPlayer should be HIDDEN from viewer. */
    void addCustomCondition(Player viewer, String id, BiPredicate<Player, Player> predicate) {
        // Putting an existing id replaces its predicate. The session is created if absent, so a
        // condition can be added before any tracking is set up.
        UUID viewerId = viewer.getUniqueId();
        Session s = sessions.computeIfAbsent(viewerId, Session::new);
        s.customConditions.put(id, predicate);
        // Immediately untrack matching targets
        for (UUID shown : new HashSet<>(s.shownIds)) {
            Player target = Bukkit.getPlayer(shown);
            if (target != null && matchesHiddenCondition(s, viewer, target)) {
                LocatorBarWaypoint.untrack(viewer, shown);
                s.shownIds.remove(shown);
            }
        }
    }

    void removeCustomCondition(Player viewer, String id) {
        Session s = sessions.get(viewer.getUniqueId());
        // Removal takes effect on the next tick. Nothing is re-tracked here.
        if (s != null) s.customConditions.remove(id);
    }

    void clearCustomConditions(Player viewer) {
        Session s = sessions.get(viewer.getUniqueId());
        if (s != null) s.customConditions.clear();
    }

    boolean hasCustomCondition(Player viewer, String id) {
        Session s = sessions.get(viewer.getUniqueId());
        return s != null && s.customConditions.containsKey(id);
    }

    // ===== Global custom conditions — affect every viewer =====

    /** Register a global custom condition — applies to every viewer's tick. */
    void registerGlobalCondition(String id, BiPredicate<Player, Player> predicate) {
        // Global predicates are checked for every session before any per-viewer condition, in
        // matchesHiddenCondition.
        globalCustomConditions.put(id, predicate);
        // Untrack now-matching targets for every active session
        for (Session s : sessions.values()) {
            Player viewer = Bukkit.getPlayer(s.holder);
            // Sessions of offline holders are skipped. Their shownIds was already cleared when
            // they quit.
            if (viewer == null || !viewer.isOnline()) continue;
            for (UUID shown : new HashSet<>(s.shownIds)) {
                Player target = Bukkit.getPlayer(shown);
                if (target != null && matchesHiddenCondition(s, viewer, target)) {
                    LocatorBarWaypoint.untrack(viewer, shown);
                    s.shownIds.remove(shown);
                }
            }
        }
    }

    void unregisterGlobalCondition(String id) {
        // Takes effect on the next tick. No one is re-tracked here.
        globalCustomConditions.remove(id);
    }

    void clearGlobalConditions() {
        globalCustomConditions.clear();
    }

    boolean hasGlobalCondition(String id) {
        return globalCustomConditions.containsKey(id);
    }

    // ===== Static waypoints =====

    /** Compute a deterministic UUID for a waypoint from viewer UUID + name. */
    static UUID computeWaypointId(UUID viewerId, String name) {
        // The viewer id, or the global prefix, is part of the hashed text. The same name therefore
        // gives a different id for each viewer and for the global set, and the same inputs always
        // give the same id across restarts. Example: viewer null and name spawn hash the text
        // global_poi:spawn.
        String input = viewerId != null ? "poi:" + viewerId + ":" + name : "global_poi:" + name;
        // nameUUIDFromBytes builds a type 3, MD5-based UUID from the UTF-8 bytes.
        return UUID.nameUUIDFromBytes(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Stores or replaces the named waypoint and, when the viewer can see it, shows it right away
     * instead of waiting for the next tick.
     */
    void setWaypoint(Player viewer, String name, org.bukkit.Location location, Integer rgbColor, WaypointStyle style) {
        UUID viewerId = viewer.getUniqueId();
        Session s = sessions.computeIfAbsent(viewerId, Session::new);
        UUID wpId = computeWaypointId(viewerId, name);
        StaticWaypoint newWp = new StaticWaypoint(name, wpId, location, rgbColor, style);
        // put replaces a waypoint with the same name. The id does not change, because it depends
        // only on the viewer and the name.
        s.waypoints.put(name, newWp);
        // Untrack any existing copy first
        LocatorBarWaypoint.untrack(viewer, wpId);
        s.shownWaypointIds.remove(wpId);
        s.renderedWaypoints.remove(wpId);
        // Track immediately if viewer can see it
        if (s.mode == Mode.MANAGED && !globalHidden
            && location.getWorld() != null && location.getWorld().equals(viewer.getWorld())) {
            // Only a MANAGED viewer in the waypoint's world gets it now. Otherwise it stays
            // stored, and tickViewer shows it once the viewer is MANAGED and in that world.
            int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ();
            // Added to allowedIds before the track is sent, so shouldCancel counts the id as
            // allowed at that point.
            s.allowedIds.add(wpId);
            LocatorBarWaypoint.track(viewer, wpId, x, y, z, rgbColor, style);
            s.shownWaypointIds.add(wpId);
            s.renderedWaypoints.put(wpId, newWp);
        }
    }

    void setWaypoint(Player viewer, String name, org.bukkit.Location location) {
        setWaypoint(viewer, name, location, null, WaypointStyle.DEFAULT);
    }

    /**
     * Removes only a personal waypoint. A global waypoint with the same name is untouched and
     * stays visible.
     */
    void removeWaypoint(Player viewer, String name) {
        Session s = sessions.get(viewer.getUniqueId());
        if (s != null) {
            StaticWaypoint wp = s.waypoints.remove(name);
            if (wp != null) {
                s.shownWaypointIds.remove(wp.id);
                s.renderedWaypoints.remove(wp.id);
                LocatorBarWaypoint.untrack(viewer, wp.id);
            }
        }
    }

    /**
     * shownWaypointIds can include global waypoint ids, so global icons disappear too. They come
     * back on the next tick, because globalWaypoints is unchanged.
     */
    void clearWaypoints(Player viewer) {
        Session s = sessions.get(viewer.getUniqueId());
        if (s != null) {
            for (UUID wpId : new HashSet<>(s.shownWaypointIds)) {
                LocatorBarWaypoint.untrack(viewer, wpId);
            }
            s.shownWaypointIds.clear();
            s.renderedWaypoints.clear();
            s.waypoints.clear();
        }
    }

    boolean hasWaypoint(Player viewer, String name) {
        Session s = sessions.get(viewer.getUniqueId());
        return s != null && s.waypoints.containsKey(name);
    }

    /**
     * Returns a clone so the caller cannot move the stored waypoint. Returns null when there is no
     * session or no waypoint with that name.
     */
    org.bukkit.Location getWaypoint(Player viewer, String name) {
        Session s = sessions.get(viewer.getUniqueId());
        if (s != null) {
            StaticWaypoint wp = s.waypoints.get(name);
            if (wp != null) return wp.location.clone();
        }
        return null;
    }

    Integer getWaypointColor(Player viewer, String name) {
        Session s = sessions.get(viewer.getUniqueId());
        if (s != null) {
            StaticWaypoint wp = s.waypoints.get(name);
            if (wp != null) return wp.color;
        }
        return null;
    }

    WaypointStyle getWaypointStyle(Player viewer, String name) {
        Session s = sessions.get(viewer.getUniqueId());
        if (s != null) {
            StaticWaypoint wp = s.waypoints.get(name);
            if (wp != null) return wp.style;
        }
        return null;
    }

    /**
     * A new map of cloned locations. Changes to it do not reach the session.
     */
    java.util.Map<String, org.bukkit.Location> getWaypoints(Player viewer) {
        java.util.Map<String, org.bukkit.Location> out = new java.util.HashMap<>();
        Session s = sessions.get(viewer.getUniqueId());
        if (s != null) {
            for (java.util.Map.Entry<String, StaticWaypoint> e : s.waypoints.entrySet()) {
                out.put(e.getKey(), e.getValue().location.clone());
            }
        }
        return out;
    }

    // ===== Global static waypoints =====

    void setGlobalWaypoint(String name, org.bukkit.Location location, Integer rgbColor, WaypointStyle style) {
        // All viewers share one id per global name, because the viewer part of the hash is null.
        UUID wpId = computeWaypointId(null, name);
        StaticWaypoint newWp = new StaticWaypoint(name, wpId, location, rgbColor, style);
        globalWaypoints.put(name, newWp);
        // Positions are sent as floored block coordinates, not the exact location.
        int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ();
        // Track immediately for every active session that can see it
        for (Session s : sessions.values()) {
            Player viewer = Bukkit.getPlayer(s.holder);
            if (viewer == null || !viewer.isOnline()) continue;
            LocatorBarWaypoint.untrack(viewer, wpId);
            s.shownWaypointIds.remove(wpId);
            s.renderedWaypoints.remove(wpId);
            // Viewers that are not MANAGED or are in another world, and every viewer while
            // globalHidden is set, are left untracked for now and picked up by a later tick.
            if (s.mode == Mode.MANAGED && !globalHidden
                && location.getWorld() != null && location.getWorld().equals(viewer.getWorld())) {
                s.allowedIds.add(wpId);
                LocatorBarWaypoint.track(viewer, wpId, x, y, z, rgbColor, style);
                s.shownWaypointIds.add(wpId);
                s.renderedWaypoints.put(wpId, newWp);
            }
        }
    }

    void setGlobalWaypoint(String name, org.bukkit.Location location) {
        setGlobalWaypoint(name, location, null, WaypointStyle.DEFAULT);
    }

    /**
     * Untracks the id from every online session. Offline sessions had their shown sets cleared on
     * quit, so nothing is left to untrack there.
     */
    void removeGlobalWaypoint(String name) {
        StaticWaypoint wp = globalWaypoints.remove(name);
        if (wp != null) {
            for (Session s : sessions.values()) {
                Player viewer = Bukkit.getPlayer(s.holder);
                if (viewer == null || !viewer.isOnline()) continue;
                s.shownWaypointIds.remove(wp.id);
                s.renderedWaypoints.remove(wp.id);
                LocatorBarWaypoint.untrack(viewer, wp.id);
            }
        }
    }

    void clearGlobalWaypoints() {
        // The icons are untracked while iterating the stored waypoints, and the map is cleared
        // only after the loop.
        for (StaticWaypoint wp : globalWaypoints.values()) {
            for (Session s : sessions.values()) {
                Player viewer = Bukkit.getPlayer(s.holder);
                if (viewer == null || !viewer.isOnline()) continue;
                s.shownWaypointIds.remove(wp.id);
                s.renderedWaypoints.remove(wp.id);
                LocatorBarWaypoint.untrack(viewer, wp.id);
            }
        }
        globalWaypoints.clear();
    }

    boolean hasGlobalWaypoint(String name) {
        return globalWaypoints.containsKey(name);
    }

    org.bukkit.Location getGlobalWaypoint(String name) {
        StaticWaypoint wp = globalWaypoints.get(name);
        return wp != null ? wp.location.clone() : null;
    }

    Integer getGlobalWaypointColor(String name) {
        StaticWaypoint wp = globalWaypoints.get(name);
        return wp != null ? wp.color : null;
    }

    WaypointStyle getGlobalWaypointStyle(String name) {
        StaticWaypoint wp = globalWaypoints.get(name);
        return wp != null ? wp.style : null;
    }

    java.util.Map<String, org.bukkit.Location> getGlobalWaypoints() {
        // A new map of cloned locations. Changes to it do not reach globalWaypoints.
        java.util.Map<String, org.bukkit.Location> out = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, StaticWaypoint> e : globalWaypoints.entrySet()) {
            out.put(e.getKey(), e.getValue().location.clone());
        }
        return out;
    }

    // ===== Death waypoints =====

    void setAutoDeathWaypoints(boolean enabled) { this.autoDeathWaypoints = enabled; }

    boolean isAutoDeathWaypoints() { return autoDeathWaypoints; }

    /**
     * tickViewer compares this radius as a squared distance. Zero or below turns auto-clear off.
     */
    void setDeathWaypointAutoClearRadius(double radius) { this.deathWaypointAutoClearRadius = radius; }

    double getDeathWaypointAutoClearRadius() { return deathWaypointAutoClearRadius; }

    void setDeathWaypoint(Player p, org.bukkit.Location loc, Integer color, WaypointStyle style) {
        // A null player or location is ignored. A null color or style falls back to the fixed
        // default color and DEFAULT. The waypoint is stored under DEATH_WAYPOINT_KEY, replacing
        // any earlier death point.
        if (p == null || loc == null) return;
        setWaypoint(p, DEATH_WAYPOINT_KEY, loc,
            color != null ? color : 0xFF2222,
            style != null ? style : WaypointStyle.DEFAULT);
    }

    void clearDeathWaypoint(Player p) {
        if (p == null) return;
        // Goes through removeWaypoint, so the icon is untracked at once.
        removeWaypoint(p, DEATH_WAYPOINT_KEY);
    }

    org.bukkit.Location getDeathWaypoint(Player p) {
        if (p == null) return null;
        return getWaypoint(p, DEATH_WAYPOINT_KEY);
    }

    /** Called from the death listener — stores death location as death waypoint if enabled. */
    void onPlayerDeath(Player p) {
        // Does nothing unless autoDeathWaypoints is on. The location is the player's position when
        // this is called.
        if (!autoDeathWaypoints || p == null) return;
        setDeathWaypoint(p, p.getLocation(), 0xFF2222, WaypointStyle.DEFAULT);
    }

    /**
     * Returns true if vanilla's sendTrack/sendUntrack should be cancelled for this pair.
     */
    boolean shouldCancel(UUID viewerId, UUID waypointId, boolean isUntrack) {
        // Untrack sends are always let through, whatever the mode.
        if (isUntrack) return false;

        Session s = sessions.get(viewerId);
        if (s == null) {
            // Player with no session — honor global hidden state.
            return globalHidden;
        }
        // HIDDEN mode or the global flag cancels every track, for player ids and static waypoint
        // ids alike.
        if (s.mode == Mode.HIDDEN || globalHidden) return true;
        if (s.mode == Mode.MANAGED) {
            // Managed mode: cancel null waypoint ids and anything outside allowedIds.
            if (waypointId == null) return true;
            // Example: if a MANAGED viewer's last tick allowed players A and B, a vanilla track
            // for C is cancelled and a track for A passes.
            return !s.allowedIds.contains(waypointId);
        }
        // VANILLA: cancel only if viewer/waypoint lookup actually hits + matches a hidden condition.
        Player viewer = Bukkit.getPlayer(viewerId);
        // Only waypoint ids that belong to online players resolve here. Any other id passes
        // without being cancelled.
        Player target = waypointId == null ? null : Bukkit.getPlayer(waypointId);
        if (viewer == null || target == null) return false;
        return matchesHiddenCondition(s, viewer, target);
    }

    boolean shouldCancel(UUID viewer, UUID waypointId) {
        return shouldCancel(viewer, waypointId, false);
    }

    // ===== Condition helpers =====

    private static boolean isInvisible(Player player) {
        // Three signals count as invisible: the entity flag, the invisibility potion effect, and a
        // waypoint transmit range of zero or less.
        if (player.isInvisible()) return true;
        if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.INVISIBILITY)) return true;
        try {
            var inst = player.getAttribute(org.bukkit.attribute.Attribute.WAYPOINT_TRANSMIT_RANGE);
            if (inst != null && inst.getValue() <= 0.0) return true;
        } catch (Throwable ignored) {
            // WAYPOINT_TRANSMIT_RANGE attribute may not exist on this server.
        }
        return false;
    }

    private static boolean isWearingPumpkin(Player player) {
        org.bukkit.inventory.EntityEquipment eq = player.getEquipment();
        // Counted as not wearing anything when equipment is unavailable.
        if (eq == null) return false;
        org.bukkit.inventory.ItemStack helmet = eq.getHelmet();
        return helmet != null && helmet.getType() == org.bukkit.Material.CARVED_PUMPKIN;
    }

    /** Returns true if the player is wearing any mob head block (PLAYER_HEAD, ZOMBIE_HEAD, DRAGON_HEAD, etc.). */
    private static boolean isWearingMobHead(Player player) {
        org.bukkit.inventory.EntityEquipment eq = player.getEquipment();
        if (eq == null) return false;
        org.bukkit.inventory.ItemStack helmet = eq.getHelmet();
        if (helmet == null) return false;
        org.bukkit.Material type = helmet.getType();
        // Both the standing and the wall variant of each head or skull are checked.
        return type == org.bukkit.Material.PLAYER_HEAD || type == org.bukkit.Material.PLAYER_WALL_HEAD
            || type == org.bukkit.Material.ZOMBIE_HEAD || type == org.bukkit.Material.ZOMBIE_WALL_HEAD
            || type == org.bukkit.Material.SKELETON_SKULL || type == org.bukkit.Material.SKELETON_WALL_SKULL
            || type == org.bukkit.Material.WITHER_SKELETON_SKULL || type == org.bukkit.Material.WITHER_SKELETON_WALL_SKULL
            || type == org.bukkit.Material.CREEPER_HEAD || type == org.bukkit.Material.CREEPER_WALL_HEAD
            || type == org.bukkit.Material.PIGLIN_HEAD || type == org.bukkit.Material.PIGLIN_WALL_HEAD
            || type == org.bukkit.Material.DRAGON_HEAD || type == org.bukkit.Material.DRAGON_WALL_HEAD;
    }

    /** Returns true if the player is wearing any kind of head-wearable (pumpkin or mob head). */
    private static boolean isWearingHeadWearable(Player player) {
        // True if either check passes, so it covers everything isWearingPumpkin and
        // isWearingMobHead match.
        return isWearingPumpkin(player) || isWearingMobHead(player);
    }

    /**
     * Returns true if the target is in spectator mode and the viewer is NOT in spectator mode.
     */
    private static boolean isSpectator(Player viewer, Player target) {
        // Two spectators can still see each other. Only a viewer who is not in spectator mode
        // hides a spectating target.
        return target.getGameMode() == org.bukkit.GameMode.SPECTATOR
            && viewer.getGameMode() != org.bukkit.GameMode.SPECTATOR;
    }

    /**
     * Returns true if the target is vanished (canSee returns false) from the viewer's perspective.
     */
    private static boolean isVanished(Player viewer, Player target) {
        // Based on Player.canSee, so a target hidden from this viewer through the Bukkit hide API
        // counts as vanished.
        return !viewer.canSee(target);
    }

    /**
     * Returns true if the viewer and target are both inside a vehicle and share the same one.
     */
    private static boolean isSameVehicle(Player viewer, Player target) {
        // Returns false unless both players are riding something and their vehicles are equal by
        // equals.
        if (!viewer.isInsideVehicle() || !target.isInsideVehicle()) return false;
        org.bukkit.entity.Entity viewerVehicle = viewer.getVehicle();
        org.bukkit.entity.Entity targetVehicle = target.getVehicle();
        return viewerVehicle != null && viewerVehicle.equals(targetVehicle);
    }

    /**
     * Returns true when any check says the target should be hidden from the viewer, stopping at
     * the first hit. Global predicates are checked first, then the viewer's custom predicates,
     * then the built-in conditions. Example: with SNEAKING active and a sneaking target it returns
     * true without looking at later conditions.
     */
    private boolean matchesHiddenCondition(Session s, Player viewer, Player target) {
        if (target == null) return false;
        // Check global custom conditions first — they apply to every viewer
        if (!globalCustomConditions.isEmpty()) {
            for (BiPredicate<Player, Player> predicate : globalCustomConditions.values()) {
                // A predicate that throws counts as not hiding, so one failing callback does not
                // stop the others or the tick.
                try { if (predicate != null && predicate.test(viewer, target)) return true; }
                catch (Throwable ignored) { /* skip failing predicate */ }
            }
        }
        // A null session still gets the global checks above and then returns false.
        if (s == null) return false;
        // Check per-session custom conditions
        if (!s.customConditions.isEmpty()) {
            for (BiPredicate<Player, Player> predicate : s.customConditions.values()) {
                try { if (predicate != null && predicate.test(viewer, target)) return true; }
                catch (Throwable ignored) { /* skip failing predicate */ }
            }
        }
        if (s.conditions.isEmpty()) return false;
        // ALL combines sneaking, invisibility, any head wearable, spectator, vanished, shared
        // vehicle, swimming, gliding, sleeping, creative and adventure. A target in plain survival
        // matches only through the other checks.
        for (LocatorBarCondition c : s.conditions) {
            if (c == LocatorBarCondition.SNEAKING) {
                if (target.isSneaking()) return true;
            } else if (c == LocatorBarCondition.INVISIBLE) {
                if (isInvisible(target)) return true;
            } else if (c == LocatorBarCondition.PUMPKIN) {
                if (isWearingPumpkin(target)) return true;
            } else if (c == LocatorBarCondition.MOB_HEAD) {
                if (isWearingMobHead(target)) return true;
            } else if (c == LocatorBarCondition.HEAD_WEARABLE) {
                if (isWearingHeadWearable(target)) return true;
            } else if (c == LocatorBarCondition.SPECTATOR) {
                if (isSpectator(viewer, target)) return true;
            } else if (c == LocatorBarCondition.VANISHED) {
                if (isVanished(viewer, target)) return true;
            } else if (c == LocatorBarCondition.SAME_VEHICLE) {
                if (isSameVehicle(viewer, target)) return true;
            } else if (c == LocatorBarCondition.SWIMMING) {
                if (target.isSwimming()) return true;
            } else if (c == LocatorBarCondition.GLIDING) {
                if (target.isGliding()) return true;
            } else if (c == LocatorBarCondition.SLEEPING) {
                if (target.isSleeping()) return true;
            } else if (c == LocatorBarCondition.CREATIVE) {
                if (target.getGameMode() == org.bukkit.GameMode.CREATIVE) return true;
            } else if (c == LocatorBarCondition.ADVENTURE) {
                if (target.getGameMode() == org.bukkit.GameMode.ADVENTURE) return true;
            } else if (c == LocatorBarCondition.SURVIVAL) {
                if (target.getGameMode() == org.bukkit.GameMode.SURVIVAL) return true;
            } else if (c == LocatorBarCondition.NON_SURVIVAL) {
                // NON_SURVIVAL matches creative, adventure and spectator alike.
                if (target.getGameMode() != org.bukkit.GameMode.SURVIVAL) return true;
            } else if (c == LocatorBarCondition.ALL) {
                // Composite "hide me if I'm any kind of hidden" condition
                if (target.isSneaking()
                    || isInvisible(target) || isWearingHeadWearable(target)
                    || isSpectator(viewer, target) || isVanished(viewer, target)
                    || isSameVehicle(viewer, target) || target.isSwimming()
                    || target.isGliding() || target.isSleeping()
                    || target.getGameMode() == org.bukkit.GameMode.CREATIVE
                    || target.getGameMode() == org.bukkit.GameMode.ADVENTURE) return true;
            }
        }
        return false;
    }

    // ===== Per-tick reconcile across all viewers =====

    void tick(JavaPlugin plugin) {
        // For MANAGED sessions, push tick work to the holder's region (Folia-safe)
        // or run inline on Paper.
        for (Session s : sessions.values()) {
            // Only MANAGED sessions are reconciled. HIDDEN and VANILLA sessions are handled only
            // through shouldCancel.
            if (s.mode != Mode.MANAGED) continue;
            Player holder = Bukkit.getPlayer(s.holder);
            if (holder == null || !holder.isOnline()) continue;
            // With Folia and a plugin handle, the work is scheduled on the holder's region through
            // FoliaHelper, so it runs later rather than inside this loop. Without a plugin it runs
            // inline.
            if (plugin != null && dev.solsavia.locatorbarapi.FoliaHelper.isFolia()) {
                dev.solsavia.locatorbarapi.FoliaHelper.runOnPlayer(holder, plugin, p -> tickViewer(p, s));
            } else {
                tickViewer(holder, s);
            }
        }
    }

    /**
     * The no-argument form never schedules through Folia and always runs inline.
     */
    void tick() { tick(null); }

    private void tickViewer(Player holder, Session s) {
        // Checked again because on Folia this runs later, and by then the holder may have quit or
        // changed mode.
        if (holder == null || !holder.isOnline() || s.mode != Mode.MANAGED) return;
        // Compute desired in-range targets
        Set<UUID> desired = new HashSet<>();
        // Empty targets means every online player is a candidate. Otherwise only the listed
        // players who are online are candidates.
        Collection<? extends Player> candidates = s.targets.isEmpty()
            ? Bukkit.getOnlinePlayers()
            : resolve(s.targets);
        for (Player target : candidates) {
            // Filters in this order: players who are gone, invalid or dead, the holder, other
            // worlds, players hidden by canSee, and spectators seen by a non-spectator. Range and
            // conditions are checked after that.
            if (target == null || !target.isOnline() || !target.isValid() || target.isDead()) continue;
            if (target.getUniqueId().equals(s.holder)) continue;
            if (!target.getWorld().equals(holder.getWorld())) continue;
            if (!holder.canSee(target)) continue;  // built-in vanish respect
            if (isSpectator(holder, target)) continue;  // spectators are not location beacons

            // Squared distances avoid a square root. Example: with range 10, offsets 6, 0 and 8
            // give 100, which is not above 100, so the target stays. Offsets 6, 0 and 9 give 117,
            // and the target is dropped.
            if (s.range > 0) {
                Location hl = holder.getLocation();
                Location tl = target.getLocation();
                double dx = hl.getX() - tl.getX();
                double dy = hl.getY() - tl.getY();
                double dz = hl.getZ() - tl.getZ();
                double distSq = dx * dx + dy * dy + dz * dz;
                if (distSq > s.range * s.range) continue;
            }

            if (matchesHiddenCondition(s, holder, target)) continue;
            desired.add(target.getUniqueId());
        }


        // Auto-clear death waypoint if player is within configured radius
        StaticWaypoint deathWp = s.waypoints.get(DEATH_WAYPOINT_KEY);
        // Removing it from s.waypoints is enough: the death point then drops out of
        // desiredWaypointIds below, and the untrack loop removes its icon in this same tick.
        // Example: with radius 5 and the holder 4 blocks away, 16 is within 25, so it is cleared.
        if (deathWp != null && deathWaypointAutoClearRadius > 0
            && deathWp.location != null && deathWp.location.getWorld() != null
            && deathWp.location.getWorld().equals(holder.getWorld())) {
            double distSq = holder.getLocation().distanceSquared(deathWp.location);
            if (distSq <= deathWaypointAutoClearRadius * deathWaypointAutoClearRadius) {
                s.waypoints.remove(DEATH_WAYPOINT_KEY);
            }
        }

        // Compute waypoint visibility — global + per-session, filtered by world
        Map<String, StaticWaypoint> allWaypoints = new java.util.HashMap<>(globalWaypoints);
        // Personal waypoints are added last and replace global ones with the same name. The global
        // one's id then counts as not desired for this viewer.
        allWaypoints.putAll(s.waypoints);
        Set<UUID> desiredWaypointIds = new HashSet<>();

        // Pre-build allowed set so the cancel listener can check during this tick
        Set<UUID> allow = ConcurrentHashMap.newKeySet();
        // Players already shown stay allowed until the untrack pass decides about them, and newly
        // desired players are allowed before their track is sent.
        allow.addAll(desired);
        allow.addAll(s.shownIds);
        for (StaticWaypoint wp : allWaypoints.values()) {
            if (wp.location != null && wp.location.getWorld() != null
                && wp.location.getWorld().equals(holder.getWorld())) {
                desiredWaypointIds.add(wp.id);
                allow.add(wp.id);
            }
        }
        // Shown waypoints are kept allowed too, including ones about to be untracked below.
        allow.addAll(s.shownWaypointIds);
        // One volatile write publishes the fresh set, so shouldCancel reads either the previous
        // set or the new one. Removals made on allow below are still visible through it.
        s.allowedIds = allow;

        // Apply desired: (re)track or update
        for (UUID targetId : desired) {
            Player target = Bukkit.getPlayer(targetId);
            // A desired player who went offline since the scan is dropped from allow, and the
            // untrack loop below removes them if they were shown.
            if (target == null || !target.isOnline()) {
                allow.remove(targetId);
                continue;
            }
            // Fire track event for newly shown players (not previously shown)
            if (!s.shownIds.contains(targetId)) {
                PlayerLocatorBarTrackEvent trackEvent = new PlayerLocatorBarTrackEvent(holder, target);
                Bukkit.getPluginManager().callEvent(trackEvent);
                if (trackEvent.isCancelled()) {
                    allow.remove(targetId);
                    continue;
                }
            }
            // Positions are sent as block coordinates. A target already shown gets an update every
            // tick instead of a fresh track.
            int x = target.getLocation().getBlockX();
            int y = target.getLocation().getBlockY();
            int z = target.getLocation().getBlockZ();
            if (s.shownIds.contains(targetId)) {
                LocatorBarWaypoint.update(holder, targetId, x, y, z);
            } else {
                LocatorBarWaypoint.track(holder, targetId, x, y, z);
                s.shownIds.add(targetId);
            }
        }
        // Untrack no-longer-desired players
        for (UUID shown : new HashSet<>(s.shownIds)) {
            // A shown player is untracked when no longer desired or when their id was removed from
            // allow above. The untrack event fires first and its result is not checked. target is
            // null for an offline player, so the UUID is passed separately.
            if (!desired.contains(shown) || !allow.contains(shown)) {
                Player target = Bukkit.getPlayer(shown);
                PlayerLocatorBarUntrackEvent untrackEvent = new PlayerLocatorBarUntrackEvent(holder, target, shown);
                Bukkit.getPluginManager().callEvent(untrackEvent);
                LocatorBarWaypoint.untrack(holder, shown);
                s.shownIds.remove(shown);
            }
        }

        // Apply desired static waypoints — track when missing, update on move, re-track on style/color change
        for (StaticWaypoint wp : allWaypoints.values()) {
            // Waypoints in other worlds are skipped here and handled by the untrack loop that
            // follows.
            if (!desiredWaypointIds.contains(wp.id)) continue;
            int x = wp.location.getBlockX();
            int y = wp.location.getBlockY();
            int z = wp.location.getBlockZ();
            StaticWaypoint rendered = s.renderedWaypoints.get(wp.id);
            // No snapshot means this viewer was never sent this id, or the bookkeeping was cleared
            // by join, world change or respawn, so it is tracked fresh.
            if (rendered == null) {
                LocatorBarWaypoint.track(holder, wp.id, x, y, z, wp.color, wp.style);
                s.shownWaypointIds.add(wp.id);
                s.renderedWaypoints.put(wp.id, wp);
            } else if (java.util.Objects.equals(rendered.color, wp.color) && rendered.style == wp.style) {
                // With the same color and style, only a change of block position triggers an
                // update. Objects.equals handles a null color on either side.
                if (rendered.location.getBlockX() != x || rendered.location.getBlockY() != y || rendered.location.getBlockZ() != z) {
                    LocatorBarWaypoint.update(holder, wp.id, x, y, z, wp.color, wp.style);
                    s.renderedWaypoints.put(wp.id, wp);
                }
                continue;
            } else {
                // A color or style change is sent as an untrack followed by a track, not as an
                // update. The id is already in shownWaypointIds.
                LocatorBarWaypoint.untrack(holder, wp.id);
                LocatorBarWaypoint.track(holder, wp.id, x, y, z, wp.color, wp.style);
                s.renderedWaypoints.put(wp.id, wp);
            }
        }
        // Untrack waypoints no longer desired (moved to a different world or removed)
        for (UUID shownWp : new HashSet<>(s.shownWaypointIds)) {
            // Catches waypoints that were removed, moved to another world, or replaced by a
            // personal one with the same name, and those whose world the holder left.
            if (!desiredWaypointIds.contains(shownWp)) {
                LocatorBarWaypoint.untrack(holder, shownWp);
                s.shownWaypointIds.remove(shownWp);
                s.renderedWaypoints.remove(shownWp);
            }
        }
    }

    /**
     * Offline ids are skipped because Bukkit.getPlayer returns null for them. The ids stay in
     * targets.
     */
    private List<Player> resolve(Set<UUID> ids) {
        List<Player> out = new ArrayList<>();
        for (UUID u : ids) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) out.add(p);
        }
        return out;
    }

    // ===== Lifecycle =====

    void onPlayerJoin(Player p) {
        UUID id = p.getUniqueId();
        Session s = sessions.get(id);
        if (s != null) {
            // The player's client starts with an empty bar on join, so all shown and rendered
            // state is dropped and the next tick sends again whatever is wanted.
            s.shownIds.clear();
            s.allowedIds.clear();
            s.shownWaypointIds.clear();
            s.renderedWaypoints.clear();
            // Re-apply hidden/managed state for the rejoining player
            if (s.mode == Mode.HIDDEN || globalHidden) {
                // Rejoining always passes through setHidden. In the managed branch the stored
                // targets and range, which setHidden clears, are put back afterwards.
                setHidden(p, true);
            } else {
                // Example: targets {A} and range 50 are copied, setHidden(false) empties them, and
                // then they are put back.
                Set<UUID> savedTargets = new HashSet<>(s.targets);
                double savedRange = s.range;
                setHidden(p, false);
                s.targets.addAll(savedTargets);
                s.range = savedRange;
            }
        } else if (globalHidden) {
            // A new player who joins while globalHidden is set gets a HIDDEN session.
            setHidden(p, true);
        } else {
            // New player starts in managed mode
            setHidden(p, false);
        }
    }

    /**
     * The session itself is kept, so targets, conditions and waypoints survive a rejoin. Only what
     * was on the quitting player's bar is forgotten.
     */
    void onPlayerQuit(Player p) {
        UUID id = p.getUniqueId();
        Session s = sessions.get(id);
        if (s != null) {
            s.shownIds.clear();
            s.allowedIds.clear();
            s.shownWaypointIds.clear();
            s.renderedWaypoints.clear();
        }
        // Every other viewer that showed the quitter drops them. An online viewer gets an untrack
        // event, then the untrack.
        for (Session otherSession : sessions.values()) {
            if (otherSession.shownIds.remove(id)) {
                Player viewer = Bukkit.getPlayer(otherSession.holder);
                if (viewer != null && viewer.isOnline()) {
                    PlayerLocatorBarUntrackEvent untrackEvent = new PlayerLocatorBarUntrackEvent(viewer, p, id);
                    Bukkit.getPluginManager().callEvent(untrackEvent);
                    LocatorBarWaypoint.untrack(viewer, id);
                }
            }
        }
    }

    /**
     * Same clean-up as on quit, but the player stays online. Their own bar is rebuilt by the next
     * tick in the new world, and viewers in the old world stop showing them now.
     */
    void onPlayerWorldChange(Player p) {
        UUID id = p.getUniqueId();

        Session s = sessions.get(id);
        if (s != null) {
            s.shownIds.clear();
            s.allowedIds.clear();
            s.shownWaypointIds.clear();
            s.renderedWaypoints.clear();
        }
        for (Session otherSession : sessions.values()) {
            if (otherSession.shownIds.remove(id)) {
                Player viewer = Bukkit.getPlayer(otherSession.holder);
                if (viewer != null && viewer.isOnline()) {
                    PlayerLocatorBarUntrackEvent untrackEvent = new PlayerLocatorBarUntrackEvent(viewer, p, id);
                    Bukkit.getPluginManager().callEvent(untrackEvent);
                    LocatorBarWaypoint.untrack(viewer, id);
                }
            }
        }
    }

    /** Clear this player's shown set after respawn so future area updates can re-track. */
    void onPlayerRespawn(Player p) {
        UUID id = p.getUniqueId();

        // Other viewers' shown sets are left alone. Only this player's own bar bookkeeping is
        // reset.
        Session s = sessions.get(id);
        if (s != null) {
            s.shownIds.clear();
            s.allowedIds.clear();
            s.shownWaypointIds.clear();
            s.renderedWaypoints.clear();
        }
    }

    // ===== Persistence =====

    void saveState(File dataFolder) {
        try {
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            // The file is overwritten on each save with the full current state.
            File file = new File(dataFolder, "locatorbar_state.json");

            JsonObject root = new JsonObject();
            // Global settings, global waypoints and active sessions are written. Custom
            // predicates, global conditions and the shown bookkeeping are not.
            root.addProperty("globalHidden", globalHidden);
            root.addProperty("autoDeathWaypoints", autoDeathWaypoints);
            root.addProperty("deathWaypointAutoClearRadius", deathWaypointAutoClearRadius);

            // Serialize global waypoints

            JsonObject globalWps = new JsonObject();
            for (java.util.Map.Entry<String, StaticWaypoint> e : globalWaypoints.entrySet()) {
                StaticWaypoint wp = e.getValue();
                // Waypoints without a world are skipped, because loadState rebuilds the location
                // from the world name.
                if (wp.location == null || wp.location.getWorld() == null) continue;
                JsonObject wpObj = new JsonObject();
                wpObj.addProperty("world", wp.location.getWorld().getName());
                // Exact coordinates are saved, not the block coordinates sent to clients.
                wpObj.addProperty("x", wp.location.getX());
                wpObj.addProperty("y", wp.location.getY());
                wpObj.addProperty("z", wp.location.getZ());
                if (wp.color != null) wpObj.addProperty("color", wp.color);
                // The style is stored by enum name. loadState reads it back with valueOf and keeps
                // DEFAULT for an unknown name.
                wpObj.addProperty("style", wp.style.name());
                globalWps.add(e.getKey(), wpObj);
            }
            root.add("globalWaypoints", globalWps);

            JsonObject sessionsObj = new JsonObject();
            for (java.util.Map.Entry<UUID, Session> e : sessions.entrySet()) {
                Session s = e.getValue();
                // Inactive sessions are skipped; see Session.isActive.
                if (!s.isActive()) continue;

                JsonObject sObj = new JsonObject();
                sObj.addProperty("mode", s.mode.name());
                // range is written even when it is the -1 default.
                sObj.addProperty("range", s.range);

                JsonArray condArr = new JsonArray();
                for (LocatorBarCondition c : s.conditions) condArr.add(c.name());
                sObj.add("conditions", condArr);

                JsonArray targetArr = new JsonArray();
                // Targets are saved as UUID strings, so offline targets are kept as well.
                for (UUID targetId : s.targets) targetArr.add(targetId.toString());
                sObj.add("targets", targetArr);

                JsonObject wpsObj = new JsonObject();
                for (java.util.Map.Entry<String, StaticWaypoint> we : s.waypoints.entrySet()) {
                    StaticWaypoint wp = we.getValue();
                    if (wp.location == null || wp.location.getWorld() == null) continue;
                    JsonObject wpObj = new JsonObject();
                    wpObj.addProperty("world", wp.location.getWorld().getName());
                    wpObj.addProperty("x", wp.location.getX());
                    wpObj.addProperty("y", wp.location.getY());
                    wpObj.addProperty("z", wp.location.getZ());
                    if (wp.color != null) wpObj.addProperty("color", wp.color);
                    wpObj.addProperty("style", wp.style.name());
                    wpsObj.add(we.getKey(), wpObj);
                }
                sObj.add("waypoints", wpsObj);

                sessionsObj.add(e.getKey().toString(), sObj);
            }
            root.add("sessions", sessionsObj);

            // Any exception anywhere in saving is logged as a warning, and the method returns
            // without writing further.
            try (FileWriter writer = new FileWriter(file)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(root, writer);
            }
        } catch (Throwable t) {
            Bukkit.getLogger().warning("[LocatorBarAPI] Could not save locator bar state: " + t);
        }
    }

    void loadState(File dataFolder) {
        try {
            File file = new File(dataFolder, "locatorbar_state.json");
            // A missing file leaves all current state unchanged.
            if (!file.exists()) return;

            try (FileReader reader = new FileReader(file)) {
                // Any parse or type error ends the rest of the load silently, keeping whatever was
                // already applied.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root.has("globalHidden")) {
                    globalHidden = root.get("globalHidden").getAsBoolean();
                }
                if (root.has("autoDeathWaypoints")) {
                    autoDeathWaypoints = root.get("autoDeathWaypoints").getAsBoolean();
                }
                if (root.has("deathWaypointAutoClearRadius")) {
                    deathWaypointAutoClearRadius = root.get("deathWaypointAutoClearRadius").getAsDouble();
                }

                // Restore global waypoints first
                if (root.has("globalWaypoints")) {
                    // Global waypoints go through setGlobalWaypoint, so they are also tracked at
                    // once for any online MANAGED session in the same world.
                    JsonObject globalWps = root.getAsJsonObject("globalWaypoints");
                    for (String key : globalWps.keySet()) {
                        JsonObject wpObj = globalWps.getAsJsonObject(key);
                        World w = Bukkit.getWorld(wpObj.get("world").getAsString());
                        // A waypoint whose world is not loaded is not restored, so the next save
                        // will not contain it.
                        if (w == null) continue;
                        double x = wpObj.get("x").getAsDouble();
                        double y = wpObj.get("y").getAsDouble();
                        double z = wpObj.get("z").getAsDouble();
                        // color is optional and stays null when absent, matching saveState, which
                        // leaves it out when null.
                        Integer color = wpObj.has("color") ? wpObj.get("color").getAsInt() : null;
                        WaypointStyle style = WaypointStyle.DEFAULT;
                        try {
                            if (wpObj.has("style")) style = WaypointStyle.valueOf(wpObj.get("style").getAsString());
                        } catch (IllegalArgumentException ignored) {
                        }
                        setGlobalWaypoint(key, new org.bukkit.Location(w, x, y, z), color, style);
                    }
                }

                if (root.has("sessions")) {
                    JsonObject sessionsObj = root.getAsJsonObject("sessions");
                    for (String key : sessionsObj.keySet()) {
                        // A malformed UUID key throws and ends the whole load through the outer
                        // catch.
                        UUID holderId = UUID.fromString(key);
                        // Loaded data is merged into an existing session: conditions and targets
                        // are added to its sets, while mode and range are overwritten.
                        Session s = sessions.computeIfAbsent(holderId, Session::new);

                        JsonObject sObj = sessionsObj.getAsJsonObject(key);
                        if (sObj.has("mode")) {
                            // An unknown mode or style name is skipped and leaves the default,
                            // like unknown condition names and bad target UUIDs.
                            try {
                                s.mode = Mode.valueOf(sObj.get("mode").getAsString());
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                        if (sObj.has("range")) {
                            s.range = sObj.get("range").getAsDouble();
                        }
                        if (sObj.has("conditions")) {
                            JsonArray condArr = sObj.getAsJsonArray("conditions");
                            for (JsonElement el : condArr) {
                                try {
                                    // Unknown names make valueOf throw and are skipped one at a
                                    // time.
                                    s.conditions.add(LocatorBarCondition.valueOf(el.getAsString()));
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        if (sObj.has("targets")) {
                            JsonArray targetArr = sObj.getAsJsonArray("targets");
                            for (JsonElement el : targetArr) {
                                try {
                                    // Strings that are not valid UUIDs are skipped one at a time.
                                    s.targets.add(UUID.fromString(el.getAsString()));
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        if (sObj.has("waypoints")) {
                            JsonObject wpsObj = sObj.getAsJsonObject("waypoints");
                            for (String wpKey : wpsObj.keySet()) {
                                JsonObject wpObj = wpsObj.getAsJsonObject(wpKey);
                                World w = Bukkit.getWorld(wpObj.get("world").getAsString());
                                if (w == null) continue;
                                double x = wpObj.get("x").getAsDouble();
                                double y = wpObj.get("y").getAsDouble();
                                double z = wpObj.get("z").getAsDouble();
                                Integer color = wpObj.has("color") ? wpObj.get("color").getAsInt() : null;
                                WaypointStyle style = WaypointStyle.DEFAULT;
                                try {
                                    if (wpObj.has("style")) style = WaypointStyle.valueOf(wpObj.get("style").getAsString());
                                } catch (IllegalArgumentException ignored) {
                                }
                                // Ids are recomputed from holder and name, which gives the same
                                // ids as before the restart. These waypoints are only stored, and
                                // tickViewer sends them.
                                s.waypoints.put(wpKey, new StaticWaypoint(wpKey, computeWaypointId(holderId, wpKey), new org.bukkit.Location(w, x, y, z), color, style));
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Wipe this viewer's session: untracks all, clears shown set, restores the default receive range. */
    void reset(Player p) {
        // Unlike setHidden(false), this removes the session entirely. The player then reports
        // VANILLA, and shouldCancel falls back to the global flag for them.
        UUID id = p.getUniqueId();
        Session s = sessions.remove(id);
        if (s != null) {
            for (UUID u : new HashSet<>(s.shownIds)) LocatorBarWaypoint.untrack(p, u);
            s.shownIds.clear();
            for (UUID u : new HashSet<>(s.shownWaypointIds)) LocatorBarWaypoint.untrack(p, u);
            s.shownWaypointIds.clear();
            s.renderedWaypoints.clear();
        }
        // Every other online player is untracked from this bar too, including players never
        // recorded in shownIds.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.getUniqueId().equals(id)) LocatorBarWaypoint.untrack(p, other.getUniqueId());
        }
        // The default receive range is restored so vanilla can send icons again.
        try {
            var inst = p.getAttribute(org.bukkit.attribute.Attribute.WAYPOINT_RECEIVE_RANGE);
            if (inst != null) inst.setBaseValue(inst.getDefaultValue());
        } catch (Throwable ignored) {
        }
        // Mark the player visible again in the waypoint manager
        WaypointManagerHelper.showPlayer(p);
    }

    /** Revert ALL players: clear the global flag and reset every online player's session. */
    void revertAll() {
        // The flag is cleared before the resets, so shouldCancel stops cancelling for the players
        // who are left without a session.
        globalHidden = false;
        // Only online players are reset. Sessions of offline players stay in the map and are
        // applied again on their next join.
        for (Player p : Bukkit.getOnlinePlayers()) {
            reset(p);
        }
        // Ensure WaypointManager knows all players are visible
        WaypointManagerHelper.showAllPlayers();
        logInfo("Reverted all players to vanilla locator bar.");
    }
}
