package dev.solsavia.locatorbarapi;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Cancels outbound waypoint packets for viewers who must not see a waypoint.
 *
 * A handler is added to each viewer's Netty outbound pipeline; every
 * {@code ClientboundTrackedWaypointPacket} written to the viewer is checked
 * against {@link LocatorBarManager#shouldCancel} and dropped before encoding
 * when the manager says so.
 *
 * Target extraction:
 *   ClientboundTrackedWaypointPacket.waypoint() -> TrackedWaypoint
 *   TrackedWaypoint.id() -> Either.left() -> Optional
 *   packet operation(): UNTRACK|REMOVE vs the rest.
 */
public final class LocatorBarFilter {

    /**
     * Pipeline name of the filter handler. inject and remove look it up by this name, so a second
     * inject on the same channel adds nothing.
     */
    static final String HANDLER_NAME = "locatorbar-encoder";

    // ---- Reflection cache ----
    private static Class<?> craftPlayerClass;
    private static Method getHandle;          // CraftPlayer -> ServerPlayer
    private static Field spConnectionField;   // ServerPlayer.connection
    private static Field listenerConnectionField; // ServerCommonPacketListenerImpl.connection
    private static Field channelField;        // Connection.channel

    private static Class<?> waypointPacketClass;
    private static Method packetWaypoint;     // -> TrackedWaypoint
    private static Method packetOperation;    // -> Operation enum
    private static Class<?> opEnumClass;
    private static Object opUntrack;
    private static Method twId;               // TrackedWaypoint.id() -> Either
    private static Method eitherLeft;         // Either.left() -> Optional

    /**
     * Resolution runs once per class load. After a failure, available stays false and failReason
     * keeps the first error; later calls never retry.
     */
    private static boolean initialized = false;
    private static boolean available = false;
    private static String failReason = "";

    /**
     * One entry per viewer UUID. A later inject for the same viewer overwrites the entry; remove
     * drops it.
     */
    private static final ConcurrentHashMap<UUID, ChannelHandler> handlers = new ConcurrentHashMap<>();

    private LocatorBarFilter() {}

    public static boolean isAvailable() { ensureInit(); return available; }

    public static String getFailReason() { return failReason; }

    /**
     * Resolves the path from a Bukkit Player to its Netty channel and the waypoint packet
     * accessors. Any missing class, method or field makes the whole filter unavailable.
     */
    private static void ensureInit() {
        if (initialized) return;
        initialized = true;
        try {
            String cb = Bukkit.getServer().getClass().getPackage().getName();
            craftPlayerClass = Class.forName(cb + ".entity.CraftPlayer");
            getHandle = craftPlayerClass.getMethod("getHandle");

            Class<?> serverPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            spConnectionField = serverPlayerClass.getField("connection");
            // The packet listener's Connection is read through the field
            // declared on ServerCommonPacketListenerImpl.
            Class<?> commonListener = Class.forName("net.minecraft.server.network.ServerCommonPacketListenerImpl");
            listenerConnectionField = commonListener.getField("connection");
            Class<?> connectionClass = Class.forName("net.minecraft.network.Connection");
            channelField = connectionClass.getField("channel");

            waypointPacketClass = Class.forName("net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket");
            packetWaypoint = waypointPacketClass.getMethod("waypoint");
            packetOperation = waypointPacketClass.getMethod("operation");
            opEnumClass = Class.forName("net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket$Operation");
            opUntrack = resolveEnumLocal(opEnumClass, new String[] { "UNTRACK", "REMOVE" });

            Class<?> trackedWaypointClass = Class.forName("net.minecraft.world.waypoints.TrackedWaypoint");
            twId = trackedWaypointClass.getMethod("id");
            Class<?> eitherClass = Class.forName("com.mojang.datafixers.util.Either");
            eitherLeft = eitherClass.getMethod("left");

            available = true;
        } catch (Throwable t) {
            available = false;
            failReason = t.getClass().getSimpleName() + ": "
                    + (t.getMessage() == null ? "" : t.getMessage());
        }
    }

    /**
     * CraftPlayer -> ServerPlayer -> packet listener -> Connection -> Channel. Throws if any step
     * fails; every caller catches it.
     */
    private static Channel getChannel(Player player) throws Exception {
        Object sp = getHandle.invoke(player);
        Object listener = spConnectionField.get(sp);
        Object connection = listenerConnectionField.get(listener);
        return (Channel) channelField.get(connection);
    }

    public static void inject(Player viewer) {
        ensureInit();
        if (!available) return;
        try {
            Channel channel = getChannel(viewer);
            ChannelPipeline pipeline = channel.pipeline();
            if (pipeline.get(HANDLER_NAME) != null) return; // already injected

            List<String> names = pipeline.names();
            // The handler goes after "outbound_config" when that stage exists, otherwise after
            // "encoder": outbound packets pass the tail side first, so it sees packet objects before
            // they become bytes. If neither name is present, addAfter throws, the catch swallows it,
            // and the viewer stays unfiltered.
            String base = names.contains("outbound_config") ? "outbound_config" : "encoder";
            ChannelHandler handler = new LocatorBarOutboundHandler(viewer.getUniqueId());
            handlers.put(viewer.getUniqueId(), handler);
            pipeline.addAfter(base, HANDLER_NAME, handler);
        } catch (Throwable ignored) { }
    }

    public static void remove(Player viewer) {
        ensureInit();
        if (!available) return;
        try {
            Channel channel = getChannel(viewer);
            ChannelPipeline pipeline = channel.pipeline();
            if (pipeline.get(HANDLER_NAME) != null) {
                pipeline.remove(HANDLER_NAME);
            }
            // The map entry is dropped even when no handler was found in the pipeline.
            handlers.remove(viewer.getUniqueId());
        } catch (Throwable ignored) { }
    }

    /** Removes the handler from every online player's pipeline. */
    public static void removeAll() {
        ensureInit();
        if (!available) return;
        for (Player p : Bukkit.getOnlinePlayers()) remove(p);
    }

    /**
     * Case-insensitive match. The first constant, in declaration order, that equals any candidate
     * wins. Returns null if none match, and isUntrack then always returns false.
     */
    private static Object resolveEnumLocal(Class<?> enumClass, String[] candidates) {
        for (Object c : enumClass.getEnumConstants()) {
            for (String name : candidates) {
                if (((Enum<?>) c).name().equalsIgnoreCase(name)) return c;
            }
        }
        return null;
    }

    /**
     * Returns the UUID on the left side of the waypoint id. Returns null when the id holds the
     * right side or any reflective call fails, and shouldCancel is then called with a null id.
     */
    private static UUID extractId(Object packet) {
        try {
            Object tw = packetWaypoint.invoke(packet);
            Object either = twId.invoke(tw);
            Object opt = eitherLeft.invoke(either);
            // The Optional methods are looked up on the runtime class because the result comes
            // back as a plain Object.
            if (!Boolean.TRUE.equals(opt.getClass().getMethod("isPresent").invoke(opt))) return null;
            return (UUID) opt.getClass().getMethod("get").invoke(opt);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean isUntrack(Object packet) {
        try {
            Object op = packetOperation.invoke(packet);
            return opUntrack != null && opUntrack.equals(op);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A dropped message is never forwarded, so no later handler releases it. The reference is
     * released here instead, and any failure is ignored.
     */
    private static void release(Object msg) {
        try {
            Class<?> util = Class.forName("io.netty.util.ReferenceCountUtil");
            util.getMethod("release", Object.class).invoke(null, msg);
        } catch (Throwable ignored) { }
    }

    /** Outbound write hook: drops waypoint packets LocatorBarManager suppressed. */
    private static final class LocatorBarOutboundHandler extends ChannelOutboundHandlerAdapter {
        private final UUID viewer;

        LocatorBarOutboundHandler(UUID viewer) { this.viewer = viewer; }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            try {
                // Only waypoint packets are inspected. Every other message, and everything when
                // resolution failed, goes straight to ctx.write.
                if (available && waypointPacketClass.isInstance(msg)) {
                    UUID id = extractId(msg);
                    boolean untrack = isUntrack(msg);
                    LocatorBarManager mgr = LocatorBarManager.get();
                    if (mgr != null && mgr.shouldCancel(viewer, id, untrack)) {
                        release(msg); // the packet is dropped, not passed on
                        // The promise is completed so that code waiting on the write future sees
                        // success, even though nothing was sent.
                        try { promise.setSuccess(); } catch (Throwable ignored) { }
                        return;
                    }
                }
            } catch (Throwable ignored) {
                // Never break the stream over a hook failure; pass through.
            }
            // Reached for passed packets and after any failure in the check, so a hook error never
            // stalls the stream.
            ctx.write(msg, promise);
        }
    }
}
