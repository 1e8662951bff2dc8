/*
 * Routes Bukkit player events to the plugin's managers, which it fetches from the main plugin
 * object on every event rather than caching them. Join restores pending inventory drops and saved
 * potion effects, and only while the plugin switch is on does it assign a rank and refresh hearts
 * and tab. Quit saves effects and clears per-player state. Damage and movement events drive the
 * hammer sentencing flow: hits tag combat and build the combo, landing schedules the miss check,
 * and fall damage is cancelled for protected players. XP gains are scaled by the player's rank.
 */
package dev.solsavia.rankedsmpx;

import dev.solsavia.rankedsmpx.discord.DiscordManager;
import dev.solsavia.rankedsmpx.listeners.PotionEffectListener;
import dev.solsavia.rankedsmpx.managers.HammerManager;
import dev.solsavia.rankedsmpx.managers.InventoryManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;

/**
 * Calls the managers' join, quit, XP, combat-tag, admin-view and hammer-combat methods at the
 * moments they were written for.
 */
public class PlayerListener implements Listener {

    /**
     * Held so that onQuit clears a quitting player's entries from the same PotionEffectListener
     * instance that is registered for events.
     */
    private final RankedSMPXPlugin plugin;
    private final PotionEffectListener potionEffectListener;

    public PlayerListener(@NotNull RankedSMPXPlugin plugin, @NotNull PotionEffectListener potionEffectListener) {
        this.plugin = plugin;
        this.potionEffectListener = potionEffectListener;
    }

