// Stand-in for Minecraft's TrackedWaypoint: an id, an icon and a block position (none for an empty
// waypoint), written to and read from the wire.
package net.minecraft.world.waypoints;

import com.mojang.datafixers.util.Either;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.Vec3i;

/**
 * Unlike Minecraft's, this stub has no chunk or azimuth waypoints, only an exact position or none.
 */
public class TrackedWaypoint {
    private final Either<UUID, String> identifier;
    private final Waypoint.Icon icon;
    private final Vec3i position;

    private TrackedWaypoint(Either<UUID, String> identifier, Waypoint.Icon icon, Vec3i position) {
        this.identifier = identifier;
        this.icon = icon;
        this.position = position;
    }

    public static TrackedWaypoint setPosition(UUID id, Waypoint.Icon icon, Vec3i position) {
        return new TrackedWaypoint(Either.left(id), icon, position);
    }

    public static TrackedWaypoint empty(UUID id) {
        return new TrackedWaypoint(Either.left(id), Waypoint.Icon.NULL, null);
    }

    public Either<UUID, String> id() { return identifier; }
    public Waypoint.Icon icon() { return icon; }
    /** Null for an empty waypoint. */
    public Vec3i position() { return position; }

    /**
     * The layout here is this stub's own, a presence flag and then fixed four-byte ints, and it
     * differs from Minecraft's wire format.
     */
    public void write(ByteBuf buf) {
        UUID uuid = identifier.left().orElse(null);
        buf.writeBoolean(uuid != null);
        if (uuid != null) {
            buf.writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits());
        } else {
            writeString(buf, identifier.right().orElseThrow());
        }
        writeString(buf, icon.style);
        buf.writeBoolean(icon.color.isPresent());
        icon.color.ifPresent(buf::writeInt);
        buf.writeBoolean(position != null);
        if (position != null) buf.writeInt(position.getX()).writeInt(position.getY()).writeInt(position.getZ());
    }

    public static TrackedWaypoint read(ByteBuf buf) {
        Either<UUID, String> id = buf.readBoolean()
                ? Either.left(new UUID(buf.readLong(), buf.readLong()))
                : Either.right(readString(buf));
        Waypoint.Icon icon = new Waypoint.Icon();
        icon.style = readString(buf);
        if (buf.readBoolean()) icon.color = java.util.Optional.of(buf.readInt());
        Vec3i pos = buf.readBoolean() ? new Vec3i(buf.readInt(), buf.readInt(), buf.readInt()) : null;
        return new TrackedWaypoint(id, icon, pos);
    }

    /**
     * Strings carry a two-byte length here, whereas Minecraft's use a VarInt length prefix.
     */
    private static void writeString(ByteBuf buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.writeShort(bytes.length).writeBytes(bytes);
    }

    private static String readString(ByteBuf buf) {
        return buf.readCharSequence(buf.readUnsignedShort(), StandardCharsets.UTF_8).toString();
    }
}
