/*
 * Bukkit listener that runs at MONITOR priority, after other handlers have had their say on each
 * event. On join, world change and respawn it first adds LocatorBarFilter's outbound handler to
 * the player's connection and then forwards the event to LocatorBarManager. On quit and death it
 * only forwards. Every forward is skipped while LocatorBarManager.get() returns null.
 */
package dev.solsavia.locatorbarapi;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Injects the per-viewer outbound filter on join, world change and respawn,
 * and forwards player lifecycle events to LocatorBarManager.
 */
public final class PlayerConnectionListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        // The filter is added before the manager is told, so it is already in the pipeline when
        // the manager reacts to the join.
        LocatorBarFilter.inject(player);
        if (LocatorBarManager.get() != null) {
            LocatorBarManager.get().onPlayerJoin(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        if (LocatorBarManager.get() != null) {
            LocatorBarManager.get().onPlayerQuit(e.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player player = e.getPlayer();
        // inject returns early when the handler name is already in the pipeline, so calling it
        // again on world change or respawn adds no second handler.
        LocatorBarFilter.inject(player);
        if (LocatorBarManager.get() != null) {
            LocatorBarManager.get().onPlayerWorldChange(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        Player player = e.getPlayer();
        LocatorBarFilter.inject(player);
        if (LocatorBarManager.get() != null) {
            LocatorBarManager.get().onPlayerRespawn(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        if (LocatorBarManager.get() != null) {
            // For a death event, getEntity() is the player who died.
            LocatorBarManager.get().onPlayerDeath(e.getEntity());
        }
    }
}
