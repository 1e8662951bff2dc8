/*
 * Carries a player's old and new locator bar mode to Bukkit listeners before the change is made.
 * Modes are plain strings, so listeners compare them as text, and any listener may set the
 * cancelled flag; the event itself only stores that flag for the code that fired it.
 */
package dev.solsavia.locatorbarapi.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player's locator bar mode changes (for example MANAGED to HIDDEN). Cancelling it
 * leaves the player unchanged.
 */
public class PlayerLocatorBarModeChangeEvent extends Event implements Cancellable {

    /**
     * One list is shared by every instance. Bukkit finds it through the static getHandlerList, so
     * both accessors must return this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String oldMode;
    private final String newMode;
    private boolean cancelled;

    public PlayerLocatorBarModeChangeEvent(Player player, String oldMode, String newMode) {
        this.player = player;
        this.oldMode = oldMode;
        this.newMode = newMode;
    }

    public Player getPlayer() { return player; }

    public String getOldMode() { return oldMode; }

    public String getNewMode() { return newMode; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
