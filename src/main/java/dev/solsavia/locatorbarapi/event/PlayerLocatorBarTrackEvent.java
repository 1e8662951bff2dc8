package dev.solsavia.locatorbarapi.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a target first appears on a holder's locator bar. Cancelling it keeps the target
 * off the bar for this update.
 */
public class PlayerLocatorBarTrackEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player holder;
    private final Player target;
    private boolean cancelled;

    public PlayerLocatorBarTrackEvent(Player holder, Player target) {
        this.holder = holder;
        this.target = target;
    }

    /** The player whose locator bar shows the target. */
    public Player getHolder() { return holder; }

    public Player getTarget() { return target; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
