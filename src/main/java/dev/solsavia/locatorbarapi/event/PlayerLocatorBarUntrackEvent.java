package dev.solsavia.locatorbarapi.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a target is removed from a viewer's locator bar. Informational: the removal happens
 * either way.
 */
public class PlayerLocatorBarUntrackEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player viewer;
    private final Player target;
    private final UUID targetId;

    public PlayerLocatorBarUntrackEvent(Player viewer, Player target, UUID targetId) {
        this.viewer = viewer;
        this.target = target;
        this.targetId = targetId;
    }

    public Player getViewer() { return viewer; }

    /** The removed target, or null when it is no longer online. */
    public Player getTarget() { return target; }

    public UUID getTargetId() { return targetId; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
