/*
 * Exercises /rsmp and the related rank commands as typed at the console or by a player, and checks
 * chat, title, broadcast and console lines as well as state read back from the plug-in's managers,
 * the player attributes and the SQLite file. begin turns small-caps messages off before start, so
 * the expected strings can be plain text. rank looks a player up by the offline UUID derived from
 * the name, so it works whether or not the player is online. Several tests continue after a first
 * batch: they run more lines on the same server, or stop and start it again, as the Discord test
 * does for its second phase.
 */
package dev.solsavia.rankedsmpx.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solsavia.rankedsmpx.PluginTestBase;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.discord.DiscordStandIn;

/** C1–C12: /rsmp typed at the console or by a player, on the stand-in server. */
class AdminCommandsTest extends PluginTestBase {

    /**
     * The chat text a player sees. Tests put "[name] " in front of it to match the line for that
     * player.
     */
    private static final String NO_PERMISSION = "chat: RankedSMPX » You don't have permission to do that.";

    /**
     * With small caps on, the letters of the message templates would change and the plain expected
     * strings would not match.
     */
    private String begin(String... lines) {
        set("config.yml", "small-caps-messages", false);
        return start(lines);
    }

    /**
     * Uses the offline UUID for the name, so offline players are found too.
     */
    private Integer rank(String name) {
        // Null means the player holds no rank.
        return plugin().getRankManager().getRank(CraftServer.offlineUuid(name));
    }

    private double maxHealth(String name) {
        // This reads MAX_HEALTH, the maximum health, not the current health.
        return host.player(name).getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    private boolean hasHammer(String name) {
        return plugin().getHierarchyHammerManager().hasHammer(host.player(name));
    }

    private static void assertShows(String out, String... texts) {
        // Every text must appear. The failure message prints the whole output.
        for (String text : texts) assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
    }

    @Test
    void c1_helpListsAdminLinesOnlyForAdmins() {
        // Alice is an operator and Bob is not, so only Alice should see the admin help lines.
        String out = begin("join Alice op", "join Bob", "Alice: /rsmp help");
        assertShows(out, "[Alice] chat: /rsmp start - Start the season", "[Alice] chat: /rsmp info [player] - View rank information");
        out = run("Bob: /rsmp nonsense");   // an unknown subcommand shows the help too
        assertShows(out, "[Bob] chat: --- RankedSMPX Help ---", "[Bob] chat: /rsmp help - Show this help menu");
        // Bob's help must not contain admin lines such as /rsmp start.
        assertFalse(out.contains("/rsmp start"), out);
    }

    @Test
    void c2_startGivesRanksHeartsRevealAndHammer() throws Exception {
        set("config.yml", "hierarchy-hammer.auto-give-on-start", true);
        // Carol is blacklisted before the season starts. "wait 150" gives the reveal time to
        // finish.
        String out = begin("join Alice", "join Bob", "join Carol", "rankblacklist add Carol", "rsmp start", "wait 150");
        // Alice and Bob hold ranks 1 and 2 in either order, so the next two lines work out which
        // one is which.
        assertEquals(Set.of(1, 2), Set.of(rank("Alice"), rank("Bob")));
        assertNull(rank("Carol"));
        String first = rank("Alice") == 1 ? "Alice" : "Bob";
        String second = first.equals("Alice") ? "Bob" : "Alice";
        assertShows(out, "[console] RankedSMPX » Season started! 2 players received a rank.",
                "[" + first + "] title: RANK #1 / Your rank has been revealed!", "[broadcast] - [#2] " + second + " is Rank #2");
        // The asserted values fit a linear scale from 40 health at rank 1 down to 10 at the last
        // rank. With 20 ranks, rank 2 is 40 − 30/19 ≈ 38.42.
        assertEquals(40.0, maxHealth(first));
        assertEquals(38.4, maxHealth(second), 0.05);
        // With auto-give on, only the rank-1 player gets the hammer.
        assertTrue(hasHammer(first));
        assertFalse(hasHammer(second));
        // Both ranks are written to the ranks table in rankedsmp.db.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("rankedsmp.db"));
             var rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM ranks")) {
            assertEquals(2, rs.getInt(1));
        }
        // A second start is refused while ranks exist.
        assertShows(run("rsmp start"), "Cannot start game - 2 ranks already exist!");
    }

