// Stand-in for Minecraft's Connection: a player's netty channel. Here a real EmbeddedChannel whose
// pipeline holds the server's "encoder" (packet -> bytes) and, at the wire end, "client", which reads
// the bytes back as the game client would and shows each change on the player's locator bar: a track, an
// untrack of an icon it holds, an update that moves or recolours one.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.world.waypoints.TrackedWaypoint;
import net.minecraft.world.waypoints.Waypoint;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Connection {
    public final Channel channel;

    /** view receives one line per change the client shows. */
    public Connection(Consumer<String> view) {
        channel = new EmbeddedChannel();
        channel.pipeline().addLast("client", new ClientView(view));
        channel.pipeline().addLast("encoder", new Encoder());
    }

    public void send(Packet packet) {
        synchronized (channel) {
            channel.writeAndFlush(packet);
        }
    }

    /** Turns packets into bytes, as the server's encoder does. */
    private static final class Encoder extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (!(msg instanceof Packet packet)) {
                ctx.write(msg, promise);
                return;
            }
            ByteBuf buf = ctx.alloc().buffer();
            packet.write(buf);
            ctx.write(buf, promise);
        }
    }

    /** The other end of the wire: decodes what arrives and shows what changes on the locator bar. */
    private static final class ClientView extends ChannelOutboundHandlerAdapter {
        private final Consumer<String> view;
        /** Waypoint id -> what the bar shows for it. */
        private final Map<Object, String> bar = new ConcurrentHashMap<>();

        ClientView(Consumer<String> view) { this.view = view; }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (msg instanceof ByteBuf buf) {
                try {
                    ClientboundTrackedWaypointPacket packet = ClientboundTrackedWaypointPacket.read(buf);
                    Object id = packet.waypoint().id().left().<Object>map(u -> u).orElseGet(() -> packet.waypoint().id().right().orElseThrow());
                    String shows = describe(packet.waypoint());
                    boolean changed = switch (packet.operation()) {
                        case TRACK -> { bar.put(id, shows); yield true; }
                        case UPDATE -> !shows.equals(bar.put(id, shows));
                        case UNTRACK -> bar.remove(id) != null;
                    };
                    if (changed) view.accept(packet.operation().name() + " " + shows);
                } finally {
                    buf.release();
                }
            }
            promise.setSuccess();
        }

        private static String describe(TrackedWaypoint wp) {
            StringBuilder line = new StringBuilder(wp.id().left().map(ClientView::name).orElseGet(() -> wp.id().right().orElseThrow()));
            if (wp.position() != null) {
                Waypoint.Icon icon = wp.icon();
                line.append(' ').append(wp.position().getX()).append(',').append(wp.position().getY()).append(',').append(wp.position().getZ())
                        .append(' ').append(icon.color.map(c -> String.format("#%06X", c & 0xFFFFFF)).orElse("none"))
                        .append(' ').append(icon.style.substring(icon.style.indexOf(':') + 1));
            }
            return line.toString();
        }

        /** A player's waypoint shows as the player's name, as the client knows it; others by id. */
        private static String name(UUID id) {
            Player player = Bukkit.getPlayer(id);
            return player != null ? player.getName() : id.toString();
        }
    }
}
