/*
 * Drives the plugin through scripted console and player lines and checks the captured transcript,
 * SQLite rows and player attributes after each command. Most tests call begin, which turns off
 * small-caps messages, starts a server with three joined players and two ranks, and then runs the
 * test's own lines. Later run calls continue on the same server and return only the output of
 * their own lines. Helpers read ranks by offline UUID, compare max health against the health
 * manager's heart calculation, and open the database file directly to plant or count rows. Tests
 * that need other settings call set before start or begin.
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
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.attribute.Attribute;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import standin.discord.DiscordStandIn;

/** C13–C24: the rank, link and extra-inventory commands typed at the console or by players, on the stand-in server. */
class RankCommandsTest extends PluginTestBase {

    /**
     * The exact permission-denied line, compared against chat in the blacklist and history tests.
     */
    private static final String NO_PERMISSION = "RankedSMPX » You don't have permission to do that.";

    /** Alice (op) is #1, Bob #5, Carol has joined and is unranked. */
    private String begin(String... lines) {
        set("config.yml", "small-caps-messages", false);
        // Players must join before rsmp set can rank them. start's output is dropped here, so the
        // returned text covers only the caller's lines and setup messages cannot satisfy an
        // assertion.
        start("join Alice op", "join Bob", "join Carol", "rsmp set Alice 1", "rsmp set Bob 5", "wait 2");
        return run(lines);
    }

    private Integer rank(String name) {
        // The UUID is derived from the name alone, so this also works for players who have quit;
        // null means unranked.
        return plugin().getRankManager().getRank(CraftServer.offlineUuid(name));
    }

