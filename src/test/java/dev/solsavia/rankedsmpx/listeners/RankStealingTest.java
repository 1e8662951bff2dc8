/*
 * Checks what a player-versus-player death does to ranks. It covers trades and takeovers, the
 * cases where nothing changes, the rank item that drops in place of a rank, and rank-tagged death
 * messages. Each test writes its settings with set before begin starts a fresh server, then
 * scripts joins, rank sets and kills. The kill verb names the victim first and the killer second.
 * Ranks are read back by offline UUID. One test fires PlayerInteractEvent for both hands on the
 * scheduler to reproduce the order of a two-hand click.
 */
package dev.solsavia.rankedsmpx.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solsavia.rankedsmpx.PluginTestBase;

import org.bukkit.Particle;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** P1–P3: what a PvP death does to ranks, the rank-drop item and death messages, on the stand-in server. */
class RankStealingTest extends PluginTestBase {

    private String begin(String... lines) {
        set("config.yml", "small-caps-messages", false);
        return start(lines);
    }

    private Integer rank(String name) {
        return plugin().getRankManager().getRank(CraftServer.offlineUuid(name));
    }

    private static void assertShows(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
    }

    @Test
    void p1_lowerRankSwapsAndUnrankedKillerTakesTheRank() {
        set("config.yml", "season.rank-stealing.cooldown", 60);
        // Bob (#5) kills Alice (#3): the better rank passes to the killer and his old rank goes to
        // the victim, so Bob ends at 3 and Alice at 5.
        String out = begin("join Alice", "join Bob", "join Carol", "rsmp set Alice 3", "rsmp set Bob 5", "kill Alice Bob");
        assertEquals(3, rank("Bob"));
        assertEquals(5, rank("Alice"));
        assertShows(out, "[world] lightning at 0,64,0", "[Bob] chat: RankedSMPX » You took Rank #3! (before: 5)",
                "[Alice] chat: RankedSMPX » You lost Rank #3. Your rank is now: 5", "[broadcast] Bob killed Alice and took Rank #3!",
                "[Bob] title: Rank #3 / You gained a new rank!", "[Alice] title: Rank: 5 / You lost your previous rank");
        assertTrue(plugin().getRankManager().isOnCooldown(CraftServer.offlineUuid("Bob")));
        assertShows(run("rankhistory Bob"), "Killed Alice");

        // An unranked killer takes the rank outright, and Bob is left with none.
        out = run("kill Bob Carol");
        assertEquals(3, rank("Carol"));
        assertNull(rank("Bob"));
        assertShows(out, "[Carol] chat: RankedSMPX » You took Rank #3! (before: Unranked)",
                "[Bob] chat: RankedSMPX » You lost Rank #3. Your rank is now: Unranked", "[Bob] title: Rank: Unranked / You lost your previous rank");

        run("rsmp set Alice 1", "kill Alice Carol");   // Carol is on steal cooldown: no rank changes hands
        assertEquals(1, rank("Alice"));
        assertEquals(3, rank("Carol"));
    }

    @Test
    void p1_noChangeOverMaxDifferenceForBypassBlacklistedBetterRankedOrNoKiller() {
        set("config.yml", "season.rank-stealing.max-rank-difference", 3);
        set("config.yml", "season.death-effects.lightning-on-kill", false);
        String out = begin("join Alice op", "join Bob", "join Carol", "rsmp set Alice 2", "rsmp set Bob 6",
                "kill Alice Bob", "kill Bob Alice", "kill Alice", "rankblacklist add Carol", "kill Alice Carol");
        assertShows(out, "[Bob] chat: RankedSMPX » You can only take ranks up to 3 places above your own.");
        host.player("Bob").setPermission("rankedsmp.bypass.steal", true);
        // With the permission Bob kills from #5 to #2, a gap of 3 that the limit allows, yet still
        // nothing changes.
        out += run("rsmp set Bob 5", "kill Alice Bob");
        assertEquals(2, rank("Alice"));
        assertEquals(5, rank("Bob"));
        assertNull(rank("Carol"));
        // Lightning is switched off for this test, so no lightning or took Rank line in any of
        // this output shows that no steal happened.
        assertFalse(out.contains("lightning") || out.contains("took Rank"), out);

        host.player("Bob").setPermission("rankedsmp.bypass.steal", null);
        run("kill Alice Bob");   // an op is not a bypass holder: Alice (op) can still lose her rank
        // Once the permission is cleared, the same kill trades the ranks, leaving Alice at 5.
        assertEquals(5, rank("Alice"));
    }

