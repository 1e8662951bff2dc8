/*
 * Drives the admin tools through console scripts and checks what they change. Each test starts a
 * fresh server with begin, presses GUI slots or dialog buttons with the click and dialog verbs,
 * and passes dialog inputs as key=value. Results are read back three ways: from the printed
 * output, from ranks looked up by offline UUID, and from config.yml as saved on disk. The chest
 * GUI tests first switch the dialog manager's availability flag off, so that /rsmp manage falls
 * back to the GUI.
 */
package dev.solsavia.rankedsmpx.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solsavia.rankedsmpx.PluginTestBase;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;

/** P14 the manage chest GUI, P15 the admin dialogs, pressed through the console's dialog verb. */
class AdminDialogsTest extends PluginTestBase {

    /**
     * The flag is written before start, so the server boots with plain chat text and the literal
     * message checks below can match it.
     */
    private String begin(String... lines) {
        set("config.yml", "small-caps-messages", false);
        return start(lines);
    }

    private Integer rank(String name) {
        // The UUID is derived from the name alone, so this works for offline players too; null
        // means the player holds no rank.
        return plugin().getRankManager().getRank(CraftServer.offlineUuid(name));
    }

    private YamlConfiguration savedConfig() {
        // Rereads the file from the data folder, so a check passes only if the dialog saved the
        // value to disk and not just to the in-memory config.
        return YamlConfiguration.loadConfiguration(dataFile("config.yml"));
    }

    private static void assertShows(String out, String... texts) {
        // The failure message carries the whole output, so a missing line can be seen in context.
        for (String text : texts) assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
    }

    /** A server build without the Dialog API: /rsmp manage opens the chest GUI. */
    private void withoutDialogApi() throws Exception {
        // Reflection on the private field of the live manager: this needs a running plugin, so
        // call it after begin and before /rsmp manage.
        var available = DialogManager.class.getDeclaredField("available");
        available.setAccessible(true);
        available.set(plugin().getDialogManager(), false);
    }

    @Test
    void p14_manageGuiHeadClicksPromoteDemoteSetFirstAndRemove() throws Exception {
        begin("join Alice op", "join Bob", "join Carol", "rsmp set Alice 1", "rsmp set Carol 2", "rsmp set Bob 3");
        withoutDialogApi();
        run("Alice: /rsmp manage");   // heads by rank: 0 Alice, 1 Carol, 2 Bob
        // Slot 2 holds Bob (#3), and a plain click moves him up one place, so he trades with Carol
        // (#2); wait 3 lets the GUI reopen with the new order.
        String out = run("click Alice 2", "wait 3");
        assertShows(out, "[Alice] chat: RankedSMPX » Swapped ranks: Bob (#3 → #2) ↔ Carol (#2 → #3)", "[Alice] opens: Rᴀɴᴋ Mᴀɴᴀɢᴇᴍᴇɴᴛ (54 slots)");
        assertEquals(2, rank("Bob"));
        assertEquals(3, rank("Carol"));
        // Heads are reordered by rank after each change, so slot 2 now holds Carol (#3), and a
        // right click moves her down one place to #4.
        assertShows(run("click Alice 2 right", "wait 3"), "Demoted Carol from #3 to #4");
        assertEquals(4, rank("Carol"));
        // Slot 1 is now Bob (#2): shift-left sets him first, which trades places with the #1
        // holder instead of shifting the others down.
        assertShows(run("click Alice 1 shift_left", "wait 3"), "Swapped ranks: Bob (#2 → #1) ↔ Alice (#1 → #2)");
        assertEquals(1, rank("Bob"));
        assertEquals(2, rank("Alice"));
        // The max-health attribute follows the rank live: Bob at #1 shows 40, and Carol shows 20
        // once her rank is removed below.
        assertEquals(40.0, host.player("Bob").getAttribute(Attribute.MAX_HEALTH).getValue());
        // Heads are now Bob, Alice, Carol(#4); shift-right on slot 2 removes Carol's rank
        // altogether.
        assertShows(run("click Alice 2 shift_right", "wait 3"), "Removed rank from Carol (was #4)");
        assertNull(rank("Carol"));
        assertEquals(20.0, host.player("Carol").getAttribute(Attribute.MAX_HEALTH).getValue());
    }

