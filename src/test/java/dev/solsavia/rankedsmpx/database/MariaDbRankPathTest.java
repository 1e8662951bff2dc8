/*
 * Runs the plugin against a MariaDB server through the mysql database type and checks that rank
 * steals, transfers, history, blacklist, extra inventories, first-time setup and Discord links are
 * stored there and read back after a full restart. start creates a capturing console host on the
 * temporary folder and registers test verbs; run feeds lines and appends every output to a
 * transcript used by the final checks. The test drops all plugin tables, writes a config.yml into
 * the plugin folder, and compares the ranks table, read directly over JDBC, with the values
 * expected after each step.
 */
package dev.solsavia.rankedsmpx.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.discord.DiscordLinkManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.ConsoleHost;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in on the stand-in server with database.type mysql, served by MariaDB: the rank jobs store
 * their rows there and read them back after a restart. Needs RSMP_MYSQL_HOST, _PORT, _DATABASE, _USER,
 * _PASSWORD (or system properties rsmp.mysql.host, ...), as .ci/run sets them; skipped without them.
 */
class MariaDbRankPathTest {

    /**
     * JUnit supplies a new temporary directory per test, used as the server folder by both starts.
     */
    @TempDir
    File dir;

    private ConsoleHost host;
    /**
     * Collects the output of every run across both server starts for the checks at the end.
     */
    private final StringBuilder transcript = new StringBuilder();

    private static String setting(String name) {
        // A system property wins over the environment variable, e.g. rsmp.mysql.host before
        // RSMP_MYSQL_HOST; null when neither is set.
        return System.getProperty("rsmp.mysql." + name, System.getenv("RSMP_MYSQL_" + name.toUpperCase(Locale.ROOT)));
    }

