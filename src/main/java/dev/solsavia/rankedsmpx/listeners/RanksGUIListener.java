/*
 * Locks two chest GUIs, recognised by their window titles, and turns clicks in the management GUI
 * into rank edits. onInventoryClick cancels every click in either GUI. In the management GUI it
 * then checks permission and the clicked inventory, and sends bottom-row clicks to
 * handleControlButton and player-head clicks to handlePlayerHeadClick. Each head edit goes through
 * the plugin's rank manager, then applyRankChanges for every affected UUID. refreshGUI then closes
 * the view and reruns the manage command a couple of ticks later, so the GUI is rebuilt from the
 * updated ranks.
 */
package dev.solsavia.rankedsmpx.listeners;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.discord.RoleSyncManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RanksGUIListener implements Listener {
    
    private final RankedSMPXPlugin plugin;
    private final MessageManager messageManager;
    
    /**
     * Exact titles tried first by the two GUI checks; any other title falls back to the looser
     * substring tests after colour codes are stripped.
     */
    private static final String RANKS_GUI_TITLE = "§6§lTᴏᴘ §e§l20 §6§lRᴀɴᴋᴇᴅ §e§lPʟᴀʏᴇʀs";
    private static final String MANAGEMENT_GUI_TITLE = "§6§lRᴀɴᴋ §e§lMᴀɴᴀɢᴇᴍᴇɴᴛ";
    
    public RanksGUIListener(@NotNull RankedSMPXPlugin plugin, @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }
    
    /**
     * Runs at HIGHEST priority and also receives already-cancelled events, so the cancellation
     * here is applied last and whatever earlier listeners decided.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(@NotNull InventoryClickEvent event) {
        InventoryView view = event.getView();
        String title = view.getTitle();
        
        // Handle ranks GUI - simple cancellation for view-only
        if (isRanksGUI(title)) {
            event.setCancelled(true);
            if (event.isShiftClick()) {
                event.setCancelled(true);
            }
            return;
        }
        
        // Handle management GUI
        if (isManagementGUI(title)) {
            event.setCancelled(true);
            if (event.isShiftClick()) {
                event.setCancelled(true);
            }
            
            // The event is already cancelled at this point, so a non-player clicker or a missing
            // permission stops only the editing, not the lock on the items.
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            
            if (!player.hasPermission("rankedsmp.gui")) {
                player.closeInventory();
                messageManager.sendMessage(player, "general.no-permission");
                return;
            }
            
            // Clicks in the player's own inventory below the GUI stay cancelled but edit nothing;
            // only slots of the top inventory count as buttons.
            if (event.getClickedInventory() == null || !event.getClickedInventory().equals(view.getTopInventory())) {
                return;
            }
            
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;
            
            int slot = event.getSlot();
            
            // Control row buttons (slot 45 and up)
            if (slot >= 45) {
                handleControlButton(player, clicked, slot);
                return;
            }
            
            // Player head clicks
            if (clicked.getType() == Material.PLAYER_HEAD) {
                handlePlayerHeadClick(player, clicked, event.getClick());
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(@NotNull InventoryDragEvent event) {
        // Dragging is cancelled separately because a drag fires InventoryDragEvent rather than a
        // click event, and could otherwise place items into the GUI.
        InventoryView view = event.getView();
        String title = view.getTitle();
        
        if (isRanksGUI(title) || isManagementGUI(title)) {
            event.setCancelled(true);
        }
    }
    
    private boolean isRanksGUI(@NotNull String title) {
        if (title.equals(RANKS_GUI_TITLE)) return true;
        // Removes Minecraft formatting codes (a section sign followed by 0-9, a-f or k-o, r) so
        // that colours do not break up the words being searched for.
        String plainTitle = title.replaceAll("§[0-9a-fk-or]", "");
        return plainTitle.contains("ᴛᴏᴘ") || plainTitle.contains("ʀᴀɴᴋᴇᴅ") || plainTitle.contains("ᴘʟᴀʏᴇʀs") ||
               plainTitle.contains("Top") && plainTitle.contains("20") && plainTitle.contains("Ranked") && plainTitle.contains("Players");
    }
    
    private boolean isManagementGUI(@NotNull String title) {
        if (title.equals(MANAGEMENT_GUI_TITLE)) return true;
        String plainTitle = title.replaceAll("§[0-9a-fk-or]", "");
        return plainTitle.contains("ʀᴀɴᴋ") || plainTitle.contains("ᴍᴀɴᴀɢᴇᴍᴇɴᴛ") || 
               (plainTitle.contains("Rank") && plainTitle.contains("Management"));
    }
    
    private void handleControlButton(@NotNull Player player, @NotNull ItemStack item, int slot) {
        // Only slots 45 (close) and 49 (refresh) do anything; clicks on other control-row slots
        // fall through the switch silently.
        switch (slot) {
            case 45 -> {
                player.closeInventory();
                player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps("§7GUI closed."));
            }
            case 49 -> {
                player.closeInventory();
                // The command is run one tick later so that it reopens the GUI after the close has
                // been processed.
                SchedulerUtil.runLater(plugin, () -> player.performCommand("rsmp manage"), 1L);
                player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps("§aRefreshing..."));
            }
        }
    }
    
    private void handlePlayerHeadClick(@NotNull Player player, @NotNull ItemStack head, @NotNull ClickType clickType) {
        // The target is taken from the skull's owning player, so a head without SkullMeta or
        // without an owner is ignored.
        if (!(head.getItemMeta() instanceof SkullMeta meta)) return;
        
        OfflinePlayer target = meta.getOwningPlayer();
        if (target == null) return;
        
        UUID targetUUID = target.getUniqueId();
        Integer currentRank = plugin.getRankManager().getRank(targetUUID);
        
        // The rank is read again at click time, because the GUI may be stale; for example the
        // player's rank could have been removed since the view was opened.
        if (currentRank == null) {
            player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps("§cPlayer no longer has a rank!"));
            return;
        }
        
        String targetName = target.getName() != null ? target.getName() : "Unknown";
        int totalRanks = plugin.getConfigManager().getTotalRanks();
        
        // Left moves up one place, right moves down one place, shift-left jumps to #1 and
        // shift-right removes the rank; any other click type does nothing.
        switch (clickType) {
            case LEFT -> {
                // Promote (lower rank number = higher position)
                if (currentRank == 1) {
                    player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps("§c" + targetName + " is already Rank #1!"));
                    return;
                }
                
                int newRank = currentRank - 1;
                // If someone holds the target slot, the two players trade places. For example,
                // left-clicking a player at #5 while another holds #4 gives the target #4 and the
                // holder #5. Both UUIDs then get applyRankChanges.
                UUID occupantUUID = findPlayerWithRank(newRank);
                
                if (occupantUUID != null && !occupantUUID.equals(targetUUID)) {
                    // Swap with occupant instead of conflict
                    plugin.getRankManager().swapRanks(targetUUID, occupantUUID);
                    applyRankChanges(targetUUID);
                    applyRankChanges(occupantUUID);
                    
                    OfflinePlayer occupant = Bukkit.getOfflinePlayer(occupantUUID);
                    String occupantName = occupant.getName() != null ? occupant.getName() : "Unknown";
                    player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps(
                        "§aSwapped ranks: §e" + targetName + " §a(#" + currentRank + " → #" + newRank + ") ↔ " +
                        "§e" + occupantName + " §a(#" + newRank + " → #" + currentRank + ")"
                    ));
                } else {
                    plugin.getRankManager().setRank(targetUUID, newRank);
                    applyRankChanges(targetUUID);
                    player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps(
                        "§aPromoted §e" + targetName + " §afrom §6#" + currentRank + " §ato §6#" + newRank
                    ));
                }
                refreshGUI(player);
            }
            
            case RIGHT -> {
                // Demote (higher rank number = lower position)
                if (currentRank >= totalRanks) {
                    player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps("§c" + targetName + " is already at the lowest rank!"));
                    return;
                }
                
                int newRank = currentRank + 1;
                UUID occupantUUID = findPlayerWithRank(newRank);
                
                if (occupantUUID != null && !occupantUUID.equals(targetUUID)) {
                    // Swap with occupant instead of conflict
                    plugin.getRankManager().swapRanks(targetUUID, occupantUUID);
                    applyRankChanges(targetUUID);
                    applyRankChanges(occupantUUID);
                    
                    OfflinePlayer occupant = Bukkit.getOfflinePlayer(occupantUUID);
                    String occupantName = occupant.getName() != null ? occupant.getName() : "Unknown";
                    player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps(
                        "§aSwapped ranks: §e" + targetName + " §a(#" + currentRank + " → #" + newRank + ") ↔ " +
                        "§e" + occupantName + " §a(#" + newRank + " → #" + currentRank + ")"
                    ));
                } else {
                    plugin.getRankManager().setRank(targetUUID, newRank);
                    applyRankChanges(targetUUID);
                    player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps(
                        "§cDemoted §e" + targetName + " §cfrom §6#" + currentRank + " §cto §6#" + newRank
                    ));
                }
                refreshGUI(player);
            }
            
            case SHIFT_LEFT -> {
                // Set to #1 - swap with current #1 if exists
                if (currentRank == 1) {
                    player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps("§c" + targetName + " is already Rank #1!"));
                    return;
                }
                
                // The current #1 holder takes the target's old position. For example, shift-left
                // on #7 swaps the holder of #1 down to #7 rather than shifting everyone in
                // between.
                UUID occupantUUID = findPlayerWithRank(1);
                
                if (occupantUUID != null && !occupantUUID.equals(targetUUID)) {
                    // Swap with #1 player instead of conflict
                    plugin.getRankManager().swapRanks(targetUUID, occupantUUID);
                    applyRankChanges(targetUUID);
                    applyRankChanges(occupantUUID);
                    
                    OfflinePlayer occupant = Bukkit.getOfflinePlayer(occupantUUID);
                    String occupantName = occupant.getName() != null ? occupant.getName() : "Unknown";
                    player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps(
                        "§aSwapped ranks: §e" + targetName + " §a(#" + currentRank + " → §6§l#1§a) ↔ " +
                        "§e" + occupantName + " §a(§6§l#1 §a→ #" + currentRank + ")"
                    ));
                } else {
                    plugin.getRankManager().setRank(targetUUID, 1);
                    applyRankChanges(targetUUID);
                    player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps(
                        "§aSet §e" + targetName + " §ato §6§l#1 §a(was #" + currentRank + ")"
                    ));
                }
                refreshGUI(player);
            }
            
            case SHIFT_RIGHT -> {
                // Remove rank - no conflict check needed
                plugin.getRankManager().removeRank(targetUUID);
                applyRankChanges(targetUUID);
                player.sendMessage(messageManager.getPrefix() + messageManager.applySmallCaps(
                    "§cRemoved rank from §e" + targetName + " §c(was #" + currentRank + ")"
                ));
                refreshGUI(player);
            }
        }
    }
    
    @Nullable
    private UUID findPlayerWithRank(int rank) {
        // Linear scan of the whole rank map; it returns the first UUID whose value equals the rank
        // in the map's iteration order, or null when the position is free. The Integer value is
        // unboxed, so equal numbers match even when they are different objects.
        for (Map.Entry<UUID, Integer> entry : plugin.getRankManager().getAllRanks().entrySet()) {
            if (entry.getValue() == rank) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Reapplies everything derived from a rank for one UUID, reading the rank after the change: a
     * present rank reapplies health, an absent one resets it.
     */
    private void applyRankChanges(@NotNull UUID uuid) {
        Player onlinePlayer = Bukkit.getPlayer(uuid);
        Integer newRank = plugin.getRankManager().getRank(uuid);
        
        // Health, extra inventory and TAB updates need a live Player, so they happen only when the
        // UUID is online. The hammer and Discord updates below run for offline players too.
        if (onlinePlayer != null) {
            if (newRank != null) {
                plugin.getHealthManager().applyHealth(onlinePlayer);
            } else {
                plugin.getHealthManager().resetHealth(onlinePlayer);
            }
            // Extra inventory is removed for any online player whose rank changed, whether the
            // player was promoted, demoted or unranked.
            plugin.getInventoryManager().removeExtraInventory(uuid);
            if (plugin.getTabIntegration() != null) {
                plugin.getTabIntegration().updatePlayer(onlinePlayer);
            }
        }
        
        // Update Hierarchy Hammer holder
        plugin.getHierarchyHammerManager().updateHammerHolder();
        
        // Sync Discord role
        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
            RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
            if (roleSyncManager != null) {
                // newRank may be null here, which is how a rank removal is passed on to the role
                // sync.
                roleSyncManager.syncPlayerRole(uuid, newRank);
            }
        }
    }
    
    private void refreshGUI(@NotNull Player player) {
        player.closeInventory();
        // The two-tick delay lets the rank changes and the close settle before the manage command
        // rebuilds the GUI.
        SchedulerUtil.runLater(plugin, () -> player.performCommand("rsmp manage"), 2L);
    }
}
