/*
 * Logs each respawn location and, one scheduled tick later, restores the player's state. It
 * removes any combat tag, has the health manager correct health, resends the inventory and
 * refreshes the tab list through whichever integrations are present.
 */
package dev.solsavia.rankedsmpx.listeners;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.HealthManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.jetbrains.annotations.NotNull;

public class PlayerRespawnListener implements Listener {
    
    private final RankedSMPXPlugin plugin;
    private final HealthManager healthManager;
    
    public PlayerRespawnListener(@NotNull RankedSMPXPlugin plugin, @NotNull HealthManager healthManager) {
        this.plugin = plugin;
        this.healthManager = healthManager;
    }
    
    /**
     * MONITOR only observes here; the handler does not change the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(@NotNull PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        
        World world = event.getRespawnLocation().getWorld();
        // A location without a world is logged as Unknown.
        String worldName = world != null ? world.getName() : "Unknown";
        plugin.getLogger().info("Player " + player.getName() + " respawning at: " + worldName + " " + event.getRespawnLocation().getBlockX() + ", " + event.getRespawnLocation().getBlockY() + ", " + event.getRespawnLocation().getBlockZ() + " (isBedSpawn: " + event.isBedSpawn() + ", isAnchorSpawn: " + event.isAnchorSpawn() + ")");
        // The work is deferred because the respawn event fires before the player has actually
        // respawned. The check inside skips players who left or died again in the meantime.
        SchedulerUtil.runLater(plugin, () -> {
            if (!player.isOnline() || player.isDead()) return;
            
            // Optional components may be absent, so each one is null-checked before use.
            if (plugin.getInventoryManager() != null) {
                plugin.getInventoryManager().removeCombatTag(player.getUniqueId());
            }
            
            healthManager.fixPlayerHealth(player);
            
            player.updateInventory();
            
            if (plugin.getTabIntegration() != null) {
                plugin.getTabIntegration().updatePlayer(player);
            }
            
            if (plugin.getVanillaTabManager() != null) {
                plugin.getVanillaTabManager().updatePlayer(player);
            }
        }, 1L);
    }
}
