// Stand-in server: a player known by name and UUID who may be offline (a snapshot of the usercache record).
package org.bukkit.craftbukkit;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class CraftOfflinePlayer implements OfflinePlayer {
    private final CraftServer server;
    private final String name;
    private final UUID uuid;
    private final long firstPlayed;
    private final long lastSeen;
    final boolean op;

    CraftOfflinePlayer(CraftServer server, String name, UUID uuid, long firstPlayed, long lastSeen, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.firstPlayed = firstPlayed;
        this.lastSeen = lastSeen;
        this.op = op;
    }

    @Override public String getName() {
        Player p = getPlayer();
        return p != null ? p.getName() : name;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return getPlayer() != null; }
    /**
     * Played-before is read from the snapshot's first-played time, whereas CraftBukkit checks
     * whether the player's saved data file exists.
     */
    @Override public boolean hasPlayedBefore() { return firstPlayed > 0; }
    @Override public Player getPlayer() { return server.getPlayer(uuid); }
    @Override public boolean isOp() { return server.isOp(uuid); }
    @Override public void setOp(boolean value) { server.setOp(uuid, name, value); }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastSeen() { return isOnline() ? System.currentTimeMillis() : lastSeen; }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId()); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "CraftOfflinePlayer[UUID=" + uuid + "]"; }
}
