/*
 * Runs the example plug-in on a capturing host in a fresh temporary folder for each test and
 * checks the text the host prints. Client waypoint packets come out as "[name] waypoint:
 * TRACK|UNTRACK|UPDATE ..." lines, and the plug-in's log lines are mixed into the same output.
 * start adds two console verbs, tp and sneak, so tests can move targets and toggle sneaking. run
 * drains the captured output after each batch of lines, so every assertion sees only what that
 * batch printed. stop shuts the host after each test, and the first test also restarts it to check
 * that state survives.
 */
package dev.solsavia.locatorbarapi.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.solsavia.locatorbarapi.LocatorBarAPI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.craftbukkit.ConsoleHost;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the locator-bar example plug-in on the stand-in server, one test per job (L1-L5), and reads
 * what each player's client shows ("[Alice] waypoint: ..." lines) and the saved state file.
 */
class LocatorBarExampleTest {

    /**
     * The compiled example is loaded from here as the host's plug-in.
     */
    private static final File EXAMPLE = new File("target/test-classes/locatorbar-example");

    @TempDir
    Path dir;

    private ConsoleHost host;

    private void start() {
        // dir is a new empty folder for each test, so no earlier save can leak into a test.
        host = ConsoleHost.startCapturing(dir.toFile(), EXAMPLE);
        // Moving and sneaking players, for ranges and conditions.
        host.verb("tp", (h, a) -> h.player(a[0]).teleport(new Location(h.player(a[0]).getWorld(),
                Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]))));
        // "sneak X" and "sneak X on" make the player sneak; any other second word stops it.
        host.verb("sneak", (h, a) -> h.player(a[0]).setSneaking(a.length < 2 || a[1].equals("on")));
    }

    /** Runs console lines and returns what was printed meanwhile (also echoed, as a transcript). */
    private String run(String... lines) {
        // Lines run in order, so later lines see the effects of earlier ones.
        for (String line : lines) host.handle(line);
        // takeOutput empties the buffer, which keeps one run's output out of the next.
        String out = host.takeOutput();
        System.out.print(out);
        return out;
    }

    private static boolean shows(String out, String regex) {
        // MULTILINE makes ^ and $ match at each printed line, not only at the ends of the whole
        // output.
        return Pattern.compile(regex, Pattern.MULTILINE).matcher(out).find();
    }

    private static void assertShows(String out, String regex) {
        // On failure the message shows the pattern together with the full output.
        assertTrue(shows(out, regex), "expected /" + regex + "/ in:\n" + out);
    }

    @AfterEach
    void stop() {
        // host is still null if a test failed before start, so there is nothing to stop.
        if (host != null) host.stop();
    }

    @Test
    void l1InitSaveAndShutdownKeepState() throws Exception {
        start();
        // Alice joins, a global "spawn" waypoint is set in the world named "world", and save
        // writes the state file.
        String out = run("join Alice", "lbdemo spawn world", "lbdemo save");
        assertShows(out, "locator bar available=true, updated every 1 tick");
        JsonObject state = JsonParser.parseString(Files.readString(
                dir.resolve("plugins/LocatorBarExample/locatorbar_state.json"))).getAsJsonObject();
        JsonObject spawn = state.getAsJsonObject("globalWaypoints").getAsJsonObject("spawn");
        assertEquals("world", spawn.get("world").getAsString());
        // The colour is stored as the same int that was passed, 0xFFD700.
        assertEquals(0xFFD700, spawn.get("color").getAsInt());
        // Sessions are keyed by the offline UUID derived from the name, which is also what the
        // restarted server gives Alice.
        assertEquals("MANAGED", state.getAsJsonObject("sessions").getAsJsonObject(
                org.bukkit.craftbukkit.CraftServer.offlineUuid("Alice").toString()).get("mode").getAsString());

        host.stop();                                  // onDisable: LocatorBarAPI.shutdown() saves
        start();                                      // init() loads the state again
        // "wait 3" lets the 1-tick update loop run. \S+ matches the waypoint's id whatever it is.
        assertShows(run("join Alice", "wait 3"), "^\\[Alice\\] waypoint: TRACK \\S+ 0,64,0 #FFD700 default$");
    }

    @Test
    void l2WorldToggleFollowsTheGameRuleAndTheEvent() {
        start();
        // Three ticks give the updater time to send the first bar state.
        run("join Alice", "join Bob", "wait 3");
        // After reset, the bar shows the vanilla look: "none" for colour and "default" for style.
        assertShows(run("lbdemo reset Alice"), "^\\[Alice\\] waypoint: TRACK Bob 0,64,0 none default$"); // vanilla bar
        String off = run("lbdemo world world off");
        // Switching the world's bar off removes Bob from Alice's bar.
        assertShows(off, "^\\[Alice\\] waypoint: UNTRACK Bob$");
        assertShows(off, "world locator bar off, now off");
        assertShows(run("lbdemo world world on"), "^\\[Alice\\] waypoint: TRACK Bob 0,64,0 none default$");
        // The nether is switched off first, so the following "on" is a real change the listener
        // can refuse.
        run("lbdemo world world_nether off");
        assertShows(run("lbdemo world world_nether on"), "world_nether locator bar on refused, now off"); // listener cancelled it
    }

    @Test
    void l3HideShowAndResetPerPlayerAndForAll() {
        start();
        // Alice gets her own "home" waypoint before hiding, so hiding has to remove it as well.
        run("join Alice", "join Bob", "lbdemo waypoint Alice", "wait 3");
        String hidden = run("lbdemo hide Alice", "wait 3");
        // This line comes from the example's onModeChange handler.
        assertShows(hidden, "Alice: MANAGED -> HIDDEN");
        assertShows(hidden, "^\\[Alice\\] waypoint: UNTRACK Bob$");
        // \S+ matches any single id, here the home waypoint. The line above covers Bob.
        assertShows(hidden, "^\\[Alice\\] waypoint: UNTRACK \\S+$");
        // While she is hidden, not a single TRACK may reach Alice.
        assertFalse(hidden.contains("[Alice] waypoint: TRACK"), hidden);
        String shown = run("lbdemo show Alice", "wait 3");
        assertShows(shown, "Alice: HIDDEN -> MANAGED");
        assertShows(shown, "^\\[Alice\\] waypoint: TRACK Bob ");
        // Showing her bar again brings back the home waypoint with its colour and style.
        assertShows(shown, "^\\[Alice\\] waypoint: TRACK \\S+ 120,70,-40 #33AAFF bowtie$");
        // reset drops the managed state. Bob comes back plain, and the home waypoint with its
        // colour is gone.
        assertShows(run("lbdemo reset Alice", "wait 3"), "^\\[Alice\\] waypoint: TRACK Bob 0,64,0 none default$");
        String all = run("lbdemo hideall", "wait 3");
        // hideAll logs how many players it covered, here the two online.
        assertShows(all, "\\[LocatorBarAPI\\] Hid locator bar for ALL players \\(2 online\\)");
        assertShows(all, "Bob: MANAGED -> HIDDEN");
        assertShows(all, "Alice: VANILLA -> HIDDEN");   // reset left Alice on the vanilla bar
        // showall restores Bob's bar, which tracks Alice again.
        assertShows(run("lbdemo showall", "wait 3"), "^\\[Bob\\] waypoint: TRACK Alice ");
        assertShows(run("lbdemo revertall"), "\\[LocatorBarAPI\\] Reverted all players to vanilla locator bar");
    }

    @Test
    void l4TrackingWithRangesConditionsAndEvents() {
        start();
        // "op" makes Dave an operator, which is what the global hide-ops condition checks.
        String joined = run("join Alice", "join Bob", "join Dave op", "wait 3");
        assertShows(joined, "^\\[Alice\\] waypoint: TRACK Bob 0,64,0 none default$");
        // The example's onTrack handler logs the library's track event.
        assertShows(joined, "Alice tracks Bob");
        assertFalse(joined.contains("waypoint: TRACK Dave"), joined);  // global condition: operators are hidden
        // Alice tracks only Bob within 50 blocks, with the SNEAKING and below-sea conditions added
        // by the same command.
        run("lbdemo track Alice 50 Bob");
        // Bob at x 100 is 100 blocks from Alice at the origin, beyond the 50-block range.
        String far = run("tp Bob 100 64 0", "wait 3");
        assertShows(far, "^\\[Alice\\] waypoint: UNTRACK Bob$");
        assertShows(far, "Alice untracks Bob");
        // At x 20 he is in range again, and the new position is sent with him.
        assertShows(run("tp Bob 20 64 0", "wait 3"), "^\\[Alice\\] waypoint: TRACK Bob 20,64,0 none default$");
        assertShows(run("sneak Bob", "wait 3"), "^\\[Alice\\] waypoint: UNTRACK Bob$");       // built-in SNEAKING
        // Bob at Y 40 is below 63, so Bob stays hidden even though he stopped sneaking in the same
        // batch.
        assertFalse(run("tp Bob 20 40 0", "sneak Bob off", "wait 3").contains("[Alice] waypoint: TRACK Bob"));  // own condition
        // At 30,64,10 he is √(30²+10²) ≈ 31.6 blocks away, within 50, and above Y 63.
        assertShows(run("tp Bob 30 64 10", "wait 3"), "^\\[Alice\\] waypoint: TRACK Bob 30,64,10 none default$");

        // Back to vanilla, Alice's client holds Dave's icon; once she tracks only Bob, the filter drops
        // the server's updates about Dave.
        assertShows(run("lbdemo reset Alice"), "^\\[Alice\\] waypoint: TRACK Dave 0,64,0 none default$");
        // Dave moves while Alice's filter holds only Bob, so no update about Dave may get through.
        assertFalse(run("lbdemo track Alice 50 Bob", "tp Dave 5 64 5", "wait 3").contains("[Alice] waypoint: UPDATE Dave"));
        // Bob quitting must both untrack him on Alice's client and fire the untrack event.
        String quit = run("quit Bob");
        assertShows(quit, "^\\[Alice\\] waypoint: UNTRACK Bob$");
        assertShows(quit, "Alice untracks Bob");
    }

    @Test
    void l4TrackingFromAnotherThreadWhileTheViewerTicks() throws Exception {
        start();
        // callSync runs the joins on the server's thread: Alice plus P1 to P20, 21 players in all.
        host.server().getScheduler().callSync(() -> {
            for (int i = 0; i <= 20; i++) host.server().join(i == 0 ? "Alice" : "P" + i, false);
            return null;
        });
        Player alice = host.player("Alice");
        // Every player except Alice, 20 targets.
        Player[] targets = host.server().getOnlinePlayers().stream().filter(p -> p != alice).toArray(Player[]::new);
        // As on a region-threaded server: Alice's tick runs while another thread sets her targets.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            // The test thread keeps replacing Alice's targets for one second while server ticks
            // read them.
            LocatorBarAPI.track(alice, 50, targets);
        }
        // The ticks that follow must print no ConcurrentModificationException.
        String out = run("wait 3");
        assertFalse(out.contains("ConcurrentModificationException"), out);
    }

    @Test
    void l5FixedAndDeathWaypointsWithColourAndStyle() {
        start();
        run("join Alice", "join Bob", "wait 3");
        // The waypoint shows without a wait, in its own colour and style.
        assertShows(run("lbdemo waypoint Alice"), "^\\[Alice\\] waypoint: TRACK \\S+ 120,70,-40 #33AAFF bowtie$");
        String spawn = run("lbdemo spawn world", "wait 3");
        // A global waypoint reaches every online player.
        assertShows(spawn, "^\\[Alice\\] waypoint: TRACK \\S+ 0,64,0 #FFD700 default$");
        assertShows(spawn, "^\\[Bob\\] waypoint: TRACK \\S+ 0,64,0 #FFD700 default$");
        assertFalse(shows(spawn, "^\\[Bob\\] waypoint: TRACK \\S+ 120,70,-40"), spawn); // Alice's waypoint is hers only
        // A death waypoint, cleared once its player comes back within 5 blocks of it.
        assertShows(run("lbdemo death Alice 200 64 200", "wait 3"),
                "^\\[Alice\\] waypoint: TRACK \\S+ 200,64,200 #FF2222 default$");
        // 203,64,200 is 3 blocks from the death point, within the 5-block radius, so the waypoint
        // is cleared.
        assertShows(run("tp Alice 203 64 200", "wait 3"), "^\\[Alice\\] waypoint: UNTRACK \\S+$");
    }
}