    @Test
    void p14_guiItemsStayPutAndEdgeClicksOnlyAnswer() throws Exception {
        begin("join Alice op", "join Bob", "rsmp set Bob 1", "rsmp set Alice 20");
        withoutDialogApi();
        // Heads are Bob (#1) in slot 0 and Alice (#20) in slot 1, so every rank click hits an edge
        // and only answers in chat. Slot 53 is a plain BOOK click, and slot 45 closes the GUI.
        String out = run("Alice: /rsmp manage", "click Alice 1 right", "click Alice 0", "click Alice 0 shift_left", "click Alice 53", "click Alice 45");
        assertShows(out, "[Alice] chat: RankedSMPX » Alice is already at the lowest rank!", "[Alice] chat: RankedSMPX » Bob is already Rank #1!",
                "[Alice] clicks: slot 53 (BOOK", "[Alice] chat: RankedSMPX » GUI closed.");
        assertEquals(20, rank("Alice"));
        assertEquals(1, rank("Bob"));
        // An empty cursor shows that no clicked item was lifted out of the GUI.
        assertTrue(host.player("Alice").getItemOnCursor().getType().isAir());
    }

    @Test
    void p15_mainMenuLeadsToEachCategoryAndBack() {
        begin("join Alice op", "rsmp set Alice 2");
        String[] titles = {"Game Operations", "Rank Management", "Hierarchy Hammer Settings", "Special Items & Features",
                "Styles & Display Settings", "System & Diagnostics"};
        for (int i = 0; i < titles.length; i++) {
            // Button i+1 opens titles[i]. The menu is reopened on each pass because pressing a
            // button replaces the dialog on show.
            assertShows(run("Alice: /rsmp menu", "dialog Alice " + (i + 1)), "[Alice] dialog: " + titles[i] + "\n");
        }
        // A bare dialog line prints the dialog on show, so the status line (one ranked player out
        // of 20) proves Back returned to the main menu.
        assertShows(run("dialog Alice", "dialog Alice « Back to Menu", "dialog Alice"), "[Alice] dialog:   Status: ACTIVE | Ranked Players: 1/20 | Version: ",
                "[Alice] dialog:   [7] Close - Close dashboard");
    }

    @Test
    void p15_gameOperationsSavesTheToggleThenStartsTheSeason() {
        begin("join Alice op", "join Bob", "Alice: /rsmp menu", "dialog Alice 1");
        // The toggle is saved in the same press that starts the season; wait 150 gives the delayed
        // start time to hand ranks to the two online players.
        String out = run("dialog Alice Start Season auto_assign=false", "wait 150");
        assertShows(out, "[Alice] chat: RankedSMPX » Season started! 2 players received a rank.");
        assertFalse(savedConfig().getBoolean("auto-assign-ranks"));
        assertTrue(rank("Alice") != null && rank("Bob") != null);
        // Dave joins after the start with auto-assign saved as false, so he stays unranked.
        run("join Dave");
        assertNull(rank("Dave"));
        // The title holds whatever rank Alice drew, so the expected text is built only after the
        // season has assigned it.
        String revealed = "[Alice] title: RANK #" + rank("Alice") + " / Your rank has been revealed!";
        out = run("Alice: /rsmp menu", "dialog Alice 1", "dialog Alice Test Reveal Animation");
        // Polls in steps of wait 10, at most 50 times, and stops as soon as the reveal title has
        // been printed.
        for (int i = 0; i < 50 && !out.contains(revealed); i++) out += run("wait 10");
        assertShows(out, revealed);
    }

    @Test
    void p15_rankManagementAssignsRemovesBlacklistsAndInspects() {
        begin("join Alice op", "join Bob", "join Carol");
        String menu = "Alice: /rsmp menu";
        run(menu, "dialog Alice 2", "dialog Alice Assign Rank target_player=Bob target_rank=5");
        assertEquals(5, rank("Bob"));
        assertShows(run(menu, "dialog Alice 2", "dialog Alice Inspect Extra Inv target_player=Bob"), "[Alice] opens: ");
        // Inspect both opens an inventory and records Alice as the admin viewing it.
        assertTrue(plugin().getInventoryManager().getAdminViewingInventory(host.player("Alice").getUniqueId()) != null);
        run("close Alice", menu, "dialog Alice 2", "dialog Alice Remove Rank target_player=Bob");
        assertNull(rank("Bob"));
        run(menu, "dialog Alice 2", "dialog Alice Toggle Blacklist target_player=Carol");
        assertTrue(plugin().getDatabaseManager().isBlacklisted(CraftServer.offlineUuid("Carol")));
        // A second press of the same toggle clears the blacklist again.
        run(menu, "dialog Alice 2", "dialog Alice Toggle Blacklist target_player=Carol");
        assertFalse(plugin().getDatabaseManager().isBlacklisted(CraftServer.offlineUuid("Carol")));
        run(menu, "dialog Alice 2", "dialog Alice Assign Rank");   // the admin's own name and rank 1 are the initial inputs
        assertEquals(1, rank("Alice"));
    }