    private double maxHealth(String name) {
        // getValue includes any attribute modifiers, not only the base value that c13 overwrites,
        // so it reflects what the plugin applied.
        return host.player(name).getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    /** Twice the hearts the rank gives (or 10 hearts unranked). */
    private double healthOf(Integer rank) {
        // A heart is two health points, so unranked gives 20.0; computing through calculateHearts
        // keeps the tests free of the heart formula itself.
        return rank == null ? 20.0 : 2 * plugin().getHealthManager().calculateHearts(rank);
    }

    private Connection db() throws Exception {
        // Bypasses the plugin to reach its SQLite file in the data folder; each caller closes the
        // connection with try-with-resources.
        return DriverManager.getConnection("jdbc:sqlite:" + dataFile("rankedsmp.db"));
    }

    private static int count(String out, String text) {
        int n = 0;
        // Searching again from at + 1 counts overlapping matches, e.g. count("aaa", "aa") finds
        // index 0, then 1, and returns 2.
        for (int at = out.indexOf(text); at >= 0; at = out.indexOf(text, at + 1)) n++;
        return n;
    }

    private static void assertShows(String out, String... texts) {
        // Plain substring checks, so brackets and symbols in expected lines need no escaping; a
        // failure prints the whole output.
        for (String text : texts) assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
    }

    @Test
    void c13_rankFixCleansDatabaseAndRestoresHearts() throws Exception {
        // Carol quits first, so the row with her empty name belongs to an offline player.
        begin("quit Carol");
        try (Connection c = db()) {
            // Rank 99 is above 20, the highest rank the commands report, so rsmp fix is expected
            // to count it as one invalid rank and delete it.
            c.createStatement().executeUpdate("INSERT INTO ranks VALUES ('" + CraftServer.offlineUuid("Ghost") + "', 'Ghost', 99, 0)");
            // A valid rank with an empty name is expected to come back as one fixed name, with the
            // rank kept at 7.
            c.createStatement().executeUpdate("INSERT INTO ranks VALUES ('" + CraftServer.offlineUuid("Carol") + "', '', 7, 0)");
        }
        // Lowering Bob's base max health gives rsmp fix something to restore; the assertion below
        // expects his rank-5 value again.
        host.player("Bob").getAttribute(Attribute.MAX_HEALTH).setBaseValue(2.0);
        String out = run("rsmp fix", "wait 10");
        // The count of 2 matches Alice and Bob, the ranked players still online at this point.
        assertShows(out, "[console] ✦ RᴀɴᴋFɪx » All systems checked and updated:",
                "Restored hearts & perks for 2 player(s)", "Database Cleanup: 1 invalid rank(s), 1 name(s) fixed");
        assertEquals(healthOf(5), maxHealth("Bob"), 0.01);
        assertEquals(7, rank("Carol"));
        // The WHERE picks both out-of-range rows and Carol's row: a count of 1 means the rank-99
        // row is gone, and MAX of the comparison, which SQLite gives as 0 or 1, being 1 means her
        // name was filled in.
        try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT COUNT(*), MAX(player_name = 'Carol') FROM ranks WHERE rank > 20 OR uuid = '" + CraftServer.offlineUuid("Carol") + "'")) {
            assertEquals(1, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
        }
        // A player without admin rights only repairs themselves, whatever they name.
        assertShows(run("Bob: /rankfix all", "wait 2"), "[Bob] chat: ✦ RᴀɴᴋFɪx » Your hearts & perks have been reset to normal (#5 • 16.8❤)");
        // An op naming another player repairs that player, and both the op and the target get a
        // message.
        assertShows(run("Alice: /rankfix Bob", "wait 2"), "[Alice] chat: ✦ RᴀɴᴋFɪx » Restored hearts & perks for Bob (#5 • 16.8❤)",
                "[Bob] chat: ✦ RᴀɴᴋFɪx » Your hearts & perks have been refreshed by an admin");
    }

    @Test
    void c14_rankShowsRankAndPerks() {
        // Alice holds #1, so the perks shown are the values for the top rank.
        String out = begin("Bob: /rank Alice");
        assertShows(out, "[Bob] chat:   Player: Alice", "[Bob] chat:   Rank: #1 / 20", "[Bob] chat:   ❤ Hearts: 20.0",
                "[Bob] chat:   ⚗ Potion Duration: 2.00x", "[Bob] chat:   ✨ XP Multiplier: 2.00x", "[Bob] chat:   🎒 Extra Inventory: 27 slots");
        // Three refusals in one batch: a joined but unranked player, a name that never joined, and
        // the console, which cannot use /rank.
        assertShows(run("Bob: /rank Carol", "Bob: /rank Zed", "rank"), "[Bob] chat: RankedSMPX » Carol is not ranked yet!",
                "[Bob] chat: RankedSMPX » Player Zed was not found.", "[console] RankedSMPX » Only players can use this command!");
    }

    @Test
    void c15_rankInfoForSelfNamesAndMentions() {
        // With no argument a player gets their own info.
        String out = begin("Bob: /rankinfo");
        assertShows(out, "[Bob] chat: --- Rank Info ---", "[Bob] chat: Player: Bob", "[Bob] chat: Rank: #5 / 20",
                "[Bob] chat: Hearts: 16.8", "[Bob] chat: XP gain: 1.68x", "[Bob] chat: Extra inventory slots: 15");
        // The console may name a player; an unranked one gets a no-rank line instead of perks.
        assertShows(run("rankinfo Carol"), "[console] Player: Carol", "[console] This player has no rank.");
        // The console must name a target. Both a user mention and a role mention are sent, and
        // either one is expected to be refused while Discord is off.
        assertShows(run("rankinfo", "rankinfo Zed", "Bob: /rankinfo <@123>", "Bob: /rankinfo <@&456>"),
                "[console] Please specify a player or Discord role!", "[console] RankedSMPX » Player Zed was not found.",
                "[Bob] chat: RankedSMPX » Discord integration is not enabled!");
    }

    @Test
    void c16_ranksOpensTopHeadsViewOnly() {
        set("config.yml", "small-caps-messages", false);
        // Alice joins and quits before any rank is set, so /ranks reports the empty list instead
        // of opening the menu.
        assertShows(start("join Alice", "quit Alice", "join Bob", "Bob: /ranks"), "[Bob] chat: RankedSMPX » No ranked players yet!");
        // Alice is offline yet still shown. Clicking her head is expected to be cancelled, so
        // items cannot be taken out of the view.
        String out = run("rsmp set Alice 1", "rsmp set Bob 5", "Bob: /ranks", "inv Bob", "click Bob 0");
        assertShows(out, "[Bob] opens: Tᴏᴘ 20 Rᴀɴᴋᴇᴅ Pʟᴀʏᴇʀs (54 slots)", "slot 0: PLAYER_HEAD x1 \"#1 Alice\" [ | Rank: #1 / 20 |",
                "● Offline] owner=Alice", "slot 1: PLAYER_HEAD x1 \"#5 Bob\"", "Extra Inventory: 15 slots |  | ● Online] owner=Bob",
                "slot 53: GRAY_STAINED_GLASS_PANE", "[Bob] clicks: slot 0 (PLAYER_HEAD x1 \"#1 Alice\"", "owner=Alice), LEFT: cancelled");
    }

    @Test
    void c17_rankTopListsTheBestTen() {
        set("config.yml", "small-caps-messages", false);
        start();
        // Players are joined and ranked from P12 down to P1, the reverse of rank order, so a
        // sorted list shows the output is ordered by rank, not by join order.
        for (int n = 12; n >= 1; n--) run("join P" + n, "rsmp set P" + n + " " + n);
        String out = run("join Viewer", "Viewer: /ranktop");
        assertShows(out, "[Viewer] chat: --- Top Ranks ---\n[Viewer] chat: #1 P1\n[Viewer] chat: #2 P2",
                "[Viewer] chat: #10 P10\n[Viewer] chat: ------------------");
        // Twelve players hold ranks, but only the best ten may be listed.
        assertFalse(out.contains("#11 P11"), out);
    }

    @Test
    void c18_rankRandomSpinsThenAssigns() {
        StringBuilder out = new StringBuilder(begin("Alice: /rankrandom 4"));
        // The roulette assigns after a delay, so this polls in steps of wait 10, at most 100
        // times, and stops as soon as Carol has a rank; the last wait 2 lets the follow-up
        // messages print.
        for (int i = 0; i < 100 && rank("Carol") == null; i++) out.append(run("wait 10"));
        out.append(run("wait 2"));
        assertEquals(4, rank("Carol"));   // Carol is the only unranked player online
        assertShows(out.toString(), "[Alice] chat: RANK ROULETTE - Selecting random player for rank #4...",
                "[Alice] chat: Pool: 1 players (Include ranked: false, Offline: false)", "[Bob] title: Carol / Rank #4",
                "[Bob] chat: ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n  RANK ASSIGNED\n\n  Carol received Rank #4!",
                "[Carol] chat: RankedSMPX » You received a new rank!");
        assertEquals(healthOf(rank("Carol")), maxHealth("Carol"), 0.01);
    }

    @Test
    void rankRandomRefusesTakenRanksBadFlagsAndEmptyPools() {
        // Blacklisting Carol first leaves no unranked player online, so rank 6 has an empty pool
        // with and without -i.
        String out = begin("rankblacklist add Carol", "Alice: /rankrandom 1", "Alice: /rankrandom 21", "Alice: /rankrandom 6 -x",
                "Alice: /rankrandom 6", "Alice: /rankrandom 6 -i");
        assertShows(out, "[Alice] chat: Rank #1 is already held by Alice!", "[Alice] chat: Rank must be between 1 and 20",
                "[Alice] chat: Unknown flag: -x", "[Alice] chat: No eligible players found!");
        // -i lets in ranked players only for a better rank: Bob (#5) is not offered #6, blacklisted Carol never.
        assertEquals(2, count(out, "No eligible players found!"), out);
    }

    @Test
    void c19_rankTransferMovesTheRank() {
        set("config.yml", "rank-transfer.enabled", true);
        String out = begin("Bob: /ranktransfer Carol", "wait 5");
        assertEquals(5, rank("Carol"));
        assertNull(rank("Bob"));
        assertShows(out, "[Bob] chat: RankedSMPX » You gave Rank #5 to Carol.", "[Carol] chat: RankedSMPX » Bob gave you Rank #5!",
                "[Carol] title: Rank #5 / You gained a new rank!", "[broadcast] Bob transferred Rank #5 to Carol.");
        // Giving the rank away drops Bob to the unranked 20 health.
        assertEquals(healthOf(null), maxHealth("Bob"), 0.01);
        assertEquals(healthOf(rank("Carol")), maxHealth("Carol"), 0.01);
    }

    @Test
    void rankTransferOfflineReachesOnlyPlayersWhoHaveJoined() {
        set("config.yml", "rank-transfer.enabled", true);
        set("config.yml", "rank-transfer.allow-offline", true);
        // Zedd has never joined, so even with offline transfers allowed the name is not found and
        // Bob keeps #5.
        String out = begin("quit Carol", "Bob: /ranktransfer Zedd");
        assertShows(out, "[Bob] chat: RankedSMPX » Player Zedd was not found.");
        assertEquals(5, rank("Bob"));
        // Carol has quit but joined before, so the offline transfer reaches her.
        assertShows(run("Bob: /ranktransfer Carol"), "[Bob] chat: RankedSMPX » You gave Rank #5 to Carol.");
        assertEquals(5, rank("Carol"));
    }

    @Test
    void rankTransferRefusals() {
        // rank-transfer.enabled is not set in this first round, so the feature is reported
        // disabled.
        String out = begin("Bob: /ranktransfer Carol");
        assertShows(out, "[Bob] chat: RankedSMPX » This feature is disabled.");
        // Stopping the server lets begin start a new one after the two settings below are written.
        host.stop();
        set("config.yml", "rank-transfer.enabled", true);
        set("config.yml", "auto-assign-ranks", false);   // Carol rejoins an active season unranked
        // Each line meets a different refusal in turn: no argument, the sender himself, a target
        // who already has a rank, a sender without a rank, an unknown name, and a blacklisted
        // target.
        out = begin("Bob: /ranktransfer", "Bob: /ranktransfer Bob", "Bob: /ranktransfer Alice", "Carol: /ranktransfer Alice",
                "Bob: /ranktransfer Zed", "rankblacklist add Carol", "Bob: /ranktransfer Carol");
        assertShows(out, "[Bob] chat: RankedSMPX » Usage: /ranktransfer <player>", "[Bob] chat: RankedSMPX » You cannot transfer your rank to yourself.",
                "[Bob] chat: RankedSMPX » Alice already has a rank.", "[Carol] chat: RankedSMPX » You have no rank to transfer.",
                "[Bob] chat: RankedSMPX » Player Zed was not found.",
                "[Bob] chat: RankedSMPX » Cannot transfer rank to Carol! They are blacklisted from receiving ranks.");
        // After all refusals nothing has moved: Bob keeps #5 and Carol stays unranked.
        assertEquals(5, rank("Bob"));
        assertNull(rank("Carol"));
    }

    @Test
    void c20_rankBlacklistAddListRemove() {
        // Blacklisting a ranked player removes the rank and broadcasts the loss; blacklisting an
        // unranked one only announces the blacklist.
        String out = begin("Alice: /rankblacklist add Bob", "Alice: /rankblacklist add Carol", "Alice: /rankblacklist list");
        assertNull(rank("Bob"));
        assertTrue(plugin().getDatabaseManager().isBlacklisted(CraftServer.offlineUuid("Bob")));
        assertShows(out, "[broadcast] Bob lost Rank #5 (Blacklisted by Alice)", "[Bob] chat: RankedSMPX » You have been blacklisted from receiving ranks.",
                "[Alice] chat: RankedSMPX » Bob has been blacklisted and their rank (#5) has been removed.",
                "[broadcast] RankedSMPX » Carol has been blacklisted from receiving ranks.",
                "[Alice] chat: RankedSMPX » Blacklisted Players (2):\n[Alice] chat:   - Bob\n[Alice] chat:   - Carol");
        assertEquals(healthOf(null), maxHealth("Bob"), 0.01);
        // Duplicate add, a name that never joined, a non-op trying to remove, then the console
        // removing twice so the second finds nothing.
        out = run("Alice: /rankblacklist add Bob", "Alice: /rankblacklist add Zed", "Bob: /rankblacklist remove Bob",
                "rankblacklist remove Bob", "rankblacklist remove Bob", "rankblacklist list");
        assertShows(out, "[Alice] chat: RankedSMPX » Bob is already blacklisted!", "[Alice] chat: RankedSMPX » Player Zed has never played on this server!",
                "[Bob] chat: " + NO_PERMISSION, "[broadcast] RankedSMPX » Bob has been removed from the rank blacklist by Console.",
                "[console] RankedSMPX » Bob is not blacklisted!", "[console] RankedSMPX » Blacklisted Players (1):\n[console]   - Carol");
        assertFalse(plugin().getDatabaseManager().isBlacklisted(CraftServer.offlineUuid("Bob")));
        assertNull(rank("Bob"));   // removal never gives a rank back
    }

    @Test
    void c21_rankHistoryShowsAndWipes() {
        set("config.yml", "rank-transfer.enabled", true);
        // One transfer writes an entry on each side: the giver's marked "-" and the receiver's
        // marked "+".
        String out = begin("Bob: /ranktransfer Carol", "wait 5", "Alice: /rankhistory Bob", "Alice: /rankhistory Carol", "Alice: /rankhistory Zed");
        assertShows(out, "[Alice] chat: RankedSMPX » Rank History for Bob (1 entries):", "[Alice] chat:   - Rank #5 - Transferred to Carol",
                "[Alice] chat:   + Rank #5 - Received transfer from Bob", "[Alice] chat: RankedSMPX » Player Zed has never played on this server!");
        // A non-op may not view history. Wiping Bob leaves Carol's entry in place; wiping all
        // clears hers too.
        out = run("Bob: /rankhistory Carol", "Alice: /rankhistorywipe Bob", "Alice: /rankhistory Bob", "Alice: /rankhistory Carol",
                "rankhistorywipe all", "Alice: /rankhistory Carol");
        assertShows(out, "[Bob] chat: " + NO_PERMISSION, "[Alice] chat: RankedSMPX » Cleared rank history for Bob!",
                "[Alice] chat: RankedSMPX » Bob has no rank history.", "[console] RankedSMPX » Cleared rank history for all players!",
                "[Alice] chat: RankedSMPX » Carol has no rank history.");
        // Carol's header appears once in this batch: Bob's request was denied, and after the
        // wipe-all she has no history.
        assertEquals(1, count(out, "Rank History for Carol"), out);
    }

    @Test
    void c22_rankExportThenImportRestoresRanks() throws Exception {
        String out = begin("Alice: /rankexport", "wait 10");
        // Exactly one export is expected, so the test can take it without knowing the rest of its
        // generated name.
        File[] files = dataFile("").listFiles((d, n) -> n.startsWith("rank_export_") && n.endsWith(".json"));
        assertEquals(1, files.length);
        String json = Files.readString(files[0].toPath());
        // Checks the pretty-printed layout: a newline and six spaces between fields of one entry.
        assertTrue(json.contains("\"player_name\": \"Bob\",\n      \"rank\": 5"), json);
        assertShows(out, "[Alice] chat: ✓ Rank data exported successfully!", "[Alice] chat: File: " + files[0].getName(),
                "[Alice] chat: Players: 2", "[Alice] chat: Discord integration is not enabled");
        run("rsmp stop", "rsmp stop", "wait 5");
        // After the stops Bob has no rank, so the import below is what must bring it back.
        assertNull(rank("Bob"));
        // The name is given without .json; the command adds the extension, as the "File not found:
        // nothere.json" reply in the next test shows.
        out = run("rankimport " + files[0].getName().replace(".json", ""), "wait 10");
        assertShows(out, "[console] ✓ Rank data imported successfully!", "[console] Ranks imported: 2",
                "[console] Game activated after importing 2 ranks");
        assertEquals(1, rank("Alice"));
        assertEquals(5, rank("Bob"));
        // Importing ranks into a stopped game also makes it active again.
        assertTrue(plugin().getGameManager().isGameActive());
    }

    @Test
    void rankImportRefusesMissingOrBrokenFiles() throws Exception {
        begin();
        // The second entry has a uuid that is not a UUID and no player name, which the import is
        // expected to reject.
        Files.writeString(dataFile("broken.json").toPath(), "{\"ranks\":[{\"uuid\":\"" + CraftServer.offlineUuid("Carol")
                + "\",\"player_name\":\"Carol\",\"rank\":2,\"last_updated\":0},{\"uuid\":\"x\",\"rank\":3}]}");
        String out = run("rankimport", "rankimport nothere", "rankimport broken", "wait 10");
        assertShows(out, "[console] Usage: /rankimport <filename>", "[console] ✗ File not found: nothere.json",
                "[console] ✗ Failed to import rank data:");
        // A bad entry stops the whole import: the good first entry is not stored either.
        try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM ranks")) {
            // Only the two rows begin created remain, Alice's and Bob's.
            assertEquals(2, rs.getInt(1));
        }
        assertNull(rank("Carol"));
    }

