/*
 * Plays the perks of a rank through scripted server lines and checks both the printed output and
 * live player state: max health by rank and health mode, scaled potion durations and XP, effects
 * kept over a restart, the extra inventory with its locked slots, saving and dropping, and the
 * hierarchy hammer with its dash, charges, combo and verdict. hp gives the expected max health for
 * a rank. extraInventoryRow reads the saved extra inventory straight from the SQLite file, so
 * tests can tell when a save happened. Later run calls continue the session begin started, and
 * tests restart with host.stop and start.
 */
package dev.solsavia.rankedsmpx.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solsavia.rankedsmpx.PluginTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Item;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** P4–P10: the perks of a rank and the hierarchy hammer, as players meet them on the stand-in server. */
class PerksTest extends PluginTestBase {

    /** Max health points of a rank out of 20 with the shipped 20 to 5 hearts. */
    private static double hp(int rank) {
        // Hearts fall by 15/19 per rank and are doubled into health points: rank 1 gives 40.0,
        // rank 3 gives 2 × (20 − 30/19) ≈ 36.84 and rank 20 gives 10.0.
        return 2 * (20.0 - 15.0 / 19 * (rank - 1));
    }

    /**
     * Turns small caps off before the first start of each test; after host.stop the tests call
     * start directly.
     */
    private String begin(String... lines) {
        set("config.yml", "small-caps-messages", false);
        return start(lines);
    }

    private AttributeInstance maxHealth(String name) {
        return host.player(name).getAttribute(Attribute.MAX_HEALTH);
    }

    private boolean hasHammer(String name) {
        return plugin().getHierarchyHammerManager().hasHammer(host.player(name));
    }

    private static void assertShows(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
    }

