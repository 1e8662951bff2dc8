/*
 * Wires the locator-bar library into a running server and turns console input into library calls.
 * onEnable must call init before anything that configures the library, and onDisable ends it with
 * shutdown. run reads the first argument as the action and the second as a player or world name,
 * then hands the parsed values to one or more static LocatorBarAPI calls. The library fires its
 * events back into the handlers at the bottom of the class, and the toggle handler can veto a
 * world change before it takes effect.
 */
package dev.solsavia.locatorbarapi.example;

import dev.solsavia.locatorbarapi.LocatorBarAPI;
import dev.solsavia.locatorbarapi.LocatorBarCondition;
import dev.solsavia.locatorbarapi.WaypointStyle;
import dev.solsavia.locatorbarapi.event.PlayerLocatorBarModeChangeEvent;
import dev.solsavia.locatorbarapi.event.PlayerLocatorBarTrackEvent;
import dev.solsavia.locatorbarapi.event.PlayerLocatorBarUntrackEvent;
import dev.solsavia.locatorbarapi.event.WorldLocatorBarToggleEvent;

import java.util.Arrays;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Example caller of the locator-bar library. On enable it starts the library, keeps operators off
 * every locator bar, turns death waypoints on and refuses (by cancelling the toggle event) to switch
 * the nether's locator bar on. "/lbdemo" calls the rest of the public API:
 * track, waypoint, spawn, death, hide, show, reset, hideall, showall, revertall, world, save.
 */
public final class LocatorBarExample extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        LocatorBarAPI.setLoggingEnabled(true);
        LocatorBarAPI.init(this);
        // An interval of 1 tick. The log line below reads this value back, so the startup output
        // says "updated every 1 tick(s)".
        LocatorBarAPI.setUpdateInterval(1);
        LocatorBarAPI.setDeathWaypointsEnabled(true);
        // A condition gets the viewer and the target and returns true to hide that target. The
        // tests show this: an operator who joins never appears on anyone's bar.
        LocatorBarAPI.registerGlobalCondition("hide-ops", (viewer, target) -> target.isOp());
        // Registering this class as a listener is what lets the four @EventHandler methods run,
        // including the nether veto.
        getServer().getPluginManager().registerEvents(this, this);
        // The command's sender is dropped; only the argument array reaches run.
        registerCommand("lbdemo", (source, args) -> run(args));
        getLogger().info("locator bar available=" + LocatorBarAPI.isAvailable()
                + ", updated every " + LocatorBarAPI.getUpdateInterval() + " tick(s)");
    }

    @Override
    public void onDisable() {
        LocatorBarAPI.shutdown();
    }

    private void run(String[] a) {
        // For the per-player actions, a[1] is a player name. getPlayerExact matches whole names
        // only. With fewer than two arguments p is null.
        Player p = a.length > 1 ? getServer().getPlayerExact(a[1]) : null;
        // With no arguments the switch sees "", which matches no case and falls to the usage line.
        switch (a.length > 0 ? a[0] : "") {
            // track <viewer> <range> <target>...: only these targets, within range, not while sneaking
            // or below sea level
            case "track" -> {
                // a[2] is the range and every argument from index 3 on is a target name. For
                // "track Alice 50 Bob", Alice tracks only Bob, within 50 blocks.
                LocatorBarAPI.track(p, Double.parseDouble(a[2]),
                        Arrays.stream(a, 3, a.length).map(getServer()::getPlayerExact).toArray(Player[]::new));
                // With SNEAKING set, a target who starts sneaking drops off the bar.
                LocatorBarAPI.setCondition(p, LocatorBarCondition.SNEAKING, true);
                // The Y limit is 63. A target at Y 40 is hidden, and one at Y 64 is shown again.
                LocatorBarAPI.addCondition(p, "below-sea", (viewer, target) -> target.getLocation().getY() < 63);
            }
            // The waypoint goes into whatever world the viewer is in at that moment, so the same
            // command run in another world places it there.
            case "waypoint" -> LocatorBarAPI.setWaypoint(p, "home", new Location(p.getWorld(), 120, 70, -40),
                    Color.fromRGB(0x33AAFF), WaypointStyle.BOWTIE);
            // Here a[1] names a world, not a player. The colour is given as a plain RGB int
            // instead of a Color.
            case "spawn" -> LocatorBarAPI.setGlobalWaypoint("spawn",
                    getServer().getWorld(a[1]).getSpawnLocation(), 0xFFD700);
            // death <player> <x> <y> <z>: a death waypoint set by hand (deaths set one themselves)
            case "death" -> LocatorBarAPI.setDeathWaypoint(p, new Location(p.getWorld(),
                    Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
            case "hide" -> LocatorBarAPI.hide(p);
            case "show" -> LocatorBarAPI.show(p);
            case "reset" -> LocatorBarAPI.reset(p);
            case "hideall" -> LocatorBarAPI.hideAll();
            case "showall" -> LocatorBarAPI.showAll();
            case "revertall" -> LocatorBarAPI.revertAll();
            case "world" -> {
                World world = getServer().getWorld(a[1]);
                // The return value says whether the change went through. It is false when a
                // listener such as onWorldToggle cancels the event.
                boolean done = LocatorBarAPI.setWorldEnabled(world, a[2].equals("on"));
                // The log shows both the request and the state read back afterwards. A vetoed "on"
                // in the nether prints "on refused, now off".
                getLogger().info(world.getName() + " locator bar " + a[2] + (done ? "" : " refused")
                        + ", now " + (LocatorBarAPI.isWorldEnabled(world) ? "on" : "off"));
            }
            case "save" -> LocatorBarAPI.save();
            default -> getLogger().info("usage: lbdemo track|waypoint|spawn|death|hide|show|reset|hideall|showall|revertall|world|save ...");
        }
    }

    @EventHandler
    public void onWorldToggle(WorldLocatorBarToggleEvent event) {
        // Only switching the nether on is cancelled. Switching it off, or changing any other
        // world, passes.
        if (event.isEnabled() && event.getWorld().getEnvironment() == World.Environment.NETHER) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onModeChange(PlayerLocatorBarModeChangeEvent event) {
        getLogger().info(event.getPlayer().getName() + ": " + event.getOldMode() + " -> " + event.getNewMode());
    }

    @EventHandler
    public void onTrack(PlayerLocatorBarTrackEvent event) {
        getLogger().info(event.getHolder().getName() + " tracks " + event.getTarget().getName());
    }

    @EventHandler
    public void onUntrack(PlayerLocatorBarUntrackEvent event) {
        // getTarget() can return null, and the id is printed instead.
        getLogger().info(event.getViewer().getName() + " untracks "
                + (event.getTarget() != null ? event.getTarget().getName() : event.getTargetId()));
    }
}
