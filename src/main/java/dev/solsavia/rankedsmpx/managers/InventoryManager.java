/*
 * Keeps a per-player extra inventory whose usable size comes from the player's rank through
 * ConfigManager, and stores it in the extra_inventories table. openExtraInventory checks config,
 * combat tags, the per-player lock and rank, then reuses or builds a cached Inventory. It fills
 * slots past the usable count with barrier items, loads saved items into it and opens it. Saves
 * write each non-barrier item with its slot index, through Bukkit object streams and Base64, with
 * a -1 end marker; loadInventory reads that format back. The other paths drop items on death, on
 * rank loss or at the next join, and copy an admin's view back into the owner's inventory. All
 * state sits in ConcurrentHashMaps keyed by UUID.
 */
package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InventoryManager {

    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final ConfigManager configManager;
    /**
     * Live inventories keyed by owner UUID. Entries are added by openExtraInventory and
     * createExtraInventory, removed on quit, rank removal, drop on join and removeExtraInventory,
     * and walked by saveAllInventories.
     */
    private final Map<UUID, Inventory> extraInventories;
    /**
     * Owner UUID to the time in milliseconds when a lock was taken. An entry older than
     * LOCK_TIMEOUT counts as expired and is dropped or taken over.
     */
    private final Map<UUID, Long> inventoryLocks = new ConcurrentHashMap<>();
    /**
     * Last string from calculateChecksum, set on open and on saveInventory; here it is only
     * compared to decide whether to write a debug log line.
     */
    private final Map<UUID, String> inventoryChecksums = new ConcurrentHashMap<>();
    /**
     * Time of each owner's last saveInventory call that went through, used for the SAVE_DEBOUNCE
     * check.
     */
    private final Map<UUID, Long> lastSaveTime = new ConcurrentHashMap<>();
    /**
     * Time of the last tagCombat call per player; isInCombat measures the combat window from it.
     */
    private final Map<UUID, Long> combatTags = new ConcurrentHashMap<>();
    
    // Track which player's inventory an admin is currently viewing
    private final Map<UUID, UUID> adminViewingSessions = new ConcurrentHashMap<>();
    
    // Track the actual inventory instance being viewed by admins
    private final Map<UUID, Inventory> adminViewingInventories = new ConcurrentHashMap<>();
    /**
     * Milliseconds a lock stays valid, so a lock never released is ignored after 3 seconds.
     */
    private static final long LOCK_TIMEOUT = 3000;
    /**
     * Milliseconds within which a repeated saveInventory for the same player is skipped.
     */
    private static final long SAVE_DEBOUNCE = 50;
    /**
     * Only stores collaborators and creates the cache; no inventory exists for a player until one
     * is opened, created or loaded.
     */
    public InventoryManager(@NotNull RankedSMPXPlugin plugin, @NotNull RankManager rankManager,
            @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.configManager = configManager;
        this.extraInventories = new ConcurrentHashMap<>();
    }

    /**
     * A lock counts only while it is younger than LOCK_TIMEOUT. Example: taken at 1000, checked at
     * 3500 gives 2500 < 3000, so locked; checked at 4200 gives 3200, so the stale entry is removed
     * with a warning and the result is false.
     */
    private boolean isInventoryLocked(@NotNull UUID uuid) {
        long now = System.currentTimeMillis();
        Long lockTime = inventoryLocks.get(uuid);

        if (lockTime != null) {
            if (now - lockTime < LOCK_TIMEOUT) {
                return true;
            }

            inventoryLocks.remove(uuid);
            plugin.getLogger().warning("Removed expired lock for " + uuid);
        }

        return false;
    }

    /**
     * putIfAbsent claims the lock in one atomic step when no entry exists. An existing entry is
     * overwritten only when strictly older than LOCK_TIMEOUT, so an entry exactly 3000 ms old is
     * still refused here.
     */
    private boolean acquireLock(@NotNull UUID uuid) {
        long now = System.currentTimeMillis();
        Long existing = inventoryLocks.putIfAbsent(uuid, now);

        if (existing != null) {
            if (now - existing > LOCK_TIMEOUT) {
                inventoryLocks.put(uuid, now);
                plugin.getLogger().warning("Forced lock acquisition for " + uuid + " (expired lock)");
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Removes the entry whoever took it; every path that acquires the lock in this class reaches a
     * call to this.
     */
    private void releaseLock(@NotNull UUID uuid) {
        inventoryLocks.remove(uuid);
    }

    /**
     * Each call restarts the combat window from now.
     */
    public void tagCombat(@NotNull UUID uuid) {
        combatTags.put(uuid, System.currentTimeMillis());
    }

    /**
     * Always false while the config flag is off (default false), whatever tags exist. The duration
     * is read in seconds (default 10) and turned into milliseconds. Example: tagged at 0 and
     * checked at 10500 gives 10500 > 10000, so the tag is removed and the result is false; at
     * exactly 10000 the player is still in combat.
     */
    public boolean isInCombat(@NotNull UUID uuid) {
        if (!configManager.getConfig().getBoolean("inventory.combat.disabled-during-combat", false)) {
            return false;
        }

        Long combatTime = combatTags.get(uuid);
        if (combatTime == null) {
            return false;
        }

        int combatDuration = configManager.getConfig().getInt("inventory.combat.combat-duration", 10) * 1000;
        long elapsed = System.currentTimeMillis() - combatTime;

        if (elapsed > combatDuration) {
            combatTags.remove(uuid);
            return false;
        }

        return true;
    }
    /**
     * Does not check the disabled flag. Integer division truncates toward zero: tagged 3400 ms ago
     * with a 10 s window gives 6600 / 1000 = 6. An expired tag gives a negative value, clamped to
     * 0.
     */
    public int getRemainingCombatTime(@NotNull UUID uuid) {
        Long combatTime = combatTags.get(uuid);
        if (combatTime == null) {
            return 0;
        }

        int combatDuration = configManager.getConfig().getInt("inventory.combat.combat-duration", 10) * 1000;
        long elapsed = System.currentTimeMillis() - combatTime;
        int remaining = (int) ((combatDuration - elapsed) / 1000);

        return Math.max(0, remaining);
    }

    public void removeCombatTag(@NotNull UUID uuid) {
        combatTags.remove(uuid);
    }

    /**
     * Builds a plain text fingerprint rather than a hash, made from slot, material and amount
     * only. Items that differ only in meta give the same string. Example: 5 diamonds in slot 0 and
     * nothing else gives "0:DIAMOND:5;", and an empty or all-barrier inventory gives "".
     */
    private String calculateChecksum(@NotNull Inventory inv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && !item.getType().isAir() && item.getType() != Material.BARRIER) {
                sb.append(i).append(":").append(item.getType()).append(":").append(item.getAmount()).append(";");
            }
        }
        return sb.toString();
    }

    /**
     * The checks run in a fixed order: feature enabled, combat, lock, rank, slot count. Only after
     * all of them is the inventory built or reused and shown.
     */
    public void openExtraInventory(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        
        // The player gets no message here; the reason is only logged when debug is on.
        if (!configManager.isInventoryEnabled()) {
            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Extra inventory is disabled in config");
            }
            return;
        }

        // Checked before the lock so a player in combat never takes the lock.
        if (isInCombat(uuid)) {
            int remaining = getRemainingCombatTime(uuid);
            plugin.getMessageManager().sendLegacyMessage(player,
                    "&c&lIN COMBAT! &7You cannot open your extra inventory for &e" + remaining + "s&7.");
            return;
        }
        // Besides refusing a held lock, this clears an expired one so the acquireLock call below
        // can succeed.
        if (isInventoryLocked(uuid)) {
            plugin.getMessageManager().sendLegacyMessage(player,
                "&c&lPLEASE WAIT! &7Your inventory is being processed.");
            return;
        }

        // Can still fail if another caller claimed the lock between the check above and this call.
        if (!acquireLock(uuid)) {
            plugin.getMessageManager().sendLegacyMessage(player,
                "&c&lPLEASE WAIT! &7Your inventory is being processed.");
            return;
        }

        // Every exit from this block, normal or by exception, releases the lock taken above.
        try {
            Integer rank = rankManager.getRank(uuid);

            // A missing rank or any value above 10 is refused; all values up to 10 go on.
            if (rank == null || rank > 10) {
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info(player.getName() + " cannot access extra inventory (rank: " + rank + ")");
                }
                plugin.getMessageManager().sendLegacyMessage(player,
                    "&c&lNO ACCESS! &7Only ranks 1-10 can use extra inventory.");
                releaseLock(uuid);
                return;
            }

            int requestedSlots = configManager.getExtraSlots(rank);

            // Zero or negative slots ends here without a message to the player.
            if (requestedSlots <= 0) {
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info(player.getName() + " has no extra slots configured for rank " + rank);
                }
                releaseLock(uuid);
                return;
            }

            // Round up to nearest 9 for Bukkit inventory size (minimum 9 slots, maximum 54 slots = 6 rows)
            int inventorySize = ((requestedSlots + 8) / 9) * 9;
            // Example: 20 slots gives (28 / 9) * 9 = 27, leaving 7 barrier slots. 60 gives 63,
            // clamped to 54, and since 60 is not below 54 no barriers are placed.
            if (inventorySize > 54) {
                inventorySize = 54;
            }

            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Opening extra inventory for " + player.getName() + 
                    " (Rank " + rank + "): " + requestedSlots + " usable slots, " + 
                    inventorySize + " total slots, " + (inventorySize - requestedSlots) + " barriers");
            }

            // A cached inventory is reused as it is when its size still matches; only a change of
            // size leads to a rebuild.
            Inventory existingInv = extraInventories.get(uuid);
            ItemStack[] oldContents = null;
            
            if (existingInv != null && existingInv.getSize() != inventorySize) {
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info("Rank changed for " + player.getName() + 
                        ", recreating inventory (old size: " + existingInv.getSize() + 
                        ", new size: " + inventorySize + ")");
                }

                // The old contents are written first so that loadInventory, run while building the
                // new inventory, reads them back and places items that do not fit the copied
                // range.
                saveInventoryInternal(uuid, existingInv);

                // Clones are taken so the new inventory shares no stacks with the discarded one;
                // barrier slots stay null.
                oldContents = new ItemStack[existingInv.getSize()];
                for (int i = 0; i < existingInv.getSize(); i++) {
                    ItemStack item = existingInv.getItem(i);
                    if (item != null && item.getType() != Material.BARRIER) {
                        oldContents[i] = item.clone();
                    }
                }
                
                // Removing the entry makes computeIfAbsent below build a fresh inventory at the
                // new size.
                extraInventories.remove(uuid);
                existingInv = null;
            }

            // Effectively final copies so the lambda below can read them.
            final int finalRequestedSlots = requestedSlots;
            final int finalInventorySize = inventorySize;
            final ItemStack[] finalOldContents = oldContents;

            // The builder runs only when no inventory is cached for this UUID, and its result is
            // stored. Inside it, old items are copied first, then barriers placed, then saved
            // items loaded, so loadInventory sees the barriers.
            Inventory inv = extraInventories.computeIfAbsent(uuid, u -> {
                Inventory newInv = Bukkit.createInventory(null, finalInventorySize,
                        plugin.getMessageManager().applySmallCaps("&bExtra Inventory &7(" + finalRequestedSlots + " slots)"));

                if (finalOldContents != null) {
                    // Only the first finalRequestedSlots positions are copied; items in old slots
                    // at or past that index are not placed by this loop but by loadInventory below,
                    // in free slots.
                    int transferSlots = Math.min(finalOldContents.length, finalRequestedSlots);
                    for (int i = 0; i < transferSlots; i++) {
                        if (finalOldContents[i] != null) {
                            newInv.setItem(i, finalOldContents[i]);
                        }
                    }
                    
                    if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                        plugin.getLogger().info("Transferred items from old inventory to new inventory");
                    }
                }

                // Barriers fill every slot from the usable count up to the size. Example: 20
                // usable of 27 gives barriers in slots 20 to 26.
                if (finalRequestedSlots < finalInventorySize) {
                    ItemStack barrier = new ItemStack(Material.BARRIER);
                    ItemMeta meta = barrier.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(plugin.getMessageManager().applySmallCaps("&c&lLOCKED SLOT"));
                        meta.setLore(List.of(
                                plugin.getMessageManager().applySmallCaps("&7This slot is locked"),
                                plugin.getMessageManager().applySmallCaps("&7Rank up to unlock more slots!")
                        ));
                        barrier.setItemMeta(meta);
                    }

                    for (int i = finalRequestedSlots; i < finalInventorySize; i++) {
                        newInv.setItem(i, barrier);
                    }
                    
                    if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                        plugin.getLogger().info("Added " + (finalInventorySize - finalRequestedSlots) + 
                            " barrier blocks to slots " + finalRequestedSlots + "-" + (finalInventorySize - 1));
                    }
                }

                // On a first open this is what fills the inventory from the database; on a
                // rebuild, saved items go to the same slots again or into free ones.
                loadInventory(u, newInv);
                return newInv;
            });

            // Stores the contents at open time as the baseline that saveInventory compares
            // against.
            String checksum = calculateChecksum(inv);
            inventoryChecksums.put(uuid, checksum);

            // Released before the view opens, so the lock covers only building the inventory.
            releaseLock(uuid);

            player.openInventory(inv);
            
        } catch (Exception e) {
            releaseLock(uuid);
            plugin.getLogger().severe("Error opening inventory for " + player.getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Null until an inventory has been built for this UUID.
     */
    @Nullable
    public Inventory getExtraInventory(@NotNull UUID uuid) {
        return extraInventories.get(uuid);
    }

    /**
     * Same access rule as openExtraInventory (enabled, rank up to 10, positive slots), without the
     * combat or lock checks.
     */
    public boolean hasExtraInventory(@NotNull Player player) {
        if (!configManager.isInventoryEnabled())
            return false;
        Integer rank = rankManager.getRank(player.getUniqueId());
        return rank != null && rank <= 10 && configManager.getExtraSlots(rank) > 0;
    }

    /**
     * Does not look at whether the feature is enabled; any player outside the rank rule gets 0.
     */
    public int getExtraSlots(@NotNull Player player) {
        Integer rank = rankManager.getRank(player.getUniqueId());
        if (rank != null && rank <= 10) {
            return configManager.getExtraSlots(rank);
        }
        return 0;
    }

    /**
     * Runs only when inventory.drop-on-death is true (default true). Each non-barrier stack drops
     * at the player's location, the inventory is cleared and saved, and barriers are then placed
     * again for the current rank.
     */
    public void dropExtraInventory(@NotNull Player player) {
        if (!plugin.getConfig().getBoolean("inventory.drop-on-death", true)) {
            return;
        }

        Inventory inv = extraInventories.get(player.getUniqueId());
        if (inv == null) return;

        for (ItemStack item : inv.getContents()) {
            if (item != null && !item.getType().isAir() && item.getType() != Material.BARRIER) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }

        // clear also removes the barriers, which is why they are placed again below.
        inv.clear();
        // Saved while empty, so the stored row no longer holds the dropped items.
        saveInventory(player.getUniqueId());

        // The inventory keeps its size; only the barrier slots are recomputed from the current
        // rank's slot count.
        Integer rank = rankManager.getRank(player.getUniqueId());
        if (rank != null && rank <= 10) {
            int requestedSlots = configManager.getExtraSlots(rank);
            int inventorySize = inv.getSize();

            if (requestedSlots < inventorySize) {
                ItemStack barrier = new ItemStack(Material.BARRIER);
                ItemMeta meta = barrier.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(plugin.getMessageManager().applySmallCaps("&c&lLOCKED SLOT"));
                    meta.setLore(List.of(
                            plugin.getMessageManager().applySmallCaps("&7This slot is locked"),
                            plugin.getMessageManager().applySmallCaps("&7Rank up to unlock more slots!")
                    ));
                    barrier.setItemMeta(meta);
                }

                for (int i = requestedSlots; i < inventorySize; i++) {
                    inv.setItem(i, barrier);
                }
            }
        }
    }

    /**
     * Unlike the death path there is no config check. The cache entry is removed after saving the
     * empty inventory, so a later open builds a new one.
     */
    public void dropExtraInventoryOnRankRemoval(@NotNull Player player) {
        Inventory inv = extraInventories.get(player.getUniqueId());
        if (inv == null)
            return;

        for (ItemStack item : inv.getContents()) {
            if (item != null && !item.getType().isAir() && item.getType() != Material.BARRIER) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }

        inv.clear();
        saveInventory(player.getUniqueId());
        extraInventories.remove(player.getUniqueId());

        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Dropped extra inventory items for " + player.getName() + " (rank removed)");
        }
    }

    public void markForDropOnJoin(@NotNull UUID uuid) {
        // An existing row only gets the flag set and keeps its contents, so they can be dropped on join.
        String sql = plugin.getDatabaseManager().isMySql() ?
            "INSERT INTO extra_inventories (uuid, contents, last_updated, drop_on_join) VALUES (?, '', ?, 1) ON DUPLICATE KEY UPDATE drop_on_join=1" :
            "INSERT INTO extra_inventories (uuid, contents, last_updated, drop_on_join) VALUES (?, '', ?, 1) ON CONFLICT(uuid) DO UPDATE SET drop_on_join=1";
        
        // A new row gets empty contents and the flag set; the values are the UUID string and the
        // current time.
        plugin.getDatabaseManager().executeUpdate(sql, uuid.toString(), System.currentTimeMillis());
        
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Marked extra inventory for drop on join for UUID: " + uuid);
        }
    }

    /**
     * True only when a row exists and its flag is 1. A missing row or any database error gives
     * false, with errors logged.
     */
    public boolean shouldDropOnJoin(@NotNull UUID uuid) {
        String sql = "SELECT drop_on_join FROM extra_inventories WHERE uuid = ?";
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, uuid.toString());
            ResultSet rs = stmt.executeQuery();
            
            if (rs.next()) {
                return rs.getInt("drop_on_join") == 1;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to check drop_on_join for " + uuid + ": " + e.getMessage());
        }
        
        return false;
    }

    /**
     * Loads the saved items into a temporary inventory, drops each stack at the player, then
     * clears the stored contents and the flag in one update.
     */
    public void dropExtraInventoryOnJoin(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        
        // 54 is the largest size built in this class, so every saved slot from a 54-slot inventory
        // fits directly. The temporary inventory has no barriers, so none are skipped.
        Inventory tempInv = Bukkit.createInventory(null, 54, "Temp");
        loadInventory(uuid, tempInv);
        
        int droppedCount = 0;
        for (ItemStack item : tempInv.getContents()) {
            if (item != null && !item.getType().isAir() && item.getType() != Material.BARRIER) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
                droppedCount++;
            }
        }
        
        // The row is kept; only its contents are emptied and the flag reset to 0.
        plugin.getDatabaseManager().executeUpdate(
            "UPDATE extra_inventories SET contents = '', drop_on_join = 0 WHERE uuid = ?",
            uuid.toString()
        );
        
        // Removes any cached inventory so the next open loads the now empty row.
        extraInventories.remove(uuid);
        
        // The count is of stacks, not single items; no message is sent when nothing was stored.
        if (droppedCount > 0) {
            plugin.getMessageManager().sendLegacyMessage(player,
                "&c&lRANK REMOVED! &7Your extra inventory items have been dropped (" + droppedCount + " items).");
        }
        
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Dropped " + droppedCount + " extra inventory items for " + 
                player.getName() + " on join (rank was removed while offline)");
        }
    }

    /**
     * Skipped when the last save through here was under 50 ms ago. Example: saved at 1000, a call
     * at 1030 returns at once, and a call at 1060 saves. The checksum comparison only decides a
     * debug line; the write happens either way.
     */
    public void saveInventory(@NotNull UUID uuid) {
        long now = System.currentTimeMillis();
        Long lastSave = lastSaveTime.get(uuid);

        if (lastSave != null && (now - lastSave) < SAVE_DEBOUNCE) {
            return;
        }

        Inventory inv = extraInventories.get(uuid);
        if (inv == null)
            return;

        String oldChecksum = inventoryChecksums.get(uuid);
        String newChecksum = calculateChecksum(inv);

        // There is no old checksum before the first open or save, so no line is logged then.
        if (oldChecksum != null && !oldChecksum.equals(newChecksum)) {
            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Inventory changed for " + uuid + ", saving new state");
            }
        }

        // Writes on the calling thread; the debounce time and checksum are updated only after it
        // returns.
        saveInventoryInternal(uuid, inv);

        inventoryChecksums.put(uuid, newChecksum);
        lastSaveTime.put(uuid, now);
    }

    /**
     * Does not update lastSaveTime or inventoryChecksums, so it neither causes nor is affected by
     * the saveInventory debounce.
     */
    public void saveInventoryAsync(@NotNull UUID uuid) {
        Inventory inv = extraInventories.get(uuid);
        if (inv == null)
            return;

        // A copy taken now, on the calling thread, so the async task never reads the live
        // inventory while it is being changed.
        final Inventory invSnapshot = Bukkit.createInventory(null, inv.getSize());
        invSnapshot.setContents(inv.getContents());

        // The database write runs in a task handed to SchedulerUtil.runAsync, using only the
        // snapshot.
        SchedulerUtil.runAsync(plugin, () -> {
            saveInventoryInternal(uuid, invSnapshot);

            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Async saved inventory for " + uuid);
            }
        });
    }

    /**
     * Writes the inventory size, then a slot index and ItemStack for each real item, then -1. Air
     * and barriers are left out, so barriers are never stored and are rebuilt from rank on each
     * build.
     */
    private void saveInventoryInternal(@NotNull UUID uuid, @NotNull Inventory inv){
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {

            int usableSize = 0;
            Integer rank = rankManager.getRank(uuid);
            if (rank != null) {
                usableSize = configManager.getExtraSlots(rank);
            }

            // loadInventory reads this header but places items by their own slot index.
            dataOutput.writeInt(inv.getSize());  
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack item = inv.getItem(i);

                if (item != null && item.getType() != Material.BARRIER && !item.getType().isAir()) {
                    dataOutput.writeInt(i);
                    dataOutput.writeObject(item);
                }
            }

            // The -1 marker ends the list; loadInventory reads pairs until it meets it.
            dataOutput.writeInt(-1);
            dataOutput.flush();

            // Base64 turns the binary stream into text for the contents column.
            String serialized = Base64.getEncoder().encodeToString(outputStream.toByteArray());

            // In SQLite, INSERT OR REPLACE deletes the conflicting row and inserts a new one, so
            // columns not listed, such as drop_on_join, take their column defaults. The MySQL form
            // only updates contents and last_updated.
            String sql = plugin.getDatabaseManager().isMySql() ?
                    "INSERT INTO extra_inventories (uuid, contents, last_updated) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE contents=VALUES(contents), last_updated=VALUES(last_updated)"
                    : "INSERT OR REPLACE INTO extra_inventories (uuid, contents, last_updated) VALUES (?, ?, ?)";

            plugin.getDatabaseManager().executeUpdate(sql, uuid.toString(), serialized, System.currentTimeMillis());

            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Saved extra inventory for " + uuid + " (" + serialized.length() + " bytes)");
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save inventory for " + uuid + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Adds saved items to the target without clearing it first, so existing items stay unless a
     * saved item takes their slot.
     */
    public void loadInventory(@NotNull UUID uuid, @NotNull Inventory targetInv) {
        String sql = "SELECT contents FROM extra_inventories WHERE uuid = ?";

        try (Connection conn = plugin.getDatabaseManager().getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, uuid.toString());
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                String contents = rs.getString("contents");
                // Empty contents, as written by markForDropOnJoin and dropExtraInventoryOnJoin,
                // leave the target unchanged.
                if (contents != null && !contents.isEmpty()) {

                    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(contents));
                            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {

                        // Read only to move past the header.
                        int savedSize = dataInput.readInt();

                        int slot;
                        int loadedCount = 0;
                        // A stream that ends before the -1 marker throws, which goes to the catch
                        // below.
                        while ((slot = dataInput.readInt()) != -1) {
                            ItemStack item = (ItemStack) dataInput.readObject();

                            // A slot that already holds a barrier keeps it. Barriers must
                            // therefore be placed before this call for locked slots to stay
                            // locked. An item whose slot is locked or past the target size (the
                            // rank now has fewer slots) takes the first free slot instead; what
                            // finds none is dropped at its owner.
                            ItemStack currentItem = slot < targetInv.getSize() ? targetInv.getItem(slot) : null;
                            // Example: a 27-slot inventory with 20 usable slots, and an item saved
                            // at slot 25. Slot 25 holds a barrier, so addItem puts the item in the
                            // first free slot among 0 to 19. The leftovers it returns are dropped
                            // only when the owner is online.
                            if (slot >= targetInv.getSize() || (currentItem != null && currentItem.getType() == Material.BARRIER)) {
                                Player owner = Bukkit.getPlayer(uuid);
                                for (ItemStack left : targetInv.addItem(item).values()) {
                                    if (owner != null) owner.getWorld().dropItemNaturally(owner.getLocation(), left);
                                }
                                continue;
                            }

                            targetInv.setItem(slot, item);
                            // Counts only items placed at their saved slot, not redirected ones.
                            loadedCount++;
                        }

                        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                            plugin.getLogger()
                                    .info("Loaded extra inventory for " + uuid + " (" + loadedCount + " items)");
                        }
                        
                    } catch (Exception e) {
                        plugin.getLogger()
                                .warning("Failed to deserialize inventory for " + uuid + ": " + e.getMessage());

                        // Base64 output uses letters, digits, '+', '/' and '=', never ':' or a
                        // newline. So only text in the older colon format goes to the legacy
                        // loader.
                        if (!contents.contains("\n") && contents.contains(":")) {
                            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                                plugin.getLogger().info("Attempting legacy load for " + uuid);
                            }
                            loadLegacyInventory(uuid, contents, targetInv);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A database error leaves the target as it was and is only logged.
            plugin.getLogger().warning("Failed to load inventory for " + uuid + ": " + e.getMessage());
        }
    }

    /**
     * Does nothing when no inventory is cached for this UUID.
     */
    public void loadInventory(@NotNull UUID uuid) {
        Inventory inv = extraInventories.get(uuid);
        if (inv != null) {
            loadInventory(uuid, inv);
        }
    }

    /**
     * Reads comma-separated entries of the form slot:MATERIAL:amount, with an optional
     * ":name:text" display name. Example: "3:STONE:16" puts 16 stone in slot 3.
     */
    private void loadLegacyInventory(@NotNull UUID uuid, String contents, @NotNull Inventory inv) {
        String[] items = contents.split(",");
        for (String itemData : items) {
            if (!itemData.isEmpty()) {
                String[] parts = itemData.split(":");
                // Entries with fewer than three parts are skipped without a log line.
                if (parts.length >= 3) {
                    try {
                        // A bad number or unknown material throws into the catch below; only that
                        // entry is lost and the others still load.
                        int slot = Integer.parseInt(parts[0]);
                        Material material = Material.valueOf(parts[1]);
                        int amount = Integer.parseInt(parts[2]);

                        ItemStack item = new ItemStack(material, amount);

                        if (parts.length > 4 && parts[3].equals("name")) {
                            ItemMeta meta = item.getItemMeta();
                            if (meta != null) {
                                meta.setDisplayName(parts[4].replace("\\:", ":"));
                                item.setItemMeta(meta);
                            }
                        }

                        // Unlike the main loader, an item whose slot is past the size or holds a
                        // barrier is not placed anywhere.
                        if (slot < inv.getSize()) {
                            ItemStack currentItem = inv.getItem(slot);
                            if (currentItem == null || currentItem.getType() != Material.BARRIER) {
                                inv.setItem(slot, item);
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to restore legacy item: " + itemData);
                    }
                }
            }
        }
    }

    /**
     * Also removes barrier slots and does not save; a later save stores an empty inventory.
     */
    public void clearInventory(@NotNull UUID uuid) {
        Inventory inv = extraInventories.get(uuid);
        if (inv != null) {
            inv.clear();
        }
    }

    public void removeExtraInventory(@NotNull UUID uuid) {
        // An open extra inventory is closed first, so its close saves it and ends the open state.
        Inventory open = extraInventories.get(uuid);
        Player holder = Bukkit.getPlayer(uuid);
        // Closes only when the player's top inventory is this exact extra inventory.
        if (open != null && holder != null && holder.getOpenInventory().getTopInventory().equals(open)) holder.closeInventory();
        extraInventories.remove(uuid);
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Removed extra inventory for UUID: " + uuid);
        }
    }

    /**
     * Each save goes through saveInventory, so a player saved under 50 ms earlier is skipped.
     */
    public void saveAllInventories() {
        if (extraInventories.isEmpty())
            return;

        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("Saving all extra inventories (" + extraInventories.size() + ")...");
        }

        // ConcurrentHashMap key sets do not throw if entries are added or removed during the loop.
        for (UUID uuid : extraInventories.keySet()) {
            saveInventory(uuid);
        }
    }

    /**
     * Saves while the inventory is still cached, then drops all per-player lock, debounce and
     * checksum state, so the next join starts fresh from the database.
     */
    public void clearInventoryOnQuit(@NotNull UUID uuid) {
        saveInventory(uuid);

        extraInventories.remove(uuid);
        inventoryLocks.remove(uuid);
        lastSaveTime.remove(uuid);
        inventoryChecksums.remove(uuid);
    }

    /**
     * Acts only when the open top inventory is this player's extra inventory and hasExtraInventory
     * now says no. It saves before closing.
     */
    public void forceCloseIfNoAccess(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        Inventory extraInv = extraInventories.get(uuid);

        if (extraInv != null && player.getOpenInventory().getTopInventory().equals(extraInv)) {
            if (!hasExtraInventory(player)) {
                saveInventory(uuid);
                player.closeInventory();
                plugin.getMessageManager().sendLegacyMessage(player,
                    "&c&lACCESS REVOKED! &7Your rank changed and you no longer have access to extra inventory.");
                plugin.getLogger().warning("Force closed inventory for " + player.getName() + " (access revoked)");
            }
        }
    }

    /**
     * Same test as isInventoryLocked without the warning, but with a strict greater-than, so a
     * lock exactly 3000 ms old still counts as held here.
     */
    public boolean isLocked(@NotNull UUID uuid) {
        Long lockTime = inventoryLocks.get(uuid);
        if (lockTime == null)
            return false;

        long now = System.currentTimeMillis();
        if (now - lockTime > LOCK_TIMEOUT) {
            inventoryLocks.remove(uuid);
            return false;
        }

        return true;
    }

    /**
     * Returns the map's live key view, not a copy: later changes to the map show in it, and
     * removing from it removes the inventory from the cache.
     */
    public Set<UUID> getAllExtraInventoryUUIDs() {
        return extraInventories.keySet();
    }
    
    /**
     * Track that an admin is viewing a player's inventory
     */
    public void trackAdminViewing(@NotNull UUID adminUUID, @NotNull UUID targetUUID, @NotNull Inventory viewInventory) {
        // Replaces any earlier session for this admin; both maps are always set and cleared
        // together.
        adminViewingSessions.put(adminUUID, targetUUID);
        adminViewingInventories.put(adminUUID, viewInventory);
    }
    
    /**
     * Stop tracking admin viewing session
     */
    public void stopTrackingAdminViewing(@NotNull UUID adminUUID) {
        adminViewingSessions.remove(adminUUID);
        adminViewingInventories.remove(adminUUID);
    }
    
    /**
     * Check if an admin is currently viewing someone's inventory
     */
    public boolean isAdminViewing(@NotNull UUID adminUUID) {
        return adminViewingSessions.containsKey(adminUUID);
    }
    
    /**
     * Get the UUID of the player whose inventory is being viewed by admin
     */
    @Nullable
    public UUID getAdminViewingTarget(@NotNull UUID adminUUID) {
        return adminViewingSessions.get(adminUUID);
    }
    
    /**
     * Get the inventory being viewed by an admin
     */
    @Nullable
    public Inventory getAdminViewingInventory(@NotNull UUID adminUUID) {
        return adminViewingInventories.get(adminUUID);
    }
    
    /**
     * Check if a player's inventory is currently being viewed by an admin
     */
    public boolean isBeingViewedByAdmin(@NotNull UUID targetUUID) {
        // Scans every session, so its cost grows with the number of admins viewing.
        return adminViewingSessions.containsValue(targetUUID);
    }
    
    /**
     * Get the admin UUID who is viewing the target's inventory
     */
    @Nullable
    public UUID getAdminViewingPlayer(@NotNull UUID targetUUID) {
        // When several admins view the same target, which one is returned depends on map iteration
        // order.
        for (Map.Entry<UUID, UUID> entry : adminViewingSessions.entrySet()) {
            if (entry.getValue().equals(targetUUID)) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Save changes from admin viewing session to the target player's inventory,
     * leaving locked barrier slots untouched
     */
    public void saveAdminViewingChanges(@NotNull UUID adminUUID) {
        UUID targetUUID = adminViewingSessions.get(adminUUID);
        Inventory viewInv = adminViewingInventories.get(adminUUID);
        
        if (targetUUID == null || viewInv == null) {
            return;
        }
        
        // The monitor makes admin saves run one at a time, and the target's lock keeps other
        // locked operations off the target meanwhile.
        synchronized (this) {
            if (isInventoryLocked(targetUUID)) {
                plugin.getLogger().warning("Cannot save admin viewing changes for " + targetUUID + 
                    " (inventory locked by another operation)");
                return;
            }
            
            if (!acquireLock(targetUUID)) {
                plugin.getLogger().warning("Cannot save admin viewing changes for " + targetUUID + 
                    " (failed to acquire lock)");
                return;
            }
            
            try {
                Inventory targetInv = extraInventories.get(targetUUID);
                
                if (targetInv == null) {
                    Integer rank = rankManager.getRank(targetUUID);
                    // A cached inventory is used whatever the rank; only when none is cached is a
                    // rank of at least 1 required to build one.
                    if (rank == null || rank <= 0) {
                        plugin.getLogger().warning("Cannot save admin viewing changes for " + targetUUID + 
                            " (no rank or invalid rank)");
                        return;
                    }
                    
                    // The inventory is built with barriers only and without loading saved
                    // contents, so the copy below sets every usable slot from the view.
                    targetInv = createExtraInventory(targetUUID, rank);
                }
                
                // Only slots present in both are copied. A null in the view empties that target
                // slot, while target barrier slots are never overwritten. Example: a 54-slot view
                // and a 27-slot target copy slots 0 to 26.
                for (int i = 0; i < Math.min(viewInv.getSize(), targetInv.getSize()); i++) {
                    ItemStack item = viewInv.getItem(i);
                    
                    ItemStack targetItem = targetInv.getItem(i);
                    if (targetItem == null || targetItem.getType() != Material.BARRIER) {
                        targetInv.setItem(i, item);
                    }
                }
                
                // Writes directly, bypassing the saveInventory debounce and without updating the
                // stored checksum.
                saveInventoryInternal(targetUUID, targetInv);
                
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info("Saved admin viewing changes for " + targetUUID + 
                        " (admin: " + adminUUID + ")");
                }
            } finally {
                // Also runs after the early return for an invalid rank, so the lock is always
                // freed.
                releaseLock(targetUUID);
            }
        }
    }
    
    /**
     * Create a new extra inventory with barrier blocks based on rank
     */
    @NotNull
    public Inventory createExtraInventory(@NotNull UUID uuid, int rank) {
        // Uses the same rounding and clamping as openExtraInventory. Example: 12 slots gives 18
        // total, with barriers in 12 to 17. The result replaces any cached inventory for this
        // UUID.
        int requestedSlots = configManager.getExtraSlots(rank);
        int inventorySize = ((requestedSlots + 8) / 9) * 9;
        if (inventorySize > 54) {
            inventorySize = 54;
        }
        
        Inventory inv = Bukkit.createInventory(null, inventorySize,
            plugin.getMessageManager().applySmallCaps("&bExtra Inventory &7(" + requestedSlots + " slots)"));
        
        if (requestedSlots < inventorySize) {
            ItemStack barrier = new ItemStack(Material.BARRIER);
            ItemMeta meta = barrier.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getMessageManager().applySmallCaps("&c&lLOCKED SLOT"));
                meta.setLore(List.of(
                    plugin.getMessageManager().applySmallCaps("&7This slot is locked"),
                    plugin.getMessageManager().applySmallCaps("&7Rank up to unlock more slots!")
                ));
                barrier.setItemMeta(meta);
            }
            
            for (int i = requestedSlots; i < inventorySize; i++) {
                inv.setItem(i, barrier);
            }
        }
        
        extraInventories.put(uuid, inv);
        
        return inv;
    }
    
    /**
     * Save the given items directly to the database, used for migration
     */
    public void saveInventoryFromMigration(@NotNull UUID uuid, @NotNull ItemStack[] items) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {
            
            // Uses the same stream format as saveInventoryInternal, with the array length as the
            // header. Only null and air are skipped here, so barriers in the array are stored too.
            dataOutput.writeInt(items.length);
            
            for (int i = 0; i < items.length; i++) {
                ItemStack item = items[i];
                if (item != null && !item.getType().isAir()) {
                    dataOutput.writeInt(i);
                    dataOutput.writeObject(item);
                }
            }
            
            dataOutput.writeInt(-1);
            dataOutput.flush();
            
            String serialized = Base64.getEncoder().encodeToString(outputStream.toByteArray());
            
            // New rows get drop_on_join 0. In MySQL an existing row keeps its flag, while SQLite's
            // REPLACE writes the row anew with the flag at 0.
            String sql = plugin.getDatabaseManager().isMySql() ?
                "INSERT INTO extra_inventories (uuid, contents, last_updated, drop_on_join) VALUES (?, ?, ?, 0) ON DUPLICATE KEY UPDATE contents=VALUES(contents), last_updated=VALUES(last_updated)" :
                "INSERT OR REPLACE INTO extra_inventories (uuid, contents, last_updated, drop_on_join) VALUES (?, ?, ?, 0)";
            
            plugin.getDatabaseManager().executeUpdate(sql, uuid.toString(), serialized, System.currentTimeMillis());
            
            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Migrated inventory for " + uuid);
            }
            
        } catch (Exception e) {
            // Failures are logged per player and not thrown, so the caller's migration goes on
            // with the next player.
            plugin.getLogger().severe("Failed to migrate inventory for " + uuid + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
}