    private Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://" + setting("host") + ":" + setting("port") + "/"
                + setting("database"), setting("user"), setting("password"));
    }

    private void start() {
        host = ConsoleHost.startCapturing(dir, new File("target/classes"));
        // "put Alice 0 DIAMOND" places an item straight into the open top inventory, without a
        // click; the third word must be a Material constant name.
        host.verb("put", (h, a) -> h.player(a[0]).getOpenInventory().getTopInventory()
                .setItem(Integer.parseInt(a[1]), new ItemStack(Material.valueOf(a[2]))));
        host.verb("link", (h, a) -> {   // DiscordLinkManager without the bot: store, then a fresh one reads back
            RankedSMPXPlugin plugin = (RankedSMPXPlugin) h.server().getPluginManager().getPlugin("RankedSMPX");
            DiscordLinkManager links = new DiscordLinkManager(plugin);
            links.initialize();
            // With a Discord id the link is stored; "link Alice" alone only reads back, as the
            // second start uses.
            if (a.length > 1) links.linkAccounts(h.player(a[0]).getUniqueId(), a[1], a[0]);
            // A second manager, initialized again, has to get the id from the database, so the
            // printed value shows the link was stored.
            links = new DiscordLinkManager(plugin);
            links.initialize();
            h.server().print("[test] link " + a[0] + " = " + links.getDiscordId(h.player(a[0]).getUniqueId()));
        });
        // These verbs are added only if the host lacks them, so a built-in one is kept.
        if (!host.verbNames().contains("kill")) {
            host.verb("kill", (h, a) -> {
                // The killer is set before the death event fires, so listeners can see who killed
                // the victim.
                h.player(a[0]).setKiller(h.player(a[1]));
                h.server().getPluginManager().callEvent(new PlayerDeathEvent(h.player(a[0]), new ArrayList<>(), 0,
                        Component.text(a[0] + " was slain by " + a[1])));
            });
        }
        if (!host.verbNames().contains("close")) host.verb("close", (h, a) -> h.player(a[0]).closeInventory());
    }

    private String run(String... lines) {
        for (String line : lines) host.handle(line);
        String out = host.takeOutput();
        System.out.print(out);
        transcript.append(out);
        return out;
    }

    private static void assertShows(String out, String regex) {
        // A regex with MULTILINE, so literal brackets and parentheses in expected text must be
        // escaped.
        assertTrue(Pattern.compile(regex, Pattern.MULTILINE).matcher(out).find(), "expected /" + regex + "/ in:\n" + out);
    }

    private Map<String, Integer> ranks() throws Exception {
        Map<String, Integer> ranks = new HashMap<>();
        // Backquotes keep rank usable as a column name where RANK is a reserved word, as in MySQL
        // 8.
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery("SELECT player_name, `rank` FROM ranks")) {
            while (rs.next()) ranks.put(rs.getString(1), rs.getInt(2));
        }
        return ranks;
    }

    @AfterEach
    void stop() {
        // host stays null when the test is skipped before start.
        if (host != null) host.stop();
    }

    @Test
    void rankPathStoresAndReadsBackThroughMariaDb() throws Exception {
        // Skipped, not failed, when no MariaDB host is configured.
        Assumptions.assumeTrue(setting("host") != null, "RSMP_MYSQL_HOST not set: no MariaDB to test against");
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Dropping every table clears rows from earlier runs; the WELCOME check below relies
            // on first_time_setup starting empty.
            for (String table : new String[] {"ranks", "steal_cooldowns", "rank_blacklist", "rank_history",
                    "extra_inventories", "potion_effects", "first_time_setup", "discord_links"}) {
                s.executeUpdate("DROP TABLE IF EXISTS " + table);
            }
        }
        // Starts from the shipped defaults, so only the database and the settings set below
        // differ.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
        config.set("database.type", "mysql");
        config.set("database.mysql.host", setting("host"));
        config.set("database.mysql.port", Integer.parseInt(setting("port")));
        config.set("database.mysql.database", setting("database"));
        config.set("database.mysql.username", setting("user"));
        config.set("database.mysql.password", setting("password"));
        config.set("rank-transfer.enabled", true);
        config.set("auto-assign-ranks", false);   // Carol joins the season unranked, to receive Bob's rank
        config.save(new File(dir, "plugins/RankedSMPX/config.yml"));

        start();
        // Parentheses are escaped because assertShows takes a regex.
        assertShows(run("wait 1"), "Database initialized successfully! \\(Type: MySQL\\)");
        assertFalse(transcript.toString().contains("Migration warning"), transcript.toString());
        run("join Alice", "join Bob", "rsmp start", "wait 160");   // no ops: they would bypass the steal
        Map<String, Integer> started = ranks();
        // Exactly two rows: Alice and Bob, both ranked when the game started.
        assertEquals(2, started.size(), started.toString());

        // The steal: the lower rank kills the higher one and takes it.
        String killer = started.get("Alice") > started.get("Bob") ? "Alice" : "Bob";
        String victim = killer.equals("Alice") ? "Bob" : "Alice";
        run("kill " + victim + " " + killer, "wait 20");
        Map<String, Integer> stolen = ranks();
        // The steal swaps the two rank numbers.
        assertEquals(started.get(victim), stolen.get(killer));
        assertEquals(started.get(killer), stolen.get(victim));

        // History: Bob hands his rank to Carol.
        assertShows(run("join Carol op"), "WELCOME TO RANKEDSMPX");   // first-time setup guide, marked as seen
        run("Bob: /ranktransfer Carol", "wait 20");
        assertShows(run("rankhistory Carol"), "Received transfer from Bob");
        assertShows(run("rankblacklist add Bob", "rankblacklist list"), "- Bob");

        // Extra inventory: saved on close, loaded again after quit and join.
        run("Alice: /extrainv", "put Alice 0 DIAMOND", "close Alice", "wait 5", "quit Alice", "join Alice", "Alice: /extrainv");
        assertEquals(Material.DIAMOND, host.player("Alice").getOpenInventory().getTopInventory().getItem(0).getType());
        assertShows(run("link Alice 123456789012345678"), "\\[test\\] link Alice = 123456789012345678");

        // A new server reads it all back from MariaDB.
        host.stop();
        start();
        // Two rows remain: Alice and Carol; Bob gave his rank away.
        assertShows(run("wait 1"), "Loaded 2 ranks");
        // The guide does not reappear, since its seen mark was read back from MariaDB.
        assertFalse(run("join Carol op").contains("WELCOME"));
        String back = run("join Alice", "rankhistory Carol", "rankblacklist list");
        assertShows(back, "Received transfer from Bob");
        assertShows(back, "- Bob");
        assertShows(run("link Alice"), "\\[test\\] link Alice = 123456789012345678");
        run("Alice: /extrainv");
        assertEquals(Material.DIAMOND, host.player("Alice").getOpenInventory().getTopInventory().getItem(0).getType());
        // Alice keeps her rank from the steal, Carol holds what Bob had after it, and Bob has no
        // row.
        assertEquals(Map.of("Alice", stolen.get("Alice"), "Carol", stolen.get("Bob")), ranks());
        assertFalse(transcript.toString().contains("SEVERE"), "an SQL statement failed:\n" + transcript);   // failures are only logged
    }
}
