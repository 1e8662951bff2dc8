// Stand-in for Minecraft's ServerWaypointManager: connects the players of one world to each other's
// locator bar (when the locatorBar rule is on and both waypoint ranges reach), sending a track packet
// on connect, an update when a connected player moves and an untrack packet on disconnect.
package net.minecraft.server.waypoints;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Vec3i;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket.Operation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.waypoints.TrackedWaypoint;
import net.minecraft.world.waypoints.Waypoint;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

public class ServerWaypointManager {
    private final ServerLevel level;
    /**
     * Only players transmit and receive here; in Minecraft, other living entities can carry a
     * waypoint too.
     */
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    /** Receiver -> the players whose waypoint it holds. */
    private final Map<ServerPlayer, Set<ServerPlayer>> connections = new HashMap<>();

    public ServerWaypointManager(ServerLevel level) { this.level = level; }

    public synchronized void addPlayer(ServerPlayer player) {
        players.add(player);
        remakeConnections();
    }

    public synchronized void removePlayer(ServerPlayer player) {
        players.remove(player);
        Set<ServerPlayer> held = connections.remove(player);
        if (held != null) held.forEach(t -> disconnect(player, t));
        connections.forEach((receiver, held2) -> { if (held2.remove(player)) disconnect(receiver, player); });
    }

    public synchronized void breakAllConnections() {
        connections.forEach((receiver, held) -> held.forEach(t -> disconnect(receiver, t)));
        connections.clear();
    }

    public synchronized void remakeConnections() {
        if (!level.getGameRules().get(GameRules.LOCATOR_BAR)) return;
        for (ServerPlayer receiver : players) {
            for (ServerPlayer transmitter : players) {
                if (receiver != transmitter && inRange(receiver.getBukkitEntity(), transmitter.getBukkitEntity())
                        && connections.computeIfAbsent(receiver, k -> new LinkedHashSet<>()).add(transmitter)) {
                    receiver.connection.send(position(Operation.TRACK, transmitter));
                }
            }
        }
    }

    /** The player moved: each receiver holding its waypoint is sent the new position. */
    public synchronized void updatePlayer(ServerPlayer player) {
        // Unlike Minecraft, which re-checks range on a move and makes or breaks connections, this
        // stub only sends updates to receivers that already hold the waypoint.
        connections.forEach((receiver, held) -> { if (held.contains(player)) receiver.connection.send(position(Operation.UPDATE, player)); });
    }

    private static ClientboundTrackedWaypointPacket position(Operation operation, ServerPlayer transmitter) {
        Player t = transmitter.getBukkitEntity();
        Location l = t.getLocation();
        // This is always an exact block position with the default icon here, whereas Minecraft
        // uses the transmitter's own icon and sends only a chunk or a direction for farther
        // transmitters.
        return new ClientboundTrackedWaypointPacket(operation, TrackedWaypoint.setPosition(
                t.getUniqueId(), Waypoint.Icon.NULL, new Vec3i(l.getBlockX(), l.getBlockY(), l.getBlockZ())));
    }

    private static void disconnect(ServerPlayer receiver, ServerPlayer transmitter) {
        receiver.connection.send(new ClientboundTrackedWaypointPacket(Operation.UNTRACK,
                TrackedWaypoint.empty(transmitter.getBukkitEntity().getUniqueId())));
    }

    private boolean inRange(Player receiver, Player transmitter) {
        if (!receiver.isOnline() || !transmitter.isOnline()
                || !level.getWorld().equals(receiver.getWorld()) || !level.getWorld().equals(transmitter.getWorld())) return false;
        double distance = receiver.getLocation().distance(transmitter.getLocation());
        return distance < range(receiver, Attribute.WAYPOINT_RECEIVE_RANGE)
                && distance < range(transmitter, Attribute.WAYPOINT_TRANSMIT_RANGE);
    }

    private static double range(Player player, Attribute attribute) {
        AttributeInstance instance = player.getAttribute(attribute);
        return instance == null ? 0 : instance.getValue();
    }
}