    /**
     * Reads the saved contents of one player's extra inventory from the SQLite file, keyed by the
     * UUID from CraftServer.offlineUuid.
     */
    private String extraInventoryRow(String name) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("rankedsmp.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT contents FROM extra_inventories WHERE uuid = '"
                     + CraftServer.offlineUuid(name) + "'")) {
            // Null means no row yet; the p8 tests expect null before the first close, a non-empty
            // value after it and an empty string once the items were dropped.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void p4_maxHealthFollowsRankAndIsFixedAfterRespawn() {
        begin("join Alice", "join Bob", "rsmp set Alice 3", "rsmp set Bob 5");
        // With no health mode written, rank 3 gets hp(3) ≈ 36.84 while the base value stays 20.0,
        // so max health changes through a modifier and not the base.
        assertEquals(hp(3), maxHealth("Alice").getValue(), 1e-9);
        assertEquals(20.0, maxHealth("Alice").getBaseValue());
        run("kill Alice Bob", "wait 3");   // the swap heals the killer at once, the victim after respawning
        // Killed by Bob, Alice takes his rank 5 and Bob her rank 3, so their max health values
        // swap.
        assertEquals(hp(3), maxHealth("Bob").getValue(), 1e-9);
        assertEquals(hp(5), maxHealth("Alice").getValue(), 1e-9);
        // After respawning, Alice is at her new full max, hp(5) = 2 × (20 − 60/19) ≈ 33.68.
        assertEquals(hp(5), host.player("Alice").getHealth(), 1e-9);
    }

    @Test
    void p4_baseValueModeAndAggressiveModeWinOverOtherModifiers() {
        set("config.yml", "health.mode", "BASE");
        set("config.yml", "health.custom-hearts.2", 30.0);
        begin("join Alice", "rsmp set Alice 2");
        // In BASE mode the custom 30 hearts for rank 2 become a base value of 60.0, with no
        // modifier.
        assertEquals(60.0, maxHealth("Alice").getBaseValue());
        assertTrue(maxHealth("Alice").getModifiers().isEmpty());
        host.stop();

        set("config.yml", "health.mode", "AGGRESSIVE");
        set("config.yml", "health.aggressive.recheck-interval", 1);
        // Restarted in AGGRESSIVE mode; Alice keeps rank 2 from the stored data, so her expected
        // max stays 60.0.
        start("join Alice");
        AttributeInstance health = maxHealth("Alice");
        // Another plugin's +10 modifier is added after join, and the wait gives the recheck time
        // to run.
        health.addModifier(new AttributeModifier(new NamespacedKey("other", "bonus"), 10, AttributeModifier.Operation.ADD_NUMBER));
        run("wait 25");
        // The +10 no longer counts: max health is back to 60.0 and one modifier is left.
        assertEquals(60.0, health.getValue());
        assertEquals(1, health.getModifiers().size());
    }

    @Test
    void p4_aggressiveModeKeepingOtherModifiersDoesNotHealAtEveryRecheck() {
        set("config.yml", "health.mode", "AGGRESSIVE");
        set("config.yml", "health.aggressive.recheck-interval", 1);
        set("config.yml", "health.aggressive.remove-other-modifiers", false);
        begin("join Alice", "join Bob", "rsmp set Alice 3");
        maxHealth("Alice").addModifier(new AttributeModifier(new NamespacedKey("other", "bonus"), 10, AttributeModifier.Operation.ADD_NUMBER));
        run("hit Bob Alice 4", "wait 25");
        // With remove-other-modifiers false the +10 stays, so max health is hp(3) + 10 ≈ 46.84.
        // Health at hp(3) − 4 ≈ 32.84 after Bob's 4 damage shows the rechecks did not refill it.
        assertEquals(hp(3) + 10, maxHealth("Alice").getValue(), 1e-9);
        assertEquals(hp(3) - 4, host.player("Alice").getHealth(), 1e-9);
    }

    @Test
    void p5_potionDurationsScaleWithRankExceptIgnoredEffects() {
        set("config.yml", "potions.ignored-effects", List.of("haste"));
        // Rank 1 doubles a duration and rank 20 keeps it: 100 s of speed becomes 200 s (4000
        // ticks) for Alice and stays 100 s (2000 ticks) for Bob. Haste, listed as ignored, stays
        // at 2000 ticks even at rank 1.
        String out = begin("join Alice", "join Bob", "rsmp set Alice 1", "rsmp set Bob 20",
                "effect Alice speed 100", "effect Bob speed 100", "effect Alice haste 100", "wait 2");
        assertShows(out, "[Alice] effect: speed 4000 ticks (200.0 s), amplifier 0", "[Bob] effect: speed 2000 ticks (100.0 s), amplifier 0",
                "[Alice] effect: haste 2000 ticks (100.0 s), amplifier 0");
        // The live effect confirms the doubling; the 3900 bound leaves room for time that passed
        // during the wait.
        assertTrue(host.player("Alice").getPotionEffect(PotionEffectType.SPEED).getDuration() > 3900);
    }

    @Test
    void p6_xpGainsScaleWithRank() {
        String out = begin("join Alice", "join Bob", "join Carol", "rsmp set Alice 1", "rsmp set Bob 20",
                "xp Alice 10", "xp Bob 10", "xp Carol 10");
        // 10 XP becomes 20 at rank 1, 5 at rank 20 and stays 10 for unranked Carol; the trailing
        // space keeps +10 from also matching +100.
        assertShows(out, "[Alice] xp: +20 ", "[Bob] xp: +5 ", "[Carol] xp: +10 ");
    }

    @Test
    void p7_longEffectsAreKeptAcrossQuitAndRestart() {
        begin("join Alice", "effect Alice speed 100", "effect Alice haste 5", "quit Alice");
        host.stop();
        start("join Alice");
        // Speed survives quit, stop and restart with more than 1900 ticks left.
        assertTrue(host.player("Alice").getPotionEffect(PotionEffectType.SPEED).getDuration() > 1900);
        assertNull(host.player("Alice").getPotionEffect(PotionEffectType.HASTE));   // under 10 s: not kept
    }

    @Test
    void p8_extraInventoryLocksSlotsSavesOnCloseAndDropsOnJoinAfterRankLossOffline() throws Exception {
        // Rank 2 unlocks 24 of 27 slots, so slot 26 is locked. Raw slot 54 is 27 + 27, hotbar slot
        // 0 where the diamond landed, and click 0 places it in the first extra slot.
        String out = begin("join Alice", "rsmp set Alice 2", "Alice: /extrainv", "click Alice 26", "give Alice diamond 5",
                "click Alice 54", "click Alice 0");
        assertShows(out, "[Alice] opens: Extra Inventory (24 slots) (27 slots)", "[Alice] chat: LOCKED! Rank up to unlock more slots!");
        // Nothing is written while the inventory is still open.
        assertNull(extraInventoryRow("Alice"));
        run("close Alice");
        assertFalse(extraInventoryRow("Alice").isEmpty());

        // The rank is removed while Alice is offline; on her next join the saved items drop into
        // the world and the row is emptied.
        out = run("quit Alice", "rsmp set Alice unranked", "join Alice");
        assertShows(out, "[world] item: DIAMOND x5 at 0,64,0", "[Alice] chat: RANK REMOVED! Your extra inventory items have been dropped (1 items).");
        assertEquals("", extraInventoryRow("Alice"));
    }

    @Test
    void p8_itemsInSlotsLockedByARankDropMoveToFreeSlots() {
        // The diamond sits in slot 20, which is open at rank 2; after the rank changes to 5 and
        // the inventory opens again, the output expects it at slot 0.
        begin("join Alice", "rsmp set Alice 2", "Alice: /extrainv", "give Alice diamond 5", "click Alice 54", "click Alice 20",
                "close Alice", "rsmp set Alice 5", "Alice: /extrainv");
        assertShows(run("inv Alice"), "[Alice] inventory:   slot 0: DIAMOND x5");
    }

    @Test
    void p8_aRankChangeWhileTheExtraInventoryIsOpenSavesItAndLetsItOpenAgain() {
        // The rank changes while the inventory is open, yet /extrainv opens again afterwards with
        // the diamond still at slot 3.
        begin("join Alice", "rsmp set Alice 2", "Alice: /extrainv", "give Alice diamond 5", "click Alice 54", "click Alice 3",
                "rsmp set Alice 4", "Alice: /extrainv");
        assertShows(run("inv Alice"), "[Alice] inventory:   slot 3: DIAMOND x5");
    }

    @Test
    void p8_extraInventoryDropsOnDeathAndOnRankLossAndLocksInCombat() {
        set("config.yml", "inventory.combat.disabled-during-combat", true);
        String out = begin("join Alice", "join Bob", "rsmp set Alice 3", "Alice: /extrainv", "give Alice diamond", "click Alice 54", "click Alice 0",
                "close Alice", "kill Alice", "wait 2");   // the respawn's combat-tag clearing runs a tick later
        // Death drops the stored diamond into the world.
        assertShows(out, "[world] item: DIAMOND x1 at 0,64,0");
        out = run("Alice: /extrainv", "give Alice emerald", "click Alice 54", "click Alice 0", "rsmp set Alice unranked");
        // Losing the rank drops what was stored since then.
        assertShows(out, "[world] item: EMERALD x1 at 0,64,0");
        out = run("rsmp set Alice 3", "hit Bob Alice", "Alice: /extrainv");
        // Ranked again, Alice is hit by Bob, and with disabled-during-combat set the inventory
        // stays shut.
        assertShows(out, "[Alice] chat: IN COMBAT! You cannot open your extra inventory for ");
    }

    @Test
    void p9_hammerFollowsRankOneThroughDeathsAndGuardsPickups() {
        set("config.yml", "hierarchy-hammer.auto-give-on-start", true);
        begin("join Alice", "join Bob", "join Carol", "rsmp set Alice 1");
        // With auto-give-on-start, rank 1 gets the hammer without a give command.
        assertTrue(hasHammer("Alice"));
        host.player("Carol").getInventory().addItem(plugin().getHierarchyHammerManager().createHammer());   // a stray copy

        // Bob kills Alice and takes rank 1, so the hammer passes to him with a title.
        String out = run("kill Alice Bob");
        assertShows(out, "[Alice] chat: RankedSMPX » You lost the Hierarchy Hammer!", "[Bob] title: HIERARCHY HAMMER / You hold the hammer of Rank #1");
        // The hammer passes without dropping as an item.
        assertFalse(out.contains("item: MACE"), out);
        assertTrue(hasHammer("Bob"));
        // Carol's stray copy is gone too, so only the rank 1 holder keeps a hammer.
        assertFalse(hasHammer("Alice") || hasHammer("Carol"));

        out = run("hold Bob 0", "drop Bob", "pickup Carol mace");
        // Carol's pickup of the mace Bob dropped is cancelled.
        assertTrue(out.matches("(?s).*\\[Carol] picks up: MACE[^\n]*\\(cancelled\\).*"), out);
        // No item entity is left in the world afterwards.
        assertFalse(host.server().getWorlds().get(0).getEntities().stream().anyMatch(e -> e instanceof Item));
    }

    @Test
    void p9_rankOneKeepsItsOnlyHammerInTheOffHand() {
        begin("join Alice", "rsmp set Alice 1", "rsmp give hammer Alice");
        PlayerInventory inventory = host.player("Alice").getInventory();
        // The only hammer is moved to the off-hand, leaving hotbar slot 0 empty.
        inventory.setItemInOffHand(inventory.getItem(0));
        inventory.setItem(0, null);
        run("rsmp set Alice 1");
        // After rank 1 is set again Alice still has a hammer, so the one in the off-hand counts.
        assertTrue(hasHammer("Alice"));
    }

    @Test
    void p11_noSpearIsGivenIntoAFullInventory() {
        // 2304 = 36 × 64, so dirt fills every storage slot and the spear has nowhere to go.
        String out = begin("join Alice op", "give Alice dirt 2304", "Alice: /rsmp spear");
        assertShows(out, "[Alice] chat: RankedSMPX » Failed to give spear!");
        assertFalse(out.contains("You received a Diamond Spear!"), out);
    }

    @Test
    void p12_eggBarReachesThePlayerAgainAfterRejoining() {
        set("config.yml", "dragon-egg-locator.enabled", true);
        set("config.yml", "dragon-egg-locator.update-interval", 5);
        begin("join Alice", "join Bob", "give Bob dragon_egg", "wait 10", "quit Bob");
        // The bar reaches Bob again after he quits and rejoins while holding the egg.
        assertShows(run("join Bob", "wait 10"), "[Bob] bossbar: Players Nearby: Alice (0m)");
    }

    @Test
    void p10_hammerDashFallProtectionChargesComboAndVerdict() {
        set("config.yml", "hierarchy-hammer.auto-give-on-start", true);
        set("config.yml", "hierarchy-hammer.dash-cooldown", 0);
        // With dash-cooldown 0 the first use dashes at once; the fall right after takes no damage
        // and leaves sentencing active.
        String out = begin("join Alice", "join Bob", "rsmp set Alice 1", "rsmp set Bob 2", "use Alice", "fall Alice 10");
        assertShows(out, "[Alice] sound: ENTITY_BREEZE_DEFLECT", "[Alice] hurt: no fall damage (cancelled)");
        HammerManager hammer = plugin().getHammerManager();
        assertTrue(hammer.isSentencingActive(CraftServer.offlineUuid("Alice")));

        // Landing on Bob earns the first of three charges; the first use spends it, the second
        // finds none, and two more hits bring the combo to 3 / 3.
        out = run("fall Alice 3 Bob", "use Alice", "use Alice", "hit Alice Bob", "hit Alice Bob");
        assertShows(out, "[Alice] actionbar: 1 / 3", "[Alice] actionbar: No dash charges! Land smash attacks to earn charges.", "[Alice] actionbar: 3 / 3");
        // split with limit −1 keeps trailing parts, so the number of pieces minus one counts the
        // sound lines even when one ends the output.
        assertEquals(1, out.split("\\[Alice] sound: ENTITY_BREEZE_DEFLECT", -1).length - 1, "one mini dash, paid by the smash hit's charge:\n" + out);

        // The next hit passes the verdict: Bob levitates, the smash is broadcast after the wait,
        // and the dash then shows a 30s cooldown.
        out = run("hit Alice Bob", "wait 65", "use Alice");
        assertShows(out, "[Bob] effect: levitation", "[broadcast] [#2] Bob was smashed by [#1] Alice with Hierarchy Hammer",
                "[Alice] actionbar: Dash on cooldown: 30s");
    }

    @Test
    void p10_comboLengthFollowsTheSetting() {
        set("config.yml", "hierarchy-hammer.auto-give-on-start", true);
        set("config.yml", "hierarchy-hammer.combo-required", 2);
        // With combo-required 2 the counter reads x / 2, and the second hit already brings the
        // verdict.
        String out = begin("join Alice", "join Bob", "rsmp set Alice 1", "rsmp set Bob 2", "use Alice", "fall Alice 5 Bob",
                "hit Alice Bob", "hit Alice Bob", "wait 65");
        assertShows(out, "[Alice] actionbar: 1 / 2", "[Alice] actionbar: 2 / 2", "[broadcast] [#2] Bob was smashed by [#1] Alice with Hierarchy Hammer");
    }

    @Test
    void p10_landingWithoutAHitPutsTheHammerOnMissCooldown() {
        set("config.yml", "hierarchy-hammer.auto-give-on-start", true);
        // After the dash and a long wait the landing hits no one, so the hammer goes on a 10 s
        // miss cooldown.
        String out = begin("join Alice", "rsmp set Alice 1", "use Alice", "wait 110", "fall Alice 1", "wait 15", "use Alice");
        assertShows(out, "[Alice] actionbar: You missed, now on cooldown for 10s", "[Alice] actionbar: Dash on cooldown: 10s");
        // A miss also ends sentencing.
        assertFalse(plugin().getHammerManager().isSentencingActive(CraftServer.offlineUuid("Alice")));
    }
}