    @Test
    void c2_aPlayerJoiningTheSeasonGetsAFreeRankUnlessBlacklistedOrNoneIsLeft() {
        set("config.yml", "season.total-ranks", 3);
        // Carol is blacklisted before she quits, so she stays unranked after rejoining. Dave takes
        // the last free rank, and nothing is left for Erin.
        String out = begin("join Carol", "rankblacklist add Carol", "quit Carol", "join Alice", "join Bob", "rsmp start", "wait 150",
                "join Carol", "join Dave", "join Erin");
        assertNull(rank("Carol"));
        assertEquals(3, rank("Dave"));
        assertNull(rank("Erin"));
        assertShows(out, "[Dave] chat: RankedSMPX » You received a new rank!", "[Dave] title: Rank #3 / You gained a new rank!");
        // Rank 3 is the last of 3, so it gets the bottom of the scale, 10 health.
        assertEquals(10.0, maxHealth("Dave"));
        // The free rank given on join is recorded as one history entry.
        assertShows(run("rankhistory Dave"), "Rank History for Dave (1 entries)");
    }

    @Test
    void c3_stopAskedTwiceBySameSenderClearsRanksHealthAndHammer() {
        set("config.yml", "hierarchy-hammer.auto-give-on-start", true);
        begin("join Alice op", "rsmp start", "wait 150");
        assertTrue(hasHammer("Alice"));
        // 601 ticks is just over the 600 ticks of 30 seconds at 20 ticks per second, so the
        // pending stop expires.
        assertShows(run("Alice: /rsmp stop", "wait 601"), "[Alice] chat: RankedSMPX » Stop confirmation expired.");   // after 30 s
        // The console and Alice each get their own prompt, and one sender's request does not
        // confirm the other's.
        String out = run("rsmp stop", "Alice: /rsmp stop");   // each sender confirms for itself
        assertShows(out, "[console] RankedSMPX » This clears the ranks of 1 players.", "[Alice] chat: RankedSMPX » Run /rsmp stop again within 30s to confirm.");
        // No stop has been confirmed yet, so the rank is still there.
        assertEquals(1, rank("Alice"));
        // The console's second stop confirms it.
        assertShows(run("rsmp stop"), "[console] RankedSMPX » Season stopped.", "[broadcast] The season has ended!");
        assertNull(rank("Alice"));
        // Clearing the rank brings max health back to 20.
        assertEquals(20.0, maxHealth("Alice"));
        assertFalse(hasHammer("Alice"));
        // With no season left, a later stop reports that.
        assertShows(run("rsmp stop", "rsmp stop", "rsmp stop"), "[console] RankedSMPX » No season is running.");
    }

