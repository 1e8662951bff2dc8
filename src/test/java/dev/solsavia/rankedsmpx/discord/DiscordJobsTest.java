/*
 * Runs the Discord jobs end to end through a JDA bot connected to a local DiscordStandIn. The
 * server and bot are started once in startServerAndBot and shared by every test. useServer and
 * keepServer hand the same host to each test and take it back again, so the base class never stops
 * it between tests. Discord-side actions are console lines that a registered discord verb forwards
 * to the DiscordStandIn. What it prints is piped into the server output, so a single string
 * captures both sides. Bot traffic is asynchronous, so most steps go through until, which keeps
 * the server running until the expected texts appear.
 */
package dev.solsavia.rankedsmpx.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import dev.solsavia.rankedsmpx.PluginTestBase;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.ConsoleHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import standin.discord.DiscordStandIn;

/**
 * The Discord jobs (D1–D6) through the real JDA against the Discord stand-in. One server and one bot serve the
 * whole class (a bot start costs seconds); each test brings its own players and Discord members, so the tests
 * do not depend on their order. Carol is the guild's admin.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DiscordJobsTest extends PluginTestBase {

    private DiscordStandIn discord;
    /** The server's folder for the whole class (the base class's folder is made anew for each test). */
    @TempDir
    static File folder;

    /**
     * The one host for the whole class, kept here because the base class's host field is cleared
     * after each test.
     */
    private ConsoleHost server;
    /**
     * Output from startup, kept so d1 can find the login and command registration lines printed
     * then.
     */
    private String startup;

    @BeforeAll
    void startServerAndBot() throws Exception {
        // what the stand-in prints goes into the server's output, line by line
        discord = new DiscordStandIn(new PrintStream(new OutputStream() {
            // Bytes are gathered up to each newline and decoded together, so multi-byte UTF-8
            // characters such as emoji are never split.
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                // Before server is assigned after start, lines go to standard output and are
                // absent from any captured output.
                if (server != null) server.server().print(text);
                else System.out.println(text);
            }
        }, true, StandardCharsets.UTF_8));
        discord.start(0);
        // The class folder is set before the set calls, so the config files land where the shared
        // server will read them.
        dir = folder;
        set("config.yml", "small-caps-messages", false);
        set("config.yml", "auto-assign-ranks", false);   // later joiners stay unranked for the roulette
        set("discord.yml", "enabled", true);
        set("discord.yml", "bot.token", "stand-in-token");
        set("discord.yml", "bot.guild-id", "1100000000000000001");
        set("discord.yml", "bot.api-url", discord.baseUrl());
        set("discord.yml", "bot.gateway-url", discord.gatewayUrl());
        set("discord.yml", "bot.activity.type", "WATCHING");
        set("discord.yml", "bot.activity.message", "the ranks");
        set("discord.yml", "updates.enabled", true);
        set("discord.yml", "role-sync.enabled", true);
        startup = start();
        server = host;
        // Rebuilds the console line as "discord ..." and hands it to the DiscordStandIn, so tests
        // can script Discord members, DMs, slash and text commands.
        host.verb("discord", (h, a) -> discord.handle("discord " + String.join(" ", a)));
        // Adds Carol as an admin member and waits for role sync to finish, so no test starts
        // before the bot is ready.
        startup += until("discord member Carol admin", "(11 in the guild)", "Discord role sync initialized successfully!");
    }

    @BeforeEach
    void useServer() {
        host = server;
        // Each test gets the shared host and folder back, overriding the fresh per-test folder
        // from the base class.
        dir = folder;
    }

    @AfterEach
    void keepServer() {
        host = null; // the base class stops only a host it still holds
    }

    @AfterAll
    void stopServerAndBot() throws InterruptedException {
        if (server != null) {
            host = server;
            // The bot is taken before the server stops, so its shutdown can still be awaited
            // afterwards for up to 10 seconds.
            JDA bot = plugin().getDiscordManager() != null ? plugin().getDiscordManager().getBot() : null;
            server.stop();
            if (bot != null) bot.awaitShutdown(10, TimeUnit.SECONDS);
            host = null;
        }
        // Stopped last, so the bot's disconnect can complete while the DiscordStandIn still
        // answers.
        discord.stop();
    }

    @Test
    void d1_botStartsFromDiscordYmlWithCommandsAndActivity_andStops() {
        // The type and message in this line come from the bot.activity settings written in
        // startServerAndBot.
        assertTrue(startup.contains("[discord] bot logged in: RankedSMPX Bot, online, watching the ranks"), startup);
        for (String command : List.of("help", "link", "unlink", "forcelink", "forceunlink", "setchannel", "rank", "rankset",
                "rankrandom", "rankexport", "rankimport")) {
            assertTrue(startup.contains("[discord] command registered: /" + command + " ("), command);
        }
        // Disabling also writes enabled=false to discord.yml. Re-enabling waits for the last
        // command, /rankimport, so later tests find the bot fully registered.
        until("rsmp discord disable", "Discord integration shutdown complete", "[discord] bot disconnected");
        assertFalse(plugin().getDiscordManager().isEnabled());
        assertFalse(YamlConfiguration.loadConfiguration(dataFile("discord.yml")).getBoolean("enabled"));
        until("rsmp discord enable", "[discord] bot logged in", "Discord integration enabled!", "command registered: /rankimport");
        assertTrue(plugin().getDiscordManager().isEnabled());
    }

    @Test
    void d2_linkByDmAndSlash_unlink_forceLinkAndForceUnlink() {
        run("discord member Bob", "join Alice", "join Dave");
        // code pulls the digits out of the linking code message that the player is shown.
        String code = code(until("Alice: /linkdiscord", "linking code:"));
        // A DM with the code links Bob's Discord account to Alice, and both sides confirm it.
        until("discord dm Bob " + code, "[discord] DM to Bob embed: ✅ Account Linked Successfully! | Your Discord account has been linked to **Alice**",
                "[Alice] chat: ✓ Successfully linked");
        assertTrue(linked("Alice"));
        until("discord slash Bob unlink", "Your Discord account has been unlinked from **Alice**");
        assertFalse(linked("Alice"));
        code = code(until("Dave: /linkdiscord", "linking code:"));
        // The same code can also be sent as the code option of /link.
        until("discord slash Bob link code=" + code, "reply to /link by Bob (ephemeral) embed: ✅ Account Linked Successfully! | Your Discord account has been linked to **Dave**");
        // a force link moves Bob from Dave to Alice
        until("discord slash Carol forcelink discord_user=Bob minecraft_username=Alice", "embed: ✅ Accounts Force Linked",
                "[Alice] chat: ✓ Your account has been linked to Discord by an admin.");
        assertTrue(linked("Alice"));
        assertFalse(linked("Dave"));
        until("discord slash Carol forceunlink discord_user=Bob", "embed: ✅ Account Unlinked | Successfully unlinked: / **Discord:** @Bob / **Minecraft:** Alice");
        assertFalse(linked("Alice"));
    }

    @Test
    void d2_adminCommandsAreRefusedToMembers() {
        run("discord member Pia", "join Quinn");
        // Pia has no admin rights, so every admin command, slash or text, must refuse and leave
        // Quinn unlinked and unranked.
        until("discord slash Pia forcelink discord_user=Pia minecraft_username=Quinn", "reply to /forcelink by Pia (ephemeral) embed: ❌ No Permission");
        until("discord slash Pia forceunlink discord_user=Pia", "reply to /forceunlink by Pia (ephemeral) embed: ❌ No Permission");
        until("discord say Pia #general ?rankset Quinn 2", "(reply to Pia): ❌ You don't have permission to use this command!");
        until("discord slash Pia rankexport", "reply to /rankexport by Pia (ephemeral): ❌ You need Administrator permission");
        assertFalse(linked("Quinn"));
        assertEquals(null, rank("Quinn"));
    }

    @Test
    void d3_rankRanksetAndRankrandomBySlashAndText() {
        run("discord member Finn", "join Erin", "rsmp set Erin 3");
        until("discord slash Carol forcelink discord_user=Finn minecraft_username=Erin", "✅ Accounts Force Linked");
        // /rank without a name uses the caller's linked account, hence the @Finn tag; ?rank Erin
        // looks the player up by name instead.
        until("discord slash Finn rank", "reply to /rank by Finn embed: 🏆 Rank Information | **Player:** Erin (@Finn) | 📊 Rank: #3 / 20");
        until("discord say Finn #general ?rank Erin", "(reply to Finn) embed: 🏆 Rank Information | **Player:** Erin | 📊 Rank: #3 / 20");
        until("discord slash Carol rankset rank=6 username=Erin", "reply to /rankset by Carol: ✅ Set **Erin** to rank **#6**");
        assertEquals(6, rank("Erin"));
        until("discord say Carol #general ?rankset Erin 7", "(reply to Carol): ✅ Set **Erin** to rank **#7**");
        assertEquals(7, rank("Erin"));
        run("join Gus"); // by default the roulette draws from online unranked players only
        // The winner is read from the announcement, because unranked players left online by other
        // tests on the shared server can also be drawn.
        assertEquals(8, rank(winner(until("discord slash Carol rankrandom rank=8", "won Rank #8!"), 8)));
        run("join Gil");
        assertEquals(9, rank(winner(until("discord say Carol #general ?rankrandom 9", "won Rank #9!"), 9)));
    }

    @Test
    void d3_textCommandsAnswerOnlyForThemselves() {
        run("join Hank", "join Lou");
        // "?rank" from Carol (not linked) answers last; a wrong ?rank reply would be posted before it
        String out = until("discord say Carol #general ?rankset Hank 11\ndiscord say Carol #general ?rankrandom 12\n"
                + "discord say Carol #general ?rank", "✅ Set **Hank** to rank **#11**", "won Rank #12!", "You are not linked!");
        assertFalse(out.contains("Rank Information"), out);
        assertFalse(out.contains("not found or not online") || out.contains("is not ranked yet"), out);
        // Splitting with limit -1 keeps a trailing empty part, so the part count minus one equals
        // the number of occurrences: "xAyAzA" split on A gives 4 parts, so 3 replies. That is one
        // reply for each of the three commands.
        assertEquals(3, out.split(Pattern.quote("(reply to Carol)"), -1).length - 1, out);
    }

    @Test
    void d4_setChannelLeaderboardPostsThenEditsTheLeaderboard() {
        run("join Ida", "rsmp set Ida 14");
        String out = until("discord slash Carol #leaderboard setchannel type=leaderboard", "✅ Leaderboard channel set to #leaderboard!",
                "[discord] #leaderboard message");
        // Group 1 captures the id of the posted leaderboard message, which is used below to match
        // its edit.
        Matcher posted = Pattern.compile("#leaderboard message (\\d+) embed: 🏆 RankedSMPX Leaderboard.*").matcher(out);
        assertTrue(posted.find(), out);
        assertTrue(posted.group().contains("**Ida** *(Not Linked)* /    └ Rank: **#14**/20"), posted.group());
        // A later rank change must edit the same message, whose id is also stored as
        // leaderboard.message-id.
        String edited = until("discord slash Carol rankset rank=15 username=Ida", "#leaderboard message " + posted.group(1) + " edited embed:");
        assertTrue(edited.contains("**Ida** *(Not Linked)* /    └ Rank: **#15**/20"), edited);
        assertEquals(posted.group(1), plugin().getDiscordConfig().getString("leaderboard.message-id"));
    }

    @Test
    void d5_rankExportUploadsTheFile_rankImportReadsTheAttachment() throws Exception {
        run("join Jo", "rsmp set Jo 16");
        // Captures the exported file name and the byte count the upload reported.
        Matcher file = Pattern.compile("reply to /rankexport by Carol file: (rank_export_\\S+\\.json) \\((\\d+) bytes\\)")
                .matcher(until("discord slash Carol rankexport", "📤 Rank Export Complete", "reply to /rankexport by Carol file:"));
        assertTrue(file.find());
        File exported = dataFile(file.group(1));
        // The file left in the data folder must have exactly the size that was uploaded.
        assertEquals(exported.length(), Long.parseLong(file.group(2)));
        String jo = host.player("Jo").getUniqueId().toString();
        assertTrue(JsonParser.parseString(Files.readString(exported.toPath())).getAsJsonObject().getAsJsonArray("ranks").asList().stream()
                .map(JsonElement::getAsJsonObject)
                .anyMatch(r -> r.get("uuid").getAsString().equals(jo) && r.get("rank").getAsInt() == 16));

        // A fixed UUID for a player who never joins shows that import needs no online player.
        UUID kai = UUID.fromString("00000000-0000-0000-0000-00000000d5d5");
        File upload = new File(dir, "ranks.json");
        Files.writeString(upload.toPath(), "{\"ranks\":[{\"uuid\":\"" + kai + "\",\"player_name\":\"Kai\",\"rank\":17,\"last_updated\":1}]}");
        // The file option takes a local path, which is sent as the attachment.
        until("discord slash Carol rankimport file=" + upload, "📥 Rank Import Complete", "Ranks Imported: 1");
        assertEquals(17, plugin().getRankManager().getRank(kai));
    }

    @Test
    void d6_stealSendsRankDmAndSyncsRole_startPostsToUpdates() {
        run("discord member Ivy", "join Jay", "join Kim", "rsmp set Kim 13");
        until("discord slash Carol forcelink discord_user=Ivy minecraft_username=Jay", "✅ Accounts Force Linked");
        // Jay, linked to Ivy, kills Kim (#13) and takes her rank, which triggers both the DM and
        // the role sync.
        String out = until("kill Kim Jay", "[discord] DM to Ivy embed: ⭐ You received Rank #13!", "[discord] role Rank #13 added to Ivy");
        assertTrue(out.contains("**Reason:** Killed Kim and stole their rank"), out);
        assertEquals(13, rank("Jay"));
        until("discord slash Carol #updates setchannel type=updates", "✅ Updates channel set to #updates!");
        run("rsmp stop", "rsmp stop"); // asked, then confirmed: the season's ranks are cleared
        // With the updates channel set, the season start posts its embed there.
        until("rsmp start", "[discord] #updates message", "embed: 🎮 RankedSMPX Started!");
    }

    @Test
    void d6_roleSyncKeepsTheRoleOfARankSetAgain() {
        run("discord member Mia", "join Max");
        until("discord slash Carol forcelink discord_user=Mia minecraft_username=Max", "✅ Accounts Force Linked");
        until("rsmp set Max 10", "[discord] role Rank #10 added to Mia");
        // Setting the same rank again, with waits around it, must leave exactly one Rank #10 role
        // on Mia.
        run("wait 40", "rsmp set Max 10", "wait 40");
        assertEquals(List.of("Rank #10"), roles("Mia"));
    }

    @Test
    void d6_quickRankChangesEndWithTheNewestRankRole() {
        run("discord member Nia", "join Ned");
        until("discord slash Carol forcelink discord_user=Nia minecraft_username=Ned", "✅ Accounts Force Linked");
        until("rsmp set Ned 4", "[discord] role Rank #4 added to Nia");
        // Two changes sent without waiting between them must end with only the newest rank's role,
        // not the one for #5.
        run("rsmp set Ned 5", "rsmp set Ned 4", "wait 40");
        assertEquals(List.of("Rank #4"), roles("Nia"));
    }

    @Test
    void d6_aRankWithoutItsRoleGetsTheRoleCreatedAndAdded() throws Exception {
        run("discord member Ola", "join Oz");
        until("discord slash Carol forcelink discord_user=Ola minecraft_username=Oz", "✅ Accounts Force Linked");
        File config = dataFile("config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        try {
            yaml.set("season.total-ranks", 21); // a rank that role sync made no role for at start
            yaml.save(config);
            // The reload picks up 21 ranks, so rank 21 has no role yet; the set must first create
            // it and then add it.
            until("rsmp reload\nrsmp set Oz 21", "[discord] role Rank #21 created", "[discord] role Rank #21 added to Ola");
        } finally {
            // Restores 20 ranks and reloads, since other tests expect ranks out of 20, such as the
            // /20 in the leaderboard text.
            yaml.set("season.total-ranks", 20);
            yaml.save(config);
            run("rsmp reload");
        }
    }

    /** Runs the lines (one a line), then lets the server run until every expected text has been printed (at most 30 s). */
    private String until(String lines, String... expected) {
        // The lines are split on newlines, so one string can carry several commands, as in d3 and
        // d6.
        StringBuilder out = new StringBuilder(run(lines.split("\n")));
        long end = System.currentTimeMillis() + 30_000;
        // Each pass runs wait 5 to let the server tick and asynchronous replies arrive, and stops
        // once all texts are present or 30 s have passed.
        while (!List.of(expected).stream().allMatch(e -> out.toString().contains(e)) && System.currentTimeMillis() < end) {
            out.append(run("wait 5"));
        }
        // After a timeout each text is asserted on its own, so the failure names the text that is
        // missing.
        for (String e : expected) assertTrue(out.toString().contains(e), () -> "expected \"" + e + "\" in:\n" + out);
        return out.toString();
    }

    private static String code(String out) {
        Matcher m = Pattern.compile("linking code: (\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    private static String winner(String out, int rank) {
        Matcher m = Pattern.compile("\\*\\*(\\w+)\\*\\* won Rank #" + rank + "!").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    private boolean linked(String player) {
        // Uses the live player's UUID, so the player must be online on the shared server.
        return plugin().getDiscordManager().isLinked(host.player(player).getUniqueId());
    }

    private Integer rank(String player) {
        return plugin().getRankManager().getRank(host.player(player).getUniqueId());
    }

    /** The Discord member's roles as the Discord stand-in holds them. */
    private List<String> roles(String member) {
        Guild guild = plugin().getDiscordManager().getBot().getGuildById("1100000000000000001");
        // ignoreCase is false, so the name must match exactly, and get(0) throws if no member has
        // it. The member is fetched fresh with the cache off, so the roles are those the
        // DiscordStandIn holds and not JDA's cached copy.
        return guild.retrieveMemberById(guild.getMembersByName(member, false).get(0).getId()).useCache(false).complete()
                .getRoles().stream().map(Role::getName).toList();
    }
}
