package dev.solsavia.locatorbarapi.event;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before the locator bar game rule of a world is set. Cancelling it leaves the rule as it is.
 */
public class WorldLocatorBarToggleEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final World world;
    private final boolean enabled;
    private boolean cancelled;

    public WorldLocatorBarToggleEvent(World world, boolean enabled) {
        this.world = world;
        this.enabled = enabled;
    }

    public World getWorld() { return world; }

    /** The value the rule is being set to. */
    public boolean isEnabled() { return enabled; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