    @Test
    void c4_reloadRereadsConfigMessagesAndDiscordYml() throws Exception {
        // The three files are changed on disk while the server is running, and only the reload may
        // pick them up.
        begin("join Bob");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(dataFile("messages.yml"));
        messages.set("commands.set.success", "&aNow {player} holds #{rank}.");
        messages.save(dataFile("messages.yml"));
        YamlConfiguration discord = YamlConfiguration.loadConfiguration(dataFile("discord.yml"));
        discord.set("leaderboard.update-interval", 60);
        discord.save(dataFile("discord.yml"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("season.total-ranks", 30);
        config.save(dataFile("config.yml"));
        // Rank 25 is valid only after the reload raises total-ranks to 30.
        String out = run("rsmp reload", "rsmp set Bob 25", "rsmp discord status");
        assertShows(out, "[console] RankedSMPX » Configuration reloaded.", "[console] RankedSMPX » Now Bob holds #25.", "[console] Update interval: 60s");
    }

    @Test
    void c5_setAndRankSetRemove() {
        // Bob holds rank 3, then "rank set" gives it to Alice, which takes it from Bob and tells
        // him.
        String out = begin("join Alice", "join Bob", "rsmp set Bob 3", "rsmp rank set Alice 3");
        assertShows(out, "[console] RankedSMPX » Removed rank #3 from Bob (was holding it)", "[Bob] chat: RankedSMPX » Your rank #3 was taken by an admin and given to Alice");
        assertEquals(3, rank("Alice"));
        assertNull(rank("Bob"));
        // With 20 ranks, rank 3 is 40 − 2·30/19 ≈ 36.84 health.
        assertEquals(36.8, maxHealth("Alice"), 0.05);
        assertEquals(20.0, maxHealth("Bob"));
        assertShows(run("rsmp rank remove Alice"), "[broadcast] Alice lost Rank #3 (Removed by admin)");
        assertNull(rank("Alice"));
        assertEquals(20.0, maxHealth("Alice"));
        run("quit Bob");
        // Once Bob has quit, set still works and tags the message [OFFLINE].
        assertShows(run("rsmp set Bob 5"), "[console] RankedSMPX » [OFFLINE] Set Bob's rank to #5");
        assertEquals(5, rank("Bob"));
    }

    @Test
    void c5_setRejectsUnknownPlayerBadRankAndBlacklisted() {
        // Each line hits a different refusal: an unknown name, a rank above 20, a rank that is not
        // a number, removing from an unranked player, blacklisting, setting a blacklisted player,
        // and a player without permission.
        String out = begin("join Bob", "rsmp set Zed 2", "rsmp set Bob 21", "rsmp set Bob x", "rsmp rank remove Bob",
                "rsmp set Bob blacklisted", "rsmp set Bob 2", "join Carol", "Carol: /rsmp set Bob 2");
        assertShows(out, "[console] RankedSMPX » Player Zed was not found.", "[console] RankedSMPX » Invalid rank. Use a number from 1 to 20.",
                "Invalid rank! Use a number (1-20), 'unranked', or 'blacklisted'", "[console] RankedSMPX » Bob has no rank.",
                "[console] RankedSMPX » Blacklisted Bob", "Cannot set rank for Bob! They are blacklisted.", "[Carol] " + NO_PERMISSION);
        // None of these lines leaves Bob with a rank.
        assertNull(rank("Bob"));
    }

    @Test
    void c6_disableResetsToVanillaAndGatesTheCommand() {
        begin("join Alice op", "rsmp set Alice 1", "wait 25");   // past the tab manager's first refresh
        assertEquals(40.0, maxHealth("Alice"));
        // Disabling clears the tab team and health, and it blocks the commands.
        String out = run("rsmp disable", "tab Alice", "Alice: /rsmp start");
        assertShows(out, "[console] RankedSMPX » Plugin disabled successfully!", "[tab] Alice: no team", "[Alice] chat: RankedSMPX » Plugin is currently disabled!");
        assertEquals(20.0, maxHealth("Alice"));
        // Enabling again restores the buffs and the tab prefix.
        assertShows(run("Alice: /rsmp enable", "tab Alice"), "Reapplied rank buffs to 1 online players.", "[tab] Alice: prefix \"[#1] \"");
        assertEquals(40.0, maxHealth("Alice"));
    }

    @Test
    void c7_stylePresetsApplyOnlyAfterTheClickedConfirmation() {
        // The first /rsmp modern only posts a clickable confirmation. The prefixes stay as they
        // were until it is run a second time.
        String out = begin("join Alice op", "rsmp set Alice 2", "Alice: /rsmp modern");
        assertShows(out, "[Alice] chat:   [CLICK TO CONFIRM] (30s timeout)");
        assertEquals("&e[#2] &r", plugin().getConfig().getString("tab-integration.rank-prefixes.2"));
        // Running the command again does what the click would do.
        assertShows(run("Alice: /rsmp modern"), "Successfully applied modern style prefixes!");   // what the click runs
        String modern = plugin().getConfig().getString("tab-integration.rank-prefixes.2");
        assertFalse(modern.equals("&e[#2] &r"));
        // The new prefix is also saved to config.yml on disk.
        assertEquals(modern, YamlConfiguration.loadConfiguration(dataFile("config.yml")).getString("tab-integration.rank-prefixes.2"));
        assertShows(run("Alice: /rsmp original", "Alice: /rsmp original", "tab Alice"), "Successfully applied original style prefixes!", "[tab] Alice: prefix \"[#2] \"");
        assertEquals("&e[#2] &r", plugin().getConfig().getString("tab-integration.rank-prefixes.2"));
        // og is run from the console here and is refused because only players can use it.
        assertShows(run("rsmp og"), "[console] RankedSMPX » Only players can use this command.");
    }

    @Test
    void c8_giveHammerAndSpearAndOwnHammerSpearAndSettings() {
        // The mace and hammer names give the same item. "wand" is not a known item, so the usage
        // is printed, and Zed is not online.
        String out = begin("join Alice op", "join Bob", "rsmp give mace Bob", "rsmp give spear Bob", "rsmp give wand Bob", "rsmp give hammer Zed",
                "Alice: /rsmp hammer", "Alice: /rsmp spear", "Alice: /rsmp mace settings");
        assertShows(out, "[console] RankedSMPX » Gave Hierarchy Hammer to Bob!", "[console] RankedSMPX » Gave Diamond Spear with Lunge III to Bob!",
                "[console] RankedSMPX » Usage: /rsmp give <mace|hammer|spear> <player>", "[console] RankedSMPX » Player Zed was not found.",
                "[Alice] chat: RankedSMPX » You have been given the Hierarchy Hammer!", "[Alice] dialog: Hierarchy Hammer Settings");
        assertTrue(hasHammer("Alice"));
        assertFalse(hasHammer("Bob"));   // one hammer only: Alice's took Bob's
        for (String name : new String[] {"Alice", "Bob"}) {
            assertTrue(plugin().getSpearManager().hasSpear(host.player(name)), name);
        }
        // Bob is not an operator, so all three commands are refused.
        assertShows(run("Bob: /rsmp hammer", "Bob: /rsmp spear", "Bob: /rsmp give mace Bob"), "[Bob] " + NO_PERMISSION);
    }

    @Test
    void c9_testTableAndInfo() {
        String out = begin("join Alice op", "join Bob", "rsmp set Bob 4", "rsmp test", "Alice: /rsmp info Bob");
        // The table covers every rank, from 20 hearts at rank 1 to 5 hearts at rank 20.
        assertShows(out, "[console] Rank 1: 20.0 hearts | 2.00x potion | 2.00x XP", "[console] Rank 20: 5.0 hearts | 0.50x potion | 0.50x XP",
                "[Alice] chat: Player: Bob", "[Alice] chat: Rank: #4");
        assertShows(run("Bob: /rsmp test"), "[Bob] " + NO_PERMISSION);
    }

    @Test
    void c10_discordEnableStatusUpdateDisable() throws Exception {
        // With the default discord.yml, status shows it off, update is refused and enable fails.
        String out = begin("rsmp discord status", "rsmp discord update", "rsmp discord enable", "wait 20");
        assertShows(out, "[console] Enabled in config: ✗", "[console] RankedSMPX » Discord integration is not enabled!",
                "[console] RankedSMPX » Failed to enable Discord integration. Check console for errors.");
        // The failed enable still writes enabled=true to the file.
        assertTrue(YamlConfiguration.loadConfiguration(dataFile("discord.yml")).getBoolean("enabled"));
        // The server stops so the second phase can start with new settings.
        host.stop();

        // A local server that speaks the API and the gateway. Its URLs are put into the bot
        // settings below.
        DiscordStandIn discord = new DiscordStandIn(System.out);
        try {
            set("discord.yml", "enabled", false);
            set("discord.yml", "bot.token", "test-token");
            set("discord.yml", "bot.guild-id", "1100000000000000001");
            set("discord.yml", "bot.api-url", discord.start(0));
            set("discord.yml", "bot.gateway-url", discord.gatewayUrl());
            set("discord.yml", "leaderboard.channel-id", "1100000000000000022");
            // enabled starts as false, so it is the command that connects.
            out = begin("rsmp discord enable");
            // The test polls up to 100 times, 10 ticks each, for the asynchronous connect to
            // report success.
            for (int i = 0; i < 100 && !out.contains("Discord integration enabled!"); i++) out += run("wait 10");
            out += run("rsmp discord status", "rsmp discord update", "rsmp discord disable", "wait 5");
            assertShows(out, "[console] RankedSMPX » Discord integration enabled!", "[console] Discord ready: ✓",
                    "[console] Leaderboard channel: 1100000000000000022", "[console] RankedSMPX » Forcing leaderboard update...",
                    "[console] RankedSMPX » Discord integration disabled!");
            assertFalse(plugin().getDiscordManager().isEnabled());
            // Disabling writes enabled=false back to discord.yml.
            assertFalse(YamlConfiguration.loadConfiguration(dataFile("discord.yml")).getBoolean("enabled"));
        } finally {
            host.stop();
            discord.stop();
        }
    }

    @Test
    void c11_migrateImportsRanksAndExtraInventoriesAfterConfirmation() throws Exception {
        // The folder of the older plug-in that migrate reads from.
        File old = new File(dir, "plugins/RankedSMP");
        old.mkdirs();
        String alice = CraftServer.offlineUuid("Alice").toString();
        String bob = CraftServer.offlineUuid("Bob").toString();
        // Three players are listed, but Zed's rank of 25 is out of range, so only 2 ranked players
        // are counted and imported.
        Files.writeString(new File(old, "config.yml").toPath(), "players:\n  " + alice + ":\n    rank: 2\n  " + bob
                + ":\n    rank: 5\n  " + CraftServer.offlineUuid("Zed") + ":\n    rank: 25\n");
        YamlConfiguration items = new YamlConfiguration();
        items.set("items.3", new ItemStack(Material.DIAMOND, 4));
        // Base64 of YAML that holds 4 diamonds in slot 3, as the old table stored inventories.
        String encoded = Base64.getEncoder().encodeToString(items.saveToString().getBytes());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(old, "data.db")); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE extra_inventories (uuid TEXT, inventory TEXT, slots INTEGER)");
            s.executeUpdate("INSERT INTO extra_inventories VALUES ('" + alice + "', '" + encoded + "', 24)");
        }
        // The first migrate only reports what it found and asks for confirmation. Nothing is
        // imported yet.
        String out = begin("rsmp migrate", "wait 5");
        assertShows(out, "[console]   2 ranked players", "[console]   1 extra inventories", "[console] Run the command again to confirm:");
        assertNull(rank("Alice"));
        out = run("rsmp migrate");
        // The import runs asynchronously, so the test polls until it reports completion.
        for (int i = 0; i < 100 && !out.contains("ᴍɪɢʀᴀᴛɪᴏɴ ᴄᴏᴍᴘʟᴇᴛᴇ!"); i++) out += run("wait 10");
        assertShows(out, "ᴍɪɢʀᴀᴛɪᴏɴ ᴄᴏᴍᴘʟᴇᴛᴇ!", "[INFO] [RankedSMPX] Migration completed: 2 ranks, 1 inventories");
        assertEquals(2, rank("Alice"));
        assertEquals(5, rank("Bob"));
        assertNull(rank("Zed"));
        run("join Alice", "Alice: /extrainv");
        // The diamonds come back in the same slot, 3, with the same amount, 4.
        ItemStack item = host.player("Alice").getOpenInventory().getTopInventory().getItem(3);
        assertEquals(Material.DIAMOND, item.getType());
        assertEquals(4, item.getAmount());
        // The inventory is closed first, so the second migration does not run while it is open.
        run("close Alice", "rsmp migrate", "wait 5");   // again, confirmed while the main thread lags for 2 s
        // The confirming command runs on the server thread, which then sleeps 2 seconds. The
        // migration's work has to cope with that stall.
        host.server().getScheduler().callSync(() -> {
            host.server().dispatchCommand(host.server().getConsoleSender(), "rsmp migrate");
            Thread.sleep(2000);
            return null;
        });
        out = run("wait 10");
        for (int i = 0; i < 100 && !out.contains("ᴍɪɢʀᴀᴛɪᴏɴ ᴄᴏᴍᴘʟᴇᴛᴇ!"); i++) out += run("wait 10");
        // After migrating again, Alice still holds rank 2.
        assertEquals(2, rank("Alice"));
    }

