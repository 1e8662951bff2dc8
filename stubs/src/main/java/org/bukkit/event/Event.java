// Stand-in for the Paper API: the base of all events.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean isAsync) { this.async = isAsync; }

    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }

    /** Fires this event through the server's plugin manager; true when it was not cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
