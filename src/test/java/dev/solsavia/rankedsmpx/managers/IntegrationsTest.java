/*
 * Drives the plugin through scripted server lines and checks the printed output and live state for
 * the special spear, the dragon egg locator bar, storage and drop guards on special items,
 * placeholders, LuckPerms contexts, tab prefixes, the one-time setup guide and debug logging. Each
 * test writes config values with set before begin, which starts the server with a script. Later
 * run calls continue the same session and return only the output since the previous call. Settings
 * changed through plugin().getConfig().set take effect without a restart, while host.stop followed
 * by begin restarts with the stored data.
 */
package dev.solsavia.rankedsmpx.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solsavia.rankedsmpx.PluginTestBase;

import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/** P11–P13, P16–P20: special items, the egg locator, the third-party hooks, the setup guide and debug output. */
class IntegrationsTest extends PluginTestBase {

    /**
     * Used by every test here for its first start and after each host.stop, so small caps are off
     * before the plugin loads and the plain message strings asserted below match as written.
     */
    private String begin(String... lines) {
        set("config.yml", "small-caps-messages", false);
        return start(lines);
    }

    private PlayerInventory inventory(String name) {
        return host.player(name).getInventory();
    }

    /**
     * Each text must appear as a substring; a failure prints the whole output, so the mismatch
     * shows what was printed instead.
     */
    private static void assertShows(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
    }

    @Test
    void p11_spearIsTaggedUnbreakableWithTheConfiguredEnchantments() {
        String out = begin("join Alice op", "Alice: /rsmp spear", "inv Alice");
        // The shipped enchantment is the "Lunge III" the messages name.
        assertShows(out, "[Alice] chat: You received a Diamond Spear!",
                ": DIAMOND_SPEAR x1 {lunge=3} flags=[HIDE_UNBREAKABLE] unbreakable data={rankedsmpx:ranked_spear=1b}");
        // The given item counts as a spear but a plain DIAMOND_SPEAR without the
        // rankedsmpx:ranked_spear data does not, so spear identity rests on that tag and not on
        // the material.
        assertTrue(plugin().getSpearManager().isSpear(inventory("Alice").getItem(0)));
        assertFalse(plugin().getSpearManager().isSpear(new ItemStack(Material.DIAMOND_SPEAR)));
    }

    @Test
    void p11_spearConfigRules() {
        set("config.yml", "spear.unbreakable", false);
        set("config.yml", "spear.enchantments", Map.of("SHARPNESS", 7, "bogus", 2));
        // With spear.unbreakable false the item has neither the unbreakable mark nor
        // HIDE_UNBREAKABLE; the trailing newline in the expected text makes sure nothing follows
        // the data tag.
        String out = begin("join Alice op", "Alice: /rsmp spear", "inv Alice");
        // Names in any case, levels above the usual maximum; unknown names are logged and skipped.
        assertShows(out, "Unknown enchantment in spear config: bogus", ": DIAMOND_SPEAR x1 {sharpness=7} data={rankedsmpx:ranked_spear=1b}\n");
        // Changed on the running config with no restart: the next /rsmp spear already reads the
        // disabled switch.
        plugin().getConfig().set("spear.enabled", false);
        assertShows(run("Alice: /rsmp spear"), "[Alice] chat: Spears are disabled in config!", "[Alice] chat: RankedSMPX » Failed to give spear!");
        // Slot 1 stays empty, so the refused command gave no second spear next to the one in slot
        // 0.
        assertNull(inventory("Alice").getItem(1));
    }

