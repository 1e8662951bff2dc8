/*
 * Boots RankedSMPX through PluginTestBase and checks what happens at startup and shutdown.
 * Settings are set before start, because start writes them into the data files before the server
 * boots. A restart is host.stop followed by start on the same temporary folder, which is how the
 * tests check saved inventories, effects, ranks and merged configuration. Some tests read the
 * sources under src/main to compare shipped files and message keys with what the plug-in writes
 * and looks up.
 */
package dev.solsavia.rankedsmpx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** S1, S2 and the issue-3 paths: the start, the shipped files, messages, the discord.yml merge, typed write-back. */
class StartupTest extends PluginTestBase {

    /**
     * Each of these labels must be present in the command map after enable.
     */
    private static final String[] LABELS = {"rsmp", "rankedsmp", "rank", "rankinfo", "ranks", "ranktop", "rankrandom",
            "rankblacklist", "rankfix", "rankhistory", "rankhistorywipe", "rankexport", "rankimport", "ranktransfer",
            "linkdiscord", "unlinkdiscord", "extrainv", "extrainvsee"};

    @Test
    void s1_enableBuildsAllAndDisableSavesInventoriesAndEffects() throws Exception {
        set("config.yml", "small-caps-messages", false);
        // "wait 2" lets the effect and rank take hold. Alice then opens her extra inventory and is
        // given a diamond.
        String out = start("join Alice op", "rsmp set Alice 1", "effect Alice speed 120 1", "wait 2",
                "Alice: /extrainv", "give Alice diamond", "inv Alice");
        assertTrue(out.contains("Database initialized successfully! (Type: SQLite)"), out);
        assertTrue(out.contains("Registered PlaceholderAPI placeholders."), out);
        assertTrue(out.contains("RankedSMPX enabled."), out);
        // Any SEVERE log line or any exception during startup fails the test.
        assertFalse(out.contains("SEVERE") || out.contains("Exception"), out);
        for (String label : LABELS) assertNotNull(host.server().getCommandMap().get(label), label);

        // Move the diamond from the own inventory into the open extra inventory, then stop without closing it.
        int size = host.player("Alice").getOpenInventory().getTopInventory().getSize();
        // In an open view, raw slots start with the top inventory (0 to size-1), then the player's
        // 27 main slots, then the hotbar. So size+27 is the first hotbar slot: the first click
        // picks the diamond up, and the second drops it into the extra inventory's slot 0.
        run("click Alice " + (size + 27), "click Alice 0");
        // The server stops with the extra inventory still open, so disable must save what is
        // inside it.
        host.stop();
        start("join Alice", "Alice: /extrainv");
        assertEquals(Material.DIAMOND, host.player("Alice").getOpenInventory().getTopInventory().getItem(0).getType());
        // The 120-second effect has to survive the restart.
        assertTrue(host.player("Alice").hasPotionEffect(PotionEffectType.SPEED));
        assertEquals(1, plugin().getRankManager().getRank(host.player("Alice").getUniqueId()));
    }