    @Test
    void c12_menuOpensAdminDialogOrChestAndSetupDismiss() throws Exception {
        // menu and panel both open the admin dialog. Bob is not an operator and is refused.
        String out = begin("join Alice op", "join Bob", "Alice: /rsmp menu", "Bob: /rsmp panel", "Alice: /rsmp setup-dismiss");
        assertShows(out, "[Alice] dialog: RankedSMP Admin Dashboard", "[Bob] " + NO_PERMISSION,
                "[Alice] chat: RankedSMPX »  ✓ First-time setup message dismissed!");
        // A server build without the Dialog API: the chest GUI instead.
        var available = plugin().getDialogManager().getClass().getDeclaredField("available");
        // Reflection sets the manager's private available flag to false, so the chest fallback is
        // used.
        available.setAccessible(true);
        available.set(plugin().getDialogManager(), false);
        // The chest has 54 slots, with player heads starting at slot 0.
        assertShows(run("rsmp set Bob 2", "Alice: /rsmp gui", "inv Alice"), "[Alice] opens: Rᴀɴᴋ Mᴀɴᴀɢᴇᴍᴇɴᴛ (54 slots)", "slot 0: PLAYER_HEAD");
    }

    @Test
    void issue8_noPermissionAndPlayerNotFoundUseTheGeneralTexts() {
        set("config.yml", "rank-transfer.enabled", true);
        String out = begin("join Bob", "rsmp set Bob 4", "Bob: /rsmp original", "Bob: /rsmp modern", "Bob: /rankexport",
                "Bob: /rankimport ranks.json", "Bob: /rankrandom 3", "Bob: /ranktransfer Zed");
        // original, modern and rankrandom send it with the prefix; rankexport and rankimport without.
        assertEquals(5, out.split("\\[Bob\\] chat: (RankedSMPX » )?You don't have permission to do that\\.", -1).length - 1, out);
        // An unknown target uses the general "not found" text.
        assertShows(out, "[Bob] chat: RankedSMPX » Player Zed was not found.");
        assertFalse(out.contains("Missing message"), out);
    }
}