    @Test
    void p12_holdingTheDragonEggShowsNearbyPlayersOnABossBar() {
        set("config.yml", "dragon-egg-locator.enabled", true);
        set("config.yml", "dragon-egg-locator.update-interval", 5);
        // The egg lands in hotbar slot 0, so after hold 1 it is not in hand; hold 0 then selects
        // it and the wait gives the bar time to update.
        String out = begin("join Alice", "join Bob", "give Bob dragon_egg", "hold Bob 1", "wait 10", "hold Bob 0", "wait 10");
        assertShows(out, "[Bob] bossbar: Players Nearby: Alice (0m)");
        // Only the egg holder gets a bar; Alice, standing nearby, sees none.
        assertFalse(out.contains("[Alice] bossbar"), out);
        // Taking the egg out of hand removes Bob's bar, logged as gone with its last text.
        assertShows(run("hold Bob 1", "wait 10"), "[Bob] bossbar: gone: Players Nearby: Alice (0m)");
        plugin().getConfig().set("dragon-egg-locator.show-distance", false);
        // With show-distance switched off at run time, the 0m distance no longer follows Alice's
        // name.
        assertShows(run("hold Bob 0", "wait 10"), "[Bob] bossbar: Players Nearby: Alice  (");
    }

    @Test
    void p12_locatorIsOffByDefault() {
        // With no locator setting written, holding the egg through the wait shows no bar to
        // anyone.
        assertFalse(begin("join Alice", "join Bob", "give Bob dragon_egg", "wait 30").contains("bossbar"));
    }

    @Test
    void p13_protectedSpecialItemsAndEggStayOutOfExtraInventoryAndCannotBeDropped() {
        for (String key : new String[] {"spear.prevent-storage", "spear.prevent-drop", "dragon-egg-locator.prevent-storage", "dragon-egg-locator.prevent-drop"}) {
            set("config.yml", key, true);
        }
        // The spear goes to hotbar slot 0 and the egg to slot 1; the first drop tries the selected
        // spear, and hold 1 then drop tries the egg, each refused with its own message.
        String out = begin("join Bob", "rsmp set Bob 3", "rsmp give spear Bob", "give Bob dragon_egg", "drop Bob", "hold Bob 1", "drop Bob");
        assertShows(out, "[Bob] chat: RankedSMPX » You cannot drop special items!", "[Bob] chat: RankedSMPX » You cannot drop the Dragon Egg!");
        run("Bob: /extrainv");
        // The top size is read from the open view because raw slots count the top inventory first,
        // then 27 main storage slots, then the hotbar, so size + 27 is hotbar slot 0.
        int size = host.player("Bob").getOpenInventory().getTopInventory().getSize();
        out = run("click Bob " + (size + 27) + " shift_left", "click Bob " + (size + 28) + " shift_left");   // hotbar slots 0 and 1
        assertShows(out, "You cannot store special items in extra inventory!", "You cannot store the Dragon Egg in extra inventory!");
        // Both items stay in their hotbar slots and the cursor is empty, so a refusal leaves
        // nothing picked up either.
        assertTrue(plugin().getSpearManager().isSpear(inventory("Bob").getItem(0)));
        assertEquals(Material.DRAGON_EGG, inventory("Bob").getItem(1).getType());
        assertTrue(host.player("Bob").getItemOnCursor().getType().isAir());
    }