    @Test
    void c23_linkDiscordGivesCodeThenUnlinkDiscordUnlinks() throws Exception {
        DiscordStandIn discord = new DiscordStandIn(System.out);
        try {
            // The Discord service must be running before its URLs are written into discord.yml.
            discord.start(0);
            set("discord.yml", "enabled", true);
            set("discord.yml", "bot.token", "test-token");
            set("discord.yml", "bot.guild-id", "1100000000000000001");
            set("discord.yml", "bot.api-url", discord.baseUrl());
            set("discord.yml", "bot.gateway-url", discord.gatewayUrl());
            begin();
            // A "discord" verb hands test lines such as "discord member AliceD" to the Discord
            // service object.
            host.verb("discord", (h, a) -> discord.handle("discord " + String.join(" ", a)));
            // The Discord manager is null until the bot is ready, so this polls up to 300 times
            // before using it.
            for (int i = 0; i < 300 && plugin().getDiscordManager() == null; i++) run("wait 5");
            String out = run("Alice: /linkdiscord");
            // The six-digit code is captured so it can be sent back in a direct message below.
            Matcher code = Pattern.compile("\\[Alice] chat: Your linking code: (\\d{6})\n").matcher(out);
            assertTrue(code.find(), out);
            // AliceD joins the guild first, then sends the code by direct message, which is
            // expected to link her account.
            out = run("discord member AliceD", "discord dm AliceD " + code.group(1));
            for (int i = 0; i < 100 && !out.contains("Successfully linked"); i++) out += run("wait 5");
            String discordId = plugin().getDiscordManager().getLinkManager().getDiscordId(CraftServer.offlineUuid("Alice"));
            // The nickname form <@!id> is accepted and printed back as <@id>.
            assertShows(run("rankinfo <@!" + discordId + ">"), "[console] Player: Alice", "[console] Discord: <@" + discordId + ">",
                    "[console] Rank: #1 / 20");   // C15: a linked user's mention
            // Linking again is refused; with a link in place, /rankexport is expected to deliver
            // the file by direct message.
            out = run("Alice: /linkdiscord", "Alice: /rankexport");
            for (int i = 0; i < 100 && !out.contains("Export file sent"); i++) out += run("wait 5");
            assertShows(out, "[Alice] chat: ✗ Your account is already linked to Discord! Use /unlinkdiscord first.",
                    "[Alice] chat: ✓ Export file sent to your Discord DMs!");
            // The second unlink finds no link and says so.
            assertShows(run("Alice: /unlinkdiscord", "Alice: /unlinkdiscord"), "[Alice] chat: ✓ Successfully unlinked your Discord account!",
                    "[Alice] chat: ✗ Your account is not linked to Discord!");
            assertFalse(plugin().getDiscordManager().getLinkManager().isLinked(CraftServer.offlineUuid("Alice")));
        } finally {
            // Runs even when an assertion fails, so no server or Discord service stays up for
            // later tests.
            host.stop();
            discord.stop();
        }
    }