    @Test
    void p2_rankDropItemIsSwappedClaimedAndKeptOutOfCrafting() {
        set("custom.yml", "rank-drop.enabled", true);
        // With rank-drop on, Bob (#5) killed by Alice loses his rank into a dropped item instead
        // of passing it on.
        String out = begin("join Alice", "join Bob", "join Carol", "rsmp set Alice 1", "rsmp set Bob 5", "rsmp set Carol 8", "kill Bob Alice");
        assertNull(rank("Bob"));
        assertShows(out, "[world] item: BLACK_DYE x1 at 0,64,0", "[Bob] chat: RankedSMPX » You were killed by Alice and dropped Rank #5.",
                "[Alice] chat: RankedSMPX » You killed Bob. Their Rank #5 dropped on the ground.",
                "[broadcast] RankedSMPX » Bob was killed by Alice and dropped Rank #5!");

        // Carol (#8) uses the item and trades her 8 for 5; the second use falls inside the claim
        // cooldown and is refused.
        out = run("pickup Carol black_dye", "use Carol", "use Carol");
        assertEquals(5, rank("Carol"));
        assertShows(out, "[Carol] chat: RankedSMPX » You swapped Rank #8 for Rank #5!", "[Carol] chat: RankedSMPX » Wait 10s before claiming another rank.");
        // The item in her hand now carries her old rank 8.
        assertEquals(8, plugin().getCustomConfigManager().getRankFromItem(host.player("Carol").getInventory().getItemInMainHand()));

        // The clicks move the item into a crafting attempt, which shows no result. Then it is
        // dropped, and unranked Bob claims #8, which uses the item up.
        out = run("click Carol 32", "click Carol 1", "craft Carol book", "click Carol 1", "close Carol", "drop Carol", "pickup Bob black_dye", "use Bob");
        assertShows(out, "[Carol] crafts: nothing (no result shown)", "[Bob] chat: RankedSMPX » You claimed Rank #8!");
        assertEquals(8, rank("Bob"));
        assertTrue(host.player("Bob").getInventory().getItemInMainHand().getType().isAir());
    }

    @Test
    void p2_offHandRankItemIsSwappedOnceByAClickWithBothHands() throws Exception {
        set("custom.yml", "rank-drop.enabled", true);
        set("custom.yml", "rank-drop.claim-cooldown", 0);
        begin("join Carol", "rsmp set Carol 8", "give Carol book");
        CraftPlayer carol = host.player("Carol");
        // Carol (#8) holds a book in her main hand and an item for rank 5 in her off hand.
        carol.getInventory().setItemInOffHand(plugin().getCustomConfigManager().createRankItem(5));
        // A right-click on a block fires the main-hand event, then the off-hand one.
        for (EquipmentSlot hand : new EquipmentSlot[] {EquipmentSlot.HAND, EquipmentSlot.OFF_HAND}) {
            // Each event carries the item in the hand it names.
            ItemStack held = hand == EquipmentSlot.HAND ? carol.getInventory().getItemInMainHand() : carol.getInventory().getItemInOffHand();
            PlayerInteractEvent event = new PlayerInteractEvent(carol, Action.RIGHT_CLICK_BLOCK, held, null, hand);
            // callSync runs the listeners on the server scheduler, as for a real click.
            host.server().getScheduler().callSync(() -> {
                host.server().getPluginManager().callEvent(event);
                return null;
            });
        }
        assertEquals(5, rank("Carol"));
        // One swap took place: a second one would have put Carol back at 8 and left the item at 5.
        assertEquals(8, plugin().getCustomConfigManager().getRankFromItem(carol.getInventory().getItemInOffHand()));
    }

    @Test
    void p3_deathMessagesCarryRanksAndHammerKillsAreSmashes() {
        set("config.yml", "hierarchy-hammer.auto-give-on-start", true);
        // A death with no killer and a kill holding slot 1 give plain messages tagged with ranks;
        // hammer auto-give is switched on for this test.
        String out = begin("join Alice", "join Bob", "rsmp set Alice 1", "rsmp set Bob 4", "kill Bob", "hold Alice 1", "kill Bob Alice");
        assertShows(out, "[broadcast] [#4] Bob died", "[broadcast] [#4] Bob was slain by [#1] Alice");
        CraftWorld world = (CraftWorld) host.server().getWorlds().get(0);
        // No particles of these types before the hammer kill show that only that kill spawns them.
        assertEquals(0, skullParticles(world));

        // Slot 0 is held for the hammer kill, and wait 10 gives the particles time to spawn.
        out = run("hold Alice 0", "kill Bob Alice", "wait 10");
        assertShows(out, "[broadcast] [#4] Bob was smashed by [#1] Alice with Hierarchy Hammer");
        assertTrue(skullParticles(world) > 0);
    }

    private static int skullParticles(CraftWorld world) {
        // Sums the world's running counts of ASH, WHITE_ASH and SMOKE particles spawned so far.
        return world.particlesSpawned(Particle.ASH) + world.particlesSpawned(Particle.WHITE_ASH) + world.particlesSpawned(Particle.SMOKE);
    }
}