    @Test
    void p13_aNumberKeyCannotSwapAProtectedHotbarItemIntoAChest() throws Exception {
        set("config.yml", "spear.prevent-storage", true);
        begin("join Bob", "rsmp give spear Bob");
        // The view is opened and the click fired inside callSync, and the event is returned so its
        // cancelled state can be checked afterwards.
        InventoryClickEvent click = host.server().getScheduler().callSync(() -> {
            InventoryView view = host.player("Bob").openInventory(host.server().createInventory(null, InventoryType.CHEST, "Chest"));
            // Key 1 (hotbar slot 0, the spear) pressed over the chest's empty slot 0.
            InventoryClickEvent event = new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, 0, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 0);
            host.server().getPluginManager().callEvent(event);
            return event;
        });
        // Only the cancellation is checked; no inventory contents are compared.
        assertTrue(click.isCancelled());
        // run() with no lines just collects the output since the last call, which holds the
        // refusal sent during the event.
        assertShows(run(), "[Bob] chat: RankedSMPX » You cannot store special items in containers!");
    }

    @Test
    void p8_extraInventoryOpensAfterAnotherPluginCancelledAnOpen() {
        // A one-element array, since the anonymous listener may only capture an effectively final
        // variable yet must see refuse[0] change.
        boolean[] refuse = {true};
        begin("join Bob", "rsmp set Bob 3");
        host.server().getPluginManager().registerEvents(new Listener() {
            // At LOW priority this listener runs before any NORMAL or higher handler of the same
            // event.
            @EventHandler(priority = EventPriority.LOW)
            public void onOpen(InventoryOpenEvent event) {
                event.setCancelled(refuse[0]);
            }
        }, plugin());
        assertFalse(run("Bob: /extrainv").contains("[Bob] opens:"));
        refuse[0] = false;
        // Once the other listener allows opens the same command works, so a cancelled open leaves
        // nothing behind that blocks the next one.
        assertShows(run("Bob: /extrainv"), "[Bob] opens: Extra Inventory");
    }

    @Test
    void p13_theHammerFollowsItsOwnStorageFlagAndTheSpearItsOwn() {
        begin("join Bob", "rsmp set Bob 3", "rsmp give hammer Bob", "rsmp give spear Bob", "Bob: /extrainv");
        int size = host.player("Bob").getOpenInventory().getTopInventory().getSize();
        // Hotbar slot 0 holds the hammer, given first, and slot 1 the spear; both are
        // shift-clicked into the open extra inventory.
        String out = run("click Bob " + (size + 27) + " shift_left", "click Bob " + (size + 28) + " shift_left");
        assertShows(out, "[Bob] chat: RankedSMPX » You cannot store special items in extra inventory!");   // shipped: hammer true, spear false
        // Only the hammer is refused: Bob still has it, while slot 1 is empty because the spear
        // moved into the extra inventory.
        assertTrue(plugin().getHierarchyHammerManager().hasHammer(host.player("Bob")));
        assertNull(inventory("Bob").getItem(1));
    }

    @Test
    void p13_flagsDefaultOffAndTheHammerFollowsItsOwnDropFlag() {
        set("config.yml", "hierarchy-hammer.prevent-drop", true);
        // The egg and a plain mace drop because their flags stay at the default; only the hammer,
        // with its own drop flag set, is kept, so a mace is not mistaken for the hammer by
        // material.
        String out = begin("join Bob", "give Bob dragon_egg", "drop Bob", "rsmp give hammer Bob", "drop Bob", "give Bob mace", "hold Bob 1", "drop Bob");
        assertShows(out, "[Bob] drops: DRAGON_EGG x1\n", "[Bob] chat: RankedSMPX » You cannot drop special items!", "[Bob] drops: MACE x1\n");
        assertTrue(plugin().getHierarchyHammerManager().hasHammer(host.player("Bob")));
    }

    @Test
    void p16_placeholdersServeRankValuesHoldersAndBlacklist() {
        // For rank 3, hearts are 20 − 15/19 × 2 ≈ 18.42, shown as 18.4, and there are 21 extra
        // slots. holder_3 names Bob, an empty rank gives None and an unknown key comes back
        // unreplaced.
        String out = begin("join Bob", "join Carol", "rsmp set Bob 3",
                "papi Bob %rankedsmp_rank%|%rankedsmp_hearts%|%rankedsmp_extra_slots%|%rankedsmp_prefix%|%rankedsmp_is_ranked%|%rankedsmp_holder_3%|%rankedsmp_holder_7%|%rankedsmp_nope%",
                "papi Carol %rankedsmp_rank%|%rankedsmp_rank_number%|%rankedsmp_hearts%|%rankedsmp_xp_multiplier%",
                "rankblacklist add Bob", "papi Bob %rankedsmp_rank%|%rankedsmp_rank_number%|%rankedsmp_is_blacklisted%|%rankedsmp_holder_3%");
        // An unranked player gets number 0, 20.0 hearts and multiplier 1.0; once blacklisted, Bob
        // reads Blacklisted with number 0 and rank 3 has no holder any more.
        assertShows(out, "[papi] Bob: 3|18.4|21|[#3] |true|Bob|None|%rankedsmp_nope%", "[papi] Carol: Unranked|0|20.0|1.0",
                "[papi] Bob: Blacklisted|0|true|None");
    }

    @Test
    void p17_luckPermsContextsFollowRankBlacklistAndTheSwitches() {
        assertShows(begin("join Bob", "lp Bob"), "[luckperms] Bob: no contexts from registered calculators");   // luckperms.enabled is off
        // Stopped so the next begin starts again with luckperms.enabled written.
        host.stop();
        set("config.yml", "luckperms.enabled", true);
        String out = begin("join Bob", "join Carol", "rsmp set Bob 3", "lp Bob", "lp Carol", "rankblacklist add Carol", "lp Carol", "rsmp disable", "lp Bob");
        // Contexts follow rank, unranked and blacklisted states, and after rsmp disable Bob, who
        // held rank 3, gets none.
        assertShows(out, "[luckperms] Bob: rankedsmp:rank=3, rankedsmp:ranked=true", "[luckperms] Carol: rankedsmp:rank=unranked, rankedsmp:ranked=false",
                "[luckperms] Carol: rankedsmp:rank=blacklisted, rankedsmp:ranked=false", "[luckperms] Bob: no contexts from registered calculators");
        // The hook stays registered after rsmp disable; only the contexts it gives are empty.
        assertTrue(plugin().getLuckPermsHook().isHooked());
    }

    @Test
    void p18_vanillaTeamsCarryRankPrefixesInRankOrder() {
        String out = begin("join Bob", "join Carol", "join Dan", "rsmp set Bob 3", "rsmp set Carol 12", "tab Bob", "tab Carol", "tab Dan");
        // Team names pad the rank to four digits so name order is rank order: rank_0003 sorts
        // before rank_0012, where rank_3 would sort after rank_12; unranked players use rank_9998.
        assertShows(out, "[tab] Bob: prefix \"[#3] \", suffix \"\" (from team rank_0003); list name \"[#3] Bob\"",
                "[tab] Carol: prefix \"[#12] \", suffix \"\" (from team rank_0012)", "[tab] Dan: prefix \"[UNRANKED] \", suffix \"\" (from team rank_9998)");
        // No TAB hook here, so the prefixes come from vanilla teams.
        assertFalse(plugin().getTabIntegration().isHooked());
    }

    @Test
    void p18_tabPluginGetsThePrefixesWhenInstalled() {
        // With tab added to standIns before start, the plugin logs its TAB hook and the prefixes
        // are read through TAB instead of from teams.
        standIns = Set.of("papi", "luckperms", "tab");
        String out = begin("join Bob", "tab Bob", "rsmp set Bob 5", "wait 2", "tab Bob");   // set also refreshes TAB on the next tick
        assertShows(out, "Hooked into TAB", "[tab] Bob: prefix \"[UNRANKED] \", suffix \"\" (from TAB)", "[tab] Bob: prefix \"[#5] \", suffix \"\" (from TAB)");
        // After rsmp disable the TAB prefix is cleared to an empty string.
        assertShows(run("rsmp disable", "tab Bob"), "[tab] Bob: prefix \"\", suffix \"\" (from TAB)");
    }

    @Test
    void p19_setupGuideShowsOnceToAdminsOnly() {
        String guide = "WELCOME TO RANKEDSMPX";
        String out = begin("join Alice op", "join Bob");
        assertShows(out, "[Alice] chat:   ✨ " + guide, "[Alice] chat:   (Only admins see this message)");
        // Bob, not an op, gets no guide lines.
        assertFalse(out.contains("[Bob] chat:   ✨"), out);
        // A rejoin in the same session does not repeat the guide.
        assertFalse(run("quit Alice", "join Alice op").contains(guide));
        host.stop();
        assertFalse(begin("join Alice op").contains(guide));   // remembered in the database
    }

    @Test
    void p20_debugSwitchTurnsOnDetailedLogging() {
        String out = begin("join Alice op", "rsmp set Alice 4");
        // Debug is off at first, so setting a rank logs no heart calculation.
        assertFalse(out.contains("Calculated hearts"), out);
        // The dialog lines pick buttons in the admin menu; the last one submits debug=true, after
        // which the next rank change logs its heart calculation.
        out = run("Alice: /rsmp menu", "dialog Alice 6", "dialog Alice 3 debug=true", "rsmp set Alice 5");
        assertShows(out, "[INFO] [RankedSMPX] Calculated hearts for rank 5: ");
    }
}