    @Test
    void linkCommandsAnswerWithoutBot() {
        String out = begin("Bob: /linkdiscord", "Bob: /unlinkdiscord", "linkdiscord", "unlinkdiscord");
        // Each of Bob's two commands is refused once for Discord being off, and each console
        // command once for not being a player.
        assertEquals(2, count(out, "[Bob] chat: Discord integration is not enabled."), out);
        assertEquals(2, count(out, "[console] This command can only be used by players!"), out);
    }

    @Test
    void c24_extraInvOpensAndAdminViewSavesBackToOwner() {
        // click 45 picks up the diamonds from Bob's own inventory in the lower part of the view
        // and click 0 places them in the extra inventory. Alice then opens the offline Bob's copy
        // and takes them out before Bob reopens his.
        String out = begin("Bob: /extrainv", "give Bob diamond 3", "click Bob 45", "click Bob 0", "close Bob", "quit Bob",
                "Alice: /extrainvsee Bob", "inv Alice", "click Alice 0", "close Alice", "join Bob", "Bob: /extrainv", "inv Bob");
        // The title says 15 slots, while the opened inventory has 18, two full rows of nine.
        assertShows(out, "[Bob] opens: Extra Inventory (15 slots) (18 slots)", "[Bob] clicks: slot 0 (empty), LEFT: PLACE_ALL",
                "[Alice] opens: Bob's Extra Inventory (18 slots)", "[Alice] inventory:   slot 0: DIAMOND x3",
                "[Alice] clicks: slot 0 (DIAMOND x3), LEFT: PICKUP_ALL");
        // Only the last opening is examined, so diamonds shown earlier in the transcript do not
        // count.
        String reopened = out.substring(out.lastIndexOf("[Bob] opens:"));
        // The BARRIER sits at slot 15, the first index past Bob's 15 usable slots (0 to 14).
        assertShows(reopened, "[Bob] inventory:   slot 15: BARRIER");
        assertFalse(reopened.contains("DIAMOND"), reopened);
        // Refusals: unranked Carol, non-op Bob, Carol with no saved inventory, and the console.
        assertShows(run("Carol: /extrainv", "Bob: /extrainvsee Alice", "Alice: /extrainvsee Carol", "extrainv"),
                "[Carol] chat: NO ACCESS! Only ranks 1-10 can use extra inventory.", "[Bob] chat: " + NO_PERMISSION,
                "[Alice] chat: RankedSMPX » Carol has no extra inventory!", "[console] RankedSMPX » Only players can use this command.");
    }
}