    /**
     * MONITOR runs after all other handlers, so the join is settled before state is restored. The
     * extra-inventory drop and the effect restore happen whatever pluginEnabled says. Health is
     * applied after autoAssignRank, so a rank given on this join already counts.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(@NotNull PlayerJoinEvent event) {
        Player player = event.getPlayer();
        InventoryManager inventoryManager = plugin.getInventoryManager();
        if (inventoryManager.shouldDropOnJoin(player.getUniqueId())) {
            inventoryManager.dropExtraInventoryOnJoin(player);
        }
        plugin.getPotionEffectPersistenceManager().restoreEffects(player);
        plugin.getFirstTimeSetupManager().showIfNeeded(player);
        if (plugin.isPluginEnabled()) {
            autoAssignRank(player);
            plugin.getHealthManager().applyHealth(player);
            plugin.getVanillaTabManager().updatePlayer(player);
            // TAB support is optional. When the integration is null or not hooked, only the
            // vanilla tab list is updated.
            if (plugin.getTabIntegration() != null && plugin.getTabIntegration().isHooked()) {
                plugin.getTabIntegration().updatePlayer(player);
            }
        }
        DiscordManager discordManager = plugin.getDiscordManager();
        // discordManager stays null until the async bot start succeeds, so players who join before
        // then skip the Discord updates.
        if (discordManager != null && discordManager.isEnabled()) {
            discordManager.getLinkManager().updateUsername(player.getUniqueId(), player.getName());
            if (discordManager.getUpdatesManager() != null) {
                discordManager.getUpdatesManager().postPlayerJoin(player.getName());
            }
        }
    }

    /**
     * With auto-assign-ranks on, a player who joins during a season without a rank and off the
     * blacklist gets a random free rank. Hearts and tab follow in onJoin.
     */
    private void autoAssignRank(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        RankManager rankManager = plugin.getRankManager();
        // Returns without changing anything if auto-assign is off in config (it defaults to on),
        // no season is running, the player already holds a rank, or the player is blacklisted.
        if (!plugin.getConfig().getBoolean("auto-assign-ranks", true) || !plugin.getGameManager().isGameActive()
                || rankManager.hasRank(uuid) || plugin.getDatabaseManager().isBlacklisted(uuid)) return;
        // Example: free ranks [2, 5, 9] give nextInt(3), and index 1 assigns rank 5. With no free
        // rank left, the player stays unranked.
        List<Integer> free = new ArrayList<>(rankManager.getAvailableRanks(plugin.getConfigManager().getTotalRanks()));
        if (free.isEmpty()) return;
        int rank = free.get(ThreadLocalRandom.current().nextInt(free.size()));
        rankManager.setRankWithHistory(uuid, rank, "Auto-assigned on join");
        // The hammer holder can change once a new rank exists, so it is recomputed right after the
        // assignment and before the messages.
        plugin.getHierarchyHammerManager().updateHammerHolder();
        MessageManager messageManager = plugin.getMessageManager();
        messageManager.sendMessage(player, "rank-received");
        messageManager.sendTitle(player, messageManager.getMessage("rank.change.title-gained", Map.of("rank", String.valueOf(rank))),
                messageManager.getMessage("rank.change.subtitle-gained"), 10, 70, 20);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(@NotNull PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Effects are saved before the cleanup below, so restoreEffects has them on the next join.
        plugin.getPotionEffectPersistenceManager().saveEffects(player);
        plugin.getInventoryManager().clearInventoryOnQuit(player.getUniqueId());
        potionEffectListener.cleanupPlayer(player.getUniqueId());
        DiscordManager discordManager = plugin.getDiscordManager();
        if (discordManager != null && discordManager.isEnabled() && discordManager.getUpdatesManager() != null) {
            discordManager.getUpdatesManager().postPlayerLeave(player.getName());
        }
    }

    @EventHandler
    public void onExpChange(@NotNull PlayerExpChangeEvent event) {
        // Only positive gains are scaled while the plugin is switched on. Losses and players
        // without a rank (a null rank) pass through unchanged.
        Integer rank = plugin.getRankManager().getRank(event.getPlayer().getUniqueId());
        if (plugin.isPluginEnabled() && rank != null && event.getAmount() > 0) {
            event.setAmount(plugin.getXPManager().applyMultiplier(event.getAmount(), rank));
        }
    }

    /**
     * Saves what an admin changed in a player's extra inventory opened with /extrainvsee.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(@NotNull InventoryCloseEvent event) {
        UUID adminUUID = event.getPlayer().getUniqueId();
        InventoryManager inventoryManager = plugin.getInventoryManager();
        // Only the inventory this admin is tracked as viewing is saved, and closing any other
        // inventory does nothing. Saving runs before tracking stops, while the view is still
        // registered.
        if (event.getInventory().equals(inventoryManager.getAdminViewingInventory(adminUUID))) {
            inventoryManager.saveAdminViewingChanges(adminUUID);
            inventoryManager.stopTrackingAdminViewing(adminUUID);
        }
    }

    /**
     * Right-clicking with the hammer dashes; during a sentencing it spends a charge on a mini dash.
     */
    @EventHandler
    public void onHammerUse(@NotNull PlayerInteractEvent event) {
        // Only main-hand right clicks count. The off-hand call of the same interaction is skipped,
        // so one click makes one dash.
        if ((event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)
                && event.getHand() == EquipmentSlot.HAND
                && plugin.getHammerManager().isHammer(event.getPlayer().getInventory().getItemInMainHand())) {
            plugin.getHammerManager().performDash(event.getPlayer());
        }
    }

    /**
     * Tags both players for combat. A hammer hit during a sentencing counts toward the combo and
     * earns a dash charge when it is a smash (falling) attack; once the combo is ready the next
     * hit delivers the verdict.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerHit(@NotNull EntityDamageByEntityEvent event) {
        // Handles only player-on-player damage, so mobs and projectile entities as damagers are
        // ignored.
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof Player victim)) return;
        // Both sides are tagged on every such hit, whether or not a hammer is involved.
        plugin.getInventoryManager().tagCombat(attacker.getUniqueId());
        plugin.getInventoryManager().tagCombat(victim.getUniqueId());

        HammerManager hammerManager = plugin.getHammerManager();
        UUID uuid = attacker.getUniqueId();
        if (!hammerManager.isHammer(attacker.getInventory().getItemInMainHand()) || !hammerManager.isSentencingActive(uuid)) return;
        // A ready combo turns this hit into the verdict, and the hit is not counted as another
        // combo hit.
        if (hammerManager.isComboReady(uuid)) {
            hammerManager.executeVerdict(attacker, victim, event);
            return;
        }
        hammerManager.registerHit(attacker);
        // Fall distance at the moment of the hit marks a smash. With the default of 1.5, a hit
        // after falling 2 blocks adds a dash charge and a hit after 1 block does not; the charge
        // comes after registerHit has counted the hit.
        if (attacker.getFallDistance() >= plugin.getConfig().getDouble("hierarchy-hammer.mace-smash.min-fall-distance", 1.5)) {
            hammerManager.addDashCharge(uuid);
        }
    }

    /**
     * Landing during a sentencing ends the air dash and schedules the miss check.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(@NotNull PlayerMoveEvent event) {
        Player player = event.getPlayer();
        HammerManager hammerManager = plugin.getHammerManager();
        // Runs on every move, so it returns early unless the player is on the ground during a
        // sentencing.
        if (!player.isOnGround() || !hammerManager.isSentencingActive(player.getUniqueId())) return;
        hammerManager.onPlayerLand(player);
        // Keeps at most one miss check pending, since every ground move event would otherwise
        // schedule another.
        if (!hammerManager.isMissScheduled(player.getUniqueId())) {
            hammerManager.scheduleMissCheck(player);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFall(@NotNull EntityDamageEvent event) {
        // Only FALL damage is cancelled, and only while the hammer manager reports protection for
        // this player.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL && event.getEntity() instanceof Player player
                && plugin.getHammerManager().hasFallProtection(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
}
