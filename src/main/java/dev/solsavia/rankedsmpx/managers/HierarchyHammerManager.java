/*
 * Keeps one tagged mace, the hammer, with whichever player holds rank 1. updateHammerHolder looks
 * up the rank-1 UUID in RankManager and calls purgeAllDuplicates, which strips every hammer from
 * other online players and extra copies from that player. It then either gives the hammer through
 * giveHammer or sends a message. A hammer is recognised by a persistent-data byte under
 * "judgement_hammer", or failing that by an exact match on the configured display name.
 * currentHammerHolder and hammerGiven are plain fields, so callers share one view of the current
 * holder.
 */
package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HierarchyHammerManager {

    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final MessageManager messageManager;
    /**
     * UUID last assigned as holder; it may name an offline player, and it is null when nobody
     * holds rank 1 or after that player's hammer is removed.
     */
    private UUID currentHammerHolder;
    /**
     * Set true only by giveHammer once it has actually created and added a hammer, and cleared by
     * resetForNewSeason.
     */
    private boolean hammerGiven;

    public HierarchyHammerManager(@NotNull RankedSMPXPlugin plugin,
                                  @NotNull RankManager rankManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.messageManager = plugin.getMessageManager();
        this.currentHammerHolder = null;
        this.hammerGiven = false;
    }

    public boolean isEnabled() {
        // Defaults to true, so the feature is on when the key is missing.
        return plugin.getConfig().getBoolean("hierarchy-hammer.enabled", true);
    }

    public boolean isAutoGiveEnabled() {
        // Any one of the three keys set to true turns auto-give on; all three default to false, so
        // with none present auto-give is off.
        return plugin.getConfig().getBoolean("hierarchy-hammer.auto-give-on-start", false) ||
                plugin.getConfig().getBoolean("hierarchy-hammer.auto-give", false) ||
                plugin.getConfig().getBoolean("hierarchy-hammer.give-on-start", false);
    }

    public void resetForNewSeason() {
        // Only resets the in-memory state and removes no items from any inventory.
        this.hammerGiven = false;
        this.currentHammerHolder = null;
    }

    public boolean hasHammer(@NotNull Player player) {
        org.bukkit.inventory.PlayerInventory inv = player.getInventory();
        if (inv == null) return false;

        // Scans the inventory contents first, then the off-hand and the cursor, so a hammer held
        // on the cursor in an open inventory view still counts.
        for (ItemStack item : inv.getContents()) {
            if (isHierarchyHammer(item)) return true;
        }

        if (isHierarchyHammer(inv.getItemInOffHand())) return true;
        if (isHierarchyHammer(player.getItemOnCursor())) return true;

        return false;
    }

    @NotNull
    public ItemStack createHammer() {
        // The material must stay MACE because isHierarchyHammer rejects every other type before it
        // looks at the tag.
        ItemStack hammer = new ItemStack(Material.MACE);
        org.bukkit.inventory.meta.ItemMeta meta = hammer.getItemMeta();

        if (meta != null) {
            // This key and byte are the main marker isHierarchyHammer tests, so the key string
            // must stay identical to the one it builds.
            org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "judgement_hammer");
            meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);

            // The default name must match the default in isHierarchyHammer, or the name fallback
            // stops recognising hammers that carry no tag.
            String name = plugin.getConfig().getString("hierarchy-hammer.name",
                    "&#FFD700\u029c&#FFCC00\u026a&#FFC200\u1d07&#FFB700\u0280&#FFAD00\u1d00&#FFA200\u0280&#FF9800\u1d04&#FF8D00\u029c&#FF8300\u028f &#FFAA00\u029c&#FFAA00\u1d00&#FFAA00\u1d0d&#FFAA00\u1d0d&#FFAA00\u1d07&#FFAA00\u0280");
            meta.setDisplayName(plugin.getMessageManager().colorize(name));

            // Each configured lore line is colorized and then converted to small caps; a missing
            // list gives empty lore.
            List<String> configLore = plugin.getConfig().getStringList("hierarchy-hammer.lore");
            List<String> lore = new ArrayList<>();
            for (String line : configLore) {
                String coloredLine = plugin.getMessageManager().colorize(line);
                lore.add(plugin.getMessageManager().applySmallCaps(coloredLine));
            }
            meta.setLore(lore);

            // custom-model-data wins, and model-id is read only when that key is absent; for
            // example, with only model-id: 5 the value is 5. Any result of 0 or below leaves the
            // model data unset.
            int customModelData = plugin.getConfig().getInt("hierarchy-hammer.custom-model-data",
                    plugin.getConfig().getInt("hierarchy-hammer.model-id", 0));
            if (customModelData > 0) {
                meta.setCustomModelData(customModelData);
            }

            String itemModel = plugin.getConfig().getString("hierarchy-hammer.item-model", "");
            if (itemModel != null && !itemModel.isBlank()) {
                try {
                    // The value is lower-cased before parsing; an unparsable key gives null, and
                    // any other failure is swallowed, so the hammer is still built without an item
                    // model.
                    NamespacedKey modelKey = NamespacedKey.fromString(itemModel.toLowerCase());
                    if (modelKey != null) {
                        meta.setItemModel(modelKey);
                    }
                } catch (Throwable ignored) {
                }
            }

            // The true argument allows levels beyond the normal cap; the enchantments and the
            // unbreakable tag are both hidden from the tooltip.
            meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 3, true);
            meta.addEnchant(org.bukkit.enchantments.Enchantment.MENDING, 1, true);
            meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
            meta.setUnbreakable(true);
            meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_UNBREAKABLE);

            // getItemMeta hands back a copy, so none of the changes above reach the item until the
            // meta is written back.
            hammer.setItemMeta(meta);
        }

        return hammer;
    }

    /**
     * Tests the tag first; a mace without the tag still counts if its display name equals the
     * colorized configured name. Changing hierarchy-hammer.name therefore makes untagged hammers
     * from the old name stop matching, while tagged ones keep matching.
     */
    public boolean isHierarchyHammer(@Nullable ItemStack item) {
        if (item == null || item.getType() != Material.MACE) {
            return false;
        }

        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin, "judgement_hammer");
        if (meta.getPersistentDataContainer().has(key, org.bukkit.persistence.PersistentDataType.BYTE)) return true;

        if (meta.hasDisplayName()) {
            String expectedName = plugin.getConfig().getString("hierarchy-hammer.name",
                    "&#FFD700\u029c&#FFCC00\u026a&#FFC200\u1d07&#FFB700\u0280&#FFAD00\u1d00&#FFA200\u0280&#FF9800\u1d04&#FF8D00\u029c&#FF8300\u028f &#FFAA00\u029c&#FFAA00\u1d00&#FFAA00\u1d0d&#FFAA00\u1d0d&#FFAA00\u1d07&#FFAA00\u0280");
            String displayName = meta.getDisplayName();
            return displayName.equals(plugin.getMessageManager().colorize(expectedName));
        }

        return false;
    }

    /**
     * Passing null treats every online player as unauthorized and removes all their hammers.
     * Offline players' inventories are not touched.
     */
    public void purgeAllDuplicates(@Nullable UUID authorizedRank1) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (authorizedRank1 != null && player.getUniqueId().equals(authorizedRank1)) {
                int count = 0;
                org.bukkit.inventory.PlayerInventory inv = player.getInventory();
                // Search order is lowest slot index first, then off-hand, then cursor. The count
                // carries over, so an off-hand or cursor copy is removed if a slot copy was
                // already counted. Slot 40 is the off-hand, so the loop leaves it to the check below.
                for (int i = 0; i < inv.getSize(); i++) {
                    if (i == 40) continue;
                    ItemStack item = inv.getItem(i);
                    if (isHierarchyHammer(item)) {
                        count++;
                        if (count > 1) {
                            inv.setItem(i, null);
                        }
                    }
                }
                ItemStack offhand = inv.getItemInOffHand();
                if (isHierarchyHammer(offhand)) {
                    count++;
                    if (count > 1) inv.setItemInOffHand(null);
                }
                ItemStack cursor = player.getItemOnCursor();
                if (isHierarchyHammer(cursor)) {
                    count++;
                    if (count > 1) player.setItemOnCursor(null);
                }
            } else {
                // Every player other than the authorized one loses all copies.
                removeAllHammersFromPlayer(player);
            }
        }
    }

    /**
     * Stops early when the feature or auto-give is off. It purges with this player as the only one
     * allowed a copy, and if they already hold one it just records them as holder.
     */
    public void giveHammer(@NotNull Player player) {
        if (!isEnabled()) {
            return;
        }

        if (!isAutoGiveEnabled()) {
            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Auto-give hammer is disabled. Use /rsmp give hammer <player> to manually give it.");
            }
            return;
        }

        purgeAllDuplicates(player.getUniqueId());

        if (hasHammer(player)) {
            currentHammerHolder = player.getUniqueId();
            return;
        }

        ItemStack hammer = createHammer();

        // addItem returns the stacks that did not fit; when the inventory is full the hammer is
        // written into slot 0, replacing whatever was there.
        java.util.HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(hammer);
        if (!leftovers.isEmpty()) {
            player.getInventory().setItem(0, hammer);
        }

        currentHammerHolder = player.getUniqueId();
        hammerGiven = true;

        String title = messageManager.getMessage("hammer.received-title");
        String subtitle = messageManager.getMessage("hammer.received-subtitle");
        messageManager.sendTitle(player, title, subtitle, 10, 70, 20);

        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Gave Hierarchy Hammer to " + player.getName());
        }
    }

    public void removeHammer(@NotNull Player player) {
        if (!isEnabled()) {
            return;
        }

        // Checked before removal so the messages go out only when something was actually taken.
        boolean hadHammer = hasHammer(player);
        removeAllHammersFromPlayer(player);

        if (hadHammer) {
            messageManager.sendMessage(player, "hammer.dropped");

            String title = messageManager.getMessage("hammer.dropped");
            String subtitle = messageManager.getMessage("hammer.dropped-subtitle");
            messageManager.sendTitle(player, title, subtitle, 10, 70, 20);

            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Removed Hierarchy Hammer from " + player.getName());
            }
        }

        // The holder is cleared whenever this player was the holder, even if they had no hammer on
        // them.
        if (currentHammerHolder != null && currentHammerHolder.equals(player.getUniqueId())) {
            currentHammerHolder = null;
        }
    }

    /**
     * Only clears the in-memory holder; an offline player's inventory cannot be edited here, so a
     * hammer they carry stays until a later purge while they are online.
     */
    public void removeHammerOffline(@NotNull UUID uuid) {
        if (currentHammerHolder != null && currentHammerHolder.equals(uuid)) {
            currentHammerHolder = null;

            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Cleared hammer holder for offline player: " + uuid);
            }
        }
    }

    public void updateHammerHolder() {
        if (!isEnabled()) {
            return;
        }

        UUID rank1Player = null;
        // Takes the first entry with rank 1 in the map's iteration order.
        for (Map.Entry<UUID, Integer> entry : rankManager.getAllRanks().entrySet()) {
            if (entry.getValue() == 1) {
                rank1Player = entry.getKey();
                break;
            }
        }

        // Runs before the null check, so when nobody holds rank 1 every online player loses every
        // hammer.
        purgeAllDuplicates(rank1Player);

        if (rank1Player == null) {
            currentHammerHolder = null;
            return;
        }

        // Recorded even when the player is offline, in which case no item is given now.
        currentHammerHolder = rank1Player;

        Player newHolder = Bukkit.getPlayer(rank1Player);

        if (newHolder != null && newHolder.isOnline()) {
            if (isAutoGiveEnabled()) {
                // giveHammer purges again with the same UUID, so that pass finds nothing more to
                // remove.
                giveHammer(newHolder);
            } else {
                messageManager.sendMessage(newHolder, "hammer.new-rank-one");
            }
        }
    }

    public boolean shouldHaveHammer(@NotNull UUID uuid) {
        if (!isEnabled()) {
            return false;
        }

        // Asks RankManager directly instead of reading currentHammerHolder, so the answer follows
        // rank data even when that field is stale.
        Integer rank = rankManager.getRank(uuid);
        return rank != null && rank == 1;
    }

    @Nullable
    public UUID getCurrentHammerHolder() {
        return currentHammerHolder;
    }

    /**
     * Unlike giveHammer, this skips the auto-give check, has no slot-0 fallback for a full
     * inventory and leaves hammerGiven unchanged.
     */
    public void adminGiveHammer(@NotNull Player player) {
        if (!isEnabled()) {
            return;
        }

        purgeAllDuplicates(player.getUniqueId());

        if (!hasHammer(player)) {
            ItemStack hammer = createHammer();
            player.getInventory().addItem(hammer);
        }

        currentHammerHolder = player.getUniqueId();

        String title = messageManager.getMessage("hammer.received-title");
        String subtitle = messageManager.getMessage("hammer.received-subtitle");
        messageManager.sendTitle(player, title, subtitle, 10, 70, 20);

        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Admin gave Hierarchy Hammer to " + player.getName());
        }
    }

    private void removeAllHammersFromPlayer(@NotNull Player player) {
        org.bukkit.inventory.PlayerInventory inventory = player.getInventory();

        // Clears every indexed slot, then checks the off-hand and cursor separately; debug logging
        // happens on every call, whether or not anything was removed.
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && isHierarchyHammer(item)) {
                inventory.setItem(i, null);
            }
        }

        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (offhand != null && isHierarchyHammer(offhand)) {
            player.getInventory().setItemInOffHand(null);
        }

        ItemStack cursor = player.getItemOnCursor();
        if (cursor != null && isHierarchyHammer(cursor)) {
            player.setItemOnCursor(null);
        }

        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Wiped all hammers from " + player.getName());
        }
    }
}
