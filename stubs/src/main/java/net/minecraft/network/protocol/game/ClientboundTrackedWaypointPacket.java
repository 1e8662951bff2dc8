// Stand-in for Minecraft's ClientboundTrackedWaypointPacket: tells a client to track, update or
// untrack one locator bar waypoint.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.waypoints.TrackedWaypoint;

public record ClientboundTrackedWaypointPacket(Operation operation, TrackedWaypoint waypoint) implements Packet {

    public enum Operation { TRACK, UNTRACK, UPDATE }

    @Override
    public void write(ByteBuf buf) {
        buf.writeByte(operation.ordinal());
        waypoint.write(buf);
    }

    public static ClientboundTrackedWaypointPacket read(ByteBuf buf) {
        return new ClientboundTrackedWaypointPacket(Operation.values()[buf.readByte()], TrackedWaypoint.read(buf));
    }
}
