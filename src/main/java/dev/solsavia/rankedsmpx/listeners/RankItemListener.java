/*
 * Turns physical rank items into rank claims and swaps when a player right-clicks with one, and
 * blocks crafting with them. The interact handler picks which hand's event acts, cancels the
 * interaction, then checks plugin and game state, the blacklist, the current rank and a per-player
 * claim cooldown. A player without a rank consumes the item; a ranked player exchanges it for a
 * new item of the old rank. After RankManager sets the rank, health, tab displays and the hammer
 * holder are refreshed. Cooldown expiries are stored as epoch milliseconds and read back by
 * getRemainingCooldownSeconds.
 */
package dev.solsavia.rankedsmpx.listeners;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.CustomConfigManager;
import dev.solsavia.rankedsmpx.managers.HealthManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class RankItemListener implements Listener {

    private final RankedSMPXPlugin plugin;
    private final CustomConfigManager customConfigManager;
    private final RankManager rankManager;
    private final HealthManager healthManager;

    /**
     * Maps a player UUID to the epoch millisecond at which the claim cooldown ends; expired
     * entries stay in the map and simply read as zero remaining.
     */
    private final Map<UUID, Long> claimCooldowns = new ConcurrentHashMap<>();

    public RankItemListener(@NotNull RankedSMPXPlugin plugin,
                            @NotNull CustomConfigManager customConfigManager,
                            @NotNull RankManager rankManager,
                            @NotNull HealthManager healthManager) {
        this.plugin = plugin;
        this.customConfigManager = customConfigManager;
        this.rankManager = rankManager;
        this.healthManager = healthManager;
    }

    /**
     * Partial seconds round up: 1500 ms left gives 2, so a blocked player is never told 0 seconds.
     */
    public long getRemainingCooldownSeconds(UUID uuid) {
        Long expiry = claimCooldowns.get(uuid);
        if (expiry == null) return 0;
        long remaining = expiry - System.currentTimeMillis();
        return remaining > 0 ? (long) Math.ceil(remaining / 1000.0) : 0;
    }

    /**
     * Zero or negative seconds leave any existing cooldown untouched; multiplying by 1000L keeps
     * the sum in long arithmetic.
     */
    public void setCooldown(UUID uuid, int seconds) {
        if (seconds > 0) {
            claimCooldowns.put(uuid, System.currentTimeMillis() + (seconds * 1000L));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right clicks claim; left clicks and physical interactions pass through.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        EquipmentSlot hand = event.getHand();
        // A null hand is treated as the main hand.
        if (hand == null) hand = EquipmentSlot.HAND;

        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();

        if (customConfigManager.isRankItem(mainHand) && hand != EquipmentSlot.HAND) return; // A main-hand rank item is handled only by the main-hand event
        // The off-hand event follows a main-hand event (always fired on a block, and in the air with
        // a non-empty main hand), which already fell back to the off-hand rank item below.
        if (hand == EquipmentSlot.OFF_HAND && (event.getAction() == Action.RIGHT_CLICK_BLOCK || !mainHand.getType().isAir())) {
            // The off-hand rank item is cancelled so it does nothing vanilla, but it is not
            // claimed a second time.
            if (customConfigManager.isRankItem(offHand)) event.setCancelled(true);
            return;
        }

        // Example: sword in the main hand and a rank item in the off hand, clicking a block: the
        // main-hand event falls back to the off-hand item here and claims it, and the following
        // off-hand event is cancelled above.
        ItemStack item = hand == EquipmentSlot.HAND ? mainHand : offHand;
        if (!customConfigManager.isRankItem(item)) {
            if (!customConfigManager.isRankItem(offHand)) return; // No rank item in hands
            // Fall back to the rank item in the off hand
            item = offHand;
            hand = EquipmentSlot.OFF_HAND;
        }

        // It IS a rank item
        event.setCancelled(true); // Rank items never perform their normal interaction

        // Cancelling comes before these checks, so rank items stay unusable even when claiming is
        // disabled or no game is running.
        if (!plugin.isPluginEnabled() || !plugin.getGameManager().isGameActive()) return;
        if (!customConfigManager.isRankDropEnabled() || !customConfigManager.isClaimEnabled()) return;

        if (plugin.getDatabaseManager().isBlacklisted(player.getUniqueId())) {
            plugin.getMessageManager().sendMessage(player, "general.blacklisted");
            return;
        }

        Integer targetRank = customConfigManager.getRankFromItem(item);
        // Items with no rank number or a non-positive one are ignored after cancellation.
        if (targetRank == null || targetRank <= 0) return;

        Integer currentRank = rankManager.getRank(player.getUniqueId());

        // Clicking one's own rank is rejected before the cooldown check, so it neither consumes
        // the item nor starts a cooldown.
        if (currentRank != null && currentRank.equals(targetRank)) {
            String msg = customConfigManager.getMessage("already-rank", Map.of("rank", String.valueOf(targetRank)));
            if (!msg.isBlank()) player.sendMessage(msg);
            return;
        }

        // The configured length is read now but applied only after a successful claim or swap.
        int cooldownSec = customConfigManager.getClaimCooldownSeconds();
        long remaining = getRemainingCooldownSeconds(player.getUniqueId());

        if (remaining > 0) {
            String msg = customConfigManager.getMessage("cooldown", Map.of("seconds", String.valueOf(remaining)));
            if (!msg.isBlank()) player.sendMessage(msg);
            return;
        }

        if (currentRank == null) {
            // Claim
            consumeOneFromHand(player, hand);
            rankManager.setRank(player.getUniqueId(), targetRank);
            healthManager.fixPlayerHealth(player);
            if (cooldownSec > 0) {
                setCooldown(player.getUniqueId(), cooldownSec);
                try {
                    // Also shows the vanilla item cooldown on this material, in ticks at 20 per
                    // second; exceptions are ignored so a failure here does not abort the claim.
                    player.setCooldown(item.getType(), cooldownSec * 20);
                } catch (Throwable ignored) {}
            }
            if (plugin.getTabIntegration() != null && plugin.getTabIntegration().isHooked()) plugin.getTabIntegration().updatePlayer(player);
            if (plugin.getVanillaTabManager() != null) plugin.getVanillaTabManager().updatePlayer(player);
            // Only a claim of rank 1 hands out the hammer; swaps recompute the holder instead.
            if (plugin.getHierarchyHammerManager() != null && targetRank == 1) plugin.getHierarchyHammerManager().giveHammer(player);

            customConfigManager.playActionSound(player, false);
            String msg = customConfigManager.getMessage("claim-success", Map.of("rank", String.valueOf(targetRank)));
            if (!msg.isBlank()) player.sendMessage(msg);
            plugin.getLogger().info(player.getName() + " claimed Rank #" + targetRank + " from physical rank item");
        } else {
            // Swap
            int oldRank = currentRank;
            // The previous rank becomes a new physical item, so one rank item is consumed and one
            // is created.
            ItemStack oldRankItem = customConfigManager.createRankItem(oldRank);
            
            swapOneInHand(player, hand, oldRankItem);
            rankManager.setRank(player.getUniqueId(), targetRank);
            healthManager.fixPlayerHealth(player);
            if (cooldownSec > 0) {
                setCooldown(player.getUniqueId(), cooldownSec);
                try {
                    player.setCooldown(item.getType(), cooldownSec * 20);
                } catch (Throwable ignored) {}
            }
            if (plugin.getTabIntegration() != null && plugin.getTabIntegration().isHooked()) plugin.getTabIntegration().updatePlayer(player);
            if (plugin.getVanillaTabManager() != null) plugin.getVanillaTabManager().updatePlayer(player);
            if (plugin.getHierarchyHammerManager() != null) plugin.getHierarchyHammerManager().updateHammerHolder();

            customConfigManager.playActionSound(player, true);
            // Both "new_rank" and "rank" carry the target rank, so message templates may use
            // either placeholder.
            String msg = customConfigManager.getMessage("swap-success", Map.of("old_rank", String.valueOf(oldRank), "new_rank", String.valueOf(targetRank), "rank", String.valueOf(targetRank)));
            if (!msg.isBlank()) player.sendMessage(msg);
            plugin.getLogger().info(player.getName() + " swapped Rank #" + oldRank + " for Rank #" + targetRank + " using physical rank item");
        }
    }

    private void consumeOneFromHand(Player player, EquipmentSlot hand) {
        ItemStack inHand = hand == EquipmentSlot.OFF_HAND ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        // A single item is replaced by air; a larger stack loses one.
        if (inHand.getAmount() <= 1) {
            if (hand == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
            } else {
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            }
        } else {
            inHand.setAmount(inHand.getAmount() - 1);
        }
    }

    private void swapOneInHand(Player player, EquipmentSlot hand, ItemStack replacement) {
        ItemStack inHand = hand == EquipmentSlot.OFF_HAND ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        // A single item is replaced in its slot; for a stack one is removed and the replacement
        // goes into the inventory, with any overflow dropped at the player's location.
        if (inHand.getAmount() <= 1) {
            if (hand == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(replacement);
            } else {
                player.getInventory().setItemInMainHand(replacement);
            }
        } else {
            inHand.setAmount(inHand.getAmount() - 1);
            HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(replacement);
            if (!leftovers.isEmpty()) {
                for (ItemStack leftover : leftovers.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // Any rank item in the grid clears the result, so no recipe shows an output using it.
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (customConfigManager.isRankItem(item)) {
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onCraft(CraftItemEvent event) {
        // Checked again at the craft click: the craft is cancelled, and the message is sent only
        // when the clicker is a Player and the text is not blank.
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (customConfigManager.isRankItem(item)) {
                event.setCancelled(true);
                if (event.getWhoClicked() instanceof Player player) {
                    String msg = customConfigManager.getMessage("cannot-craft");
                    if (!msg.isBlank()) player.sendMessage(msg);
                }
                return;
            }
        }
    }
}