    @Test
    void s2_shippedFilesAreWrittenAndHoldEveryMessageKeyTheCodeReads() throws Exception {
        // The folder starts empty, so every shipped file is written fresh.
        start();
        for (String name : new String[] {"config.yml", "messages.yml", "custom.yml", "discord.yml"}) {
            // The comparison is of exact text, so comments, key order and layout must all match
            // the shipped files.
            assertEquals(Files.readString(Path.of("src/main/resources", name)), Files.readString(dataFile(name).toPath()), name);
        }
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File("src/main/resources/messages.yml"));
        // The pattern captures a dotted lowercase key literal inside a getMessage or sendMessage
        // call. For example, sendMessage(p, "commands.set.success") captures commands.set.success.
        // Keys without a dot, or built from variables, are not checked.
        Pattern call = Pattern.compile("(?:getMessage|sendMessage)\\([^\";]*?\"([a-z][a-z0-9-]*(?:\\.[a-z0-9-]+)+)\"");
        List<String> missing = new ArrayList<>();
        try (var files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher m = call.matcher(Files.readString(file));
                while (m.find()) if (!messages.isString(m.group(1))) missing.add(file.getFileName() + ": " + m.group(1));
            }
        }
        // Each entry names the source file and the key that is missing from messages.yml.
        assertEquals(List.of(), missing);
    }

    @Test
    void issue3_messagesComeFromTheUserFileWithPlaceholdersAndShippedFallbacks() throws Exception {
        File file = dataFile("messages.yml");
        file.getParentFile().mkdirs();
        // The user file sets only the prefix and one message. Every other key must fall back to
        // the shipped text.
        Files.writeString(file.toPath(), "prefix: \"&8[&6Test&8] \"\ncommands:\n  set:\n    success: \"&a{player} is now #{rank}\"\n");
        // The console sets the rank, so the success text goes to the console.
        String out = start("join Bob", "rsmp set Bob 3");
        // small-caps-messages is on by default: the template's letters only, never the values.
        assertTrue(out.contains("[console] [Tᴇꜱᴛ] Bob ɪꜱ ɴᴏᴡ #3\n"), out);
        assertTrue(out.contains("[broadcast] Bob ɪꜱ ɴᴏᴡ Rᴀɴᴋ #3 (Set by admin)"), out);   // rank.change.broadcast-gained, shipped default
        // No lookup may miss, even for keys the user file does not contain.
        assertFalse(out.contains("Missing message"), out);
    }

    @Test
    void issue3_discordYmlGetsNewDefaultKeysOnStartKeepingUserValues() throws Exception {
        String shipped = Files.readString(Path.of("src/main/resources/discord.yml"));
        // The user copy changes the activity message and adds an inline comment. It also drops the
        // two URL keys with their comment, the whole linking section and max-players. Those
        // removals are the 6 keys the start must add back.
        String user = shipped.replace("message: \"RankedSMP\"", "message: \"My Server\"  # mine")
                .replaceAll("(?m)^  # Discord's API and gateway URLs.*\\n.*\\n  api-url: \"\"\\n  gateway-url: \"\"\\n", "")
                .replaceAll("(?ms)^linking:.*?\\n\\n", "")
                .replace("  max-players: 20\n", "");
        File file = dataFile("discord.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), user);
        String out = start();
        assertTrue(out.contains("Added 6 new discord config key(s)"), out);
        // The backup holds the user's text exactly as it was before the merge.
        assertEquals(user, Files.readString(dataFile("discord.yml.backup").toPath()));
        String merged = Files.readString(file.toPath());
        // After the merge, the file equals the shipped file except for the user's value and
        // comment, which are kept.
        assertEquals(shipped.replace("message: \"RankedSMP\"", "message: \"My Server\"  # mine"), merged);
        assertEquals("My Server", plugin().getDiscordConfig().getString("bot.activity.message"));
        // code-expiration comes back with its shipped default from the restored linking section.
        assertEquals(10, plugin().getDiscordConfig().getInt("linking.code-expiration"));

        // Up to date now: a restart leaves the file as it is and writes no second backup.
        host.stop();
        // Once the file is complete, a second start reports no added keys.
        assertFalse(start().contains("new discord config key"));
        assertEquals(merged, Files.readString(file.toPath(), StandardCharsets.UTF_8));
        // Only one backup file exists, so nothing with a numbered or second name was created.
        assertEquals(List.of("discord.yml.backup"), List.of(file.getParentFile().list((d, n) -> n.startsWith("discord.yml.backup"))));
    }

    @Test
    void issue3_hammerSettingsDialogWritesTypedValuesAndReloads() {
        set("config.yml", "small-caps-messages", false);
        // "dialog Alice 1" submits the open dialog's first action with these fields. The
        // underscored field names map onto dashed config keys.
        String out = start("join Alice op", "Alice: /rsmp hammer settings",
                "dialog Alice 1 enabled=false dash_distance=7.5 combo_required=4", "Alice: /rsmp hammer");
        assertTrue(out.contains("Hierarchy Hammer settings saved to config.yml."), out);
        // This line proves the reload: the next /rsmp hammer already sees enabled=false.
        assertTrue(out.contains("Hierarchy Hammer is disabled in config!"), out);   // reloaded
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // Each value must be saved with its own type, not as text. The isBoolean, isDouble and
        // isInt checks would fail on strings.
        assertTrue(saved.isBoolean("hierarchy-hammer.enabled"));
        assertFalse(saved.getBoolean("hierarchy-hammer.enabled"));
        assertTrue(saved.isDouble("hierarchy-hammer.dash-distance"));
        assertEquals(7.5, saved.getDouble("hierarchy-hammer.dash-distance"));
        assertTrue(saved.isInt("hierarchy-hammer.combo-required"));
        assertEquals(4, saved.getInt("hierarchy-hammer.combo-required"));
    }
}