    @Test
    void p15_specialFeaturesSavesTogglesAndGivesItems() {
        begin("join Alice op", "Alice: /rsmp menu", "dialog Alice 4",
                "dialog Alice Save Settings locator_enabled=true egg_storage=true egg_drop=true spear_enabled=false");
        YamlConfiguration saved = savedConfig();
        assertTrue(saved.getBoolean("dragon-egg-locator.enabled"));
        assertTrue(saved.getBoolean("dragon-egg-locator.prevent-storage"));
        assertTrue(saved.getBoolean("dragon-egg-locator.prevent-drop"));
        assertFalse(saved.getBoolean("spear.enabled"));
        String out = run("Alice: /rsmp menu", "dialog Alice 4", "dialog Alice Give Dragon Egg",
                "Alice: /rsmp menu", "dialog Alice 4", "dialog Alice Give Diamond Spear");
        assertShows(out, "[Alice] chat: Dragon Egg added to your inventory!", "[Alice] chat: Spears are disabled in config!");
        assertEquals(Material.DRAGON_EGG, host.player("Alice").getInventory().getItem(0).getType());
        assertNull(host.player("Alice").getInventory().getItem(1));
    }

    @Test
    void p15_stylesSavesTogglesAndAppliesPresets() {
        begin("join Alice op", "rsmp set Alice 2", "Alice: /rsmp menu", "dialog Alice 5");
        // The first press saves small_caps=true and applies the presets; the success message is
        // then printed in small caps.
        String out = run("dialog Alice Apply Modern Gradients small_caps=true", "dialog Alice Apply Modern Gradients");
        assertShows(out, "[Alice] dialog: Styles & Display Settings", "[Alice] chat: RᴀɴᴋᴇᴅSMPX » Sᴜᴄᴄᴇꜱꜱꜰᴜʟʟʏ ᴀᴘᴘʟɪᴇᴅ ᴍᴏᴅᴇʀɴ ꜱᴛʏʟᴇ ᴘʀᴇꜰɪxᴇꜱ!");
        assertTrue(savedConfig().getBoolean("small-caps-messages"));
        // The rank 2 prefix must no longer be the plain &e[#2] &r form once the preset is applied.
        assertFalse(plugin().getConfig().getString("tab-integration.rank-prefixes.2").equals("&e[#2] &r"));
        run("dialog Alice Save Settings tab_enabled=false show_on_join=false small_caps=false");
        YamlConfiguration saved = savedConfig();
        assertFalse(saved.getBoolean("tab-integration.enabled"));
        assertFalse(saved.getBoolean("rank-display.show-on-join"));
        assertFalse(saved.getBoolean("small-caps-messages"));
    }

    @Test
    void p15_systemConfigSavesTogglesReloadsAndSyncsLuckPerms() {
        String out = begin("join Alice op", "Alice: /rsmp menu", "dialog Alice 6", "dialog Alice Sync LuckPerms luckperms=true");
        // luckperms=true is still written to disk even though the live hook refuses the sync.
        assertShows(out, "[Alice] chat: LuckPerms hook is not enabled.");   // the live hook decides, not the toggle
        assertTrue(savedConfig().getBoolean("luckperms.enabled"));
        assertShows(run("Alice: /rsmp menu", "dialog Alice 6", "dialog Alice Reload Config"), "[Alice] chat: RankedSMPX » Configuration reloaded.");
        host.stop();
        // After a restart the saved toggle is in force: the dialog input starts as true, and
        // pressing Sync without inputs succeeds.
        out = begin("join Alice op", "Alice: /rsmp menu", "dialog Alice 6", "dialog Alice", "dialog Alice Sync LuckPerms");
        assertShows(out, "[Alice] dialog:   input luckperms (LuckPerms Dynamic Rank Contexts) = true", "[Alice] chat: LuckPerms contexts synced for all online players!");
    }
}
