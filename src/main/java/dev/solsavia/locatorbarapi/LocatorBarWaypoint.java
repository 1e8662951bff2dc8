package dev.solsavia.locatorbarapi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Builds and sends {@code ClientboundTrackedWaypointPacket}s that place a
 * waypoint icon at an absolute block position on a viewer's locator bar.
 *
 * All NMS types are resolved reflectively; when resolution fails,
 * {@link #isAvailable()} is false and nothing is sent.
 */
public final class LocatorBarWaypoint {

    /**
     * Same once-only rule as the filter: after the first init, a failed resolution is never
     * retried.
     */
    private static boolean initialized = false;
    private static boolean available = false;
    private static String failReason = "";

    // --- Waypoint.Icon side ---
    private static Class<?> packetClass;
    private static Class<?> iconClass;
    private static Object nullIcon;
    private static Constructor<?> iconCtor;       // no-arg
    private static Constructor<?> icon2ArgCtor;   // (Optional<?>,Optional<?>) or (a,b)
    private static Field iconColorField;          // Waypoint.Icon.color
    private static Field iconStyleField;          // Waypoint.Icon.style

    // WaypointStyleAssets constants resolved via reflection.
    private static Class<?> waypointStyleAssetsClass;
    private static Object defaultStyle;   // WaypointStyleAssets.DEFAULT
    private static Object bowtieStyle;    // WaypointStyleAssets.BOWTIE

    // --- Vec3i / TrackedWaypoint ---
    private static Class<?> vec3iClass;
    private static Constructor<?> vec3iCtor;      // int,int,int
    private static Class<?> trackedWaypointClass;
    private static Method setPosition;            // TrackedWaypoint.setPosition(UUID, Icon, Vec3i)
    private static Method emptyWaypoint;          // TrackedWaypoint.empty(UUID) — UNTRACK payload

    // --- Operation enum + packet ---
    private static Class<?> opEnumClass;
    private static Object opTrack;
    private static Object opUpdate;
    private static Object opUntrack;
    private static Constructor<?> packetCtor;     // (Operation, TrackedWaypoint)

    // --- transport ---
    private static Method getHandle;              // CraftPlayer -> ServerPlayer
    private static Field connectionField;         // ServerPlayer.connection
    private static Method sendPacket;             // connection.send(Packet)

    private LocatorBarWaypoint() {}

    /**
     * Resolves the required pieces (Vec3i, TrackedWaypoint, Operation, packet constructor, send)
     * and throws if any is missing. The icon pieces are optional, each failure is swallowed on its
     * own, so available can be true while createIcon only ever returns NULL or null.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        try {
            packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket");

            iconClass = Class.forName("net.minecraft.world.waypoints.Waypoint$Icon");
            try { nullIcon = iconClass.getField("NULL").get(null); } catch (Throwable ignored) {}
            try { iconCtor = iconClass.getConstructor(); } catch (Throwable ignored) {}
            // Discover the 2-arg ctor generically; createIcon tries both
            // parameter orders.
            for (Constructor<?> c : iconClass.getConstructors()) {
                // Takes the first public two-argument constructor that getConstructors reports.
                // Its parameter order is not checked here.
                if (c.getParameterCount() == 2) { icon2ArgCtor = c; break; }
            }
            // color/style fields for the no-arg ctor fallback
            try { iconColorField = iconClass.getField("color"); iconColorField.setAccessible(true); } catch (Throwable ignored) {}
            try { iconStyleField = iconClass.getField("style"); iconStyleField.setAccessible(true); } catch (Throwable ignored) {}

            // WaypointStyleAssets.DEFAULT / BOWTIE (values for icon.style)
            try {
                waypointStyleAssetsClass = Class.forName("net.minecraft.world.waypoints.WaypointStyleAssets");
                defaultStyle = waypointStyleAssetsClass.getField("DEFAULT").get(null);
                bowtieStyle = waypointStyleAssetsClass.getField("BOWTIE").get(null);
            } catch (Throwable ignored) {}

            vec3iClass = Class.forName("net.minecraft.core.Vec3i");
            vec3iCtor = vec3iClass.getConstructor(int.class, int.class, int.class);

            trackedWaypointClass = Class.forName("net.minecraft.world.waypoints.TrackedWaypoint");
            setPosition = trackedWaypointClass.getMethod("setPosition", UUID.class, iconClass, vec3iClass);
            emptyWaypoint = trackedWaypointClass.getMethod("empty", UUID.class);

            opEnumClass = Class.forName("net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket$Operation");
            // Resolve each constant by any of several candidate names.
            opTrack = resolveEnum(opEnumClass, new String[]{"TRACK", "ADD", "TRACK_POSITION", "TRACK_POS"});
            opUpdate = resolveEnum(opEnumClass, new String[]{"UPDATE", "UPDATE_POS"});
            opUntrack = resolveEnum(opEnumClass, new String[]{"UNTRACK", "REMOVE", "UNTrack", "REMOVE_WAYPOINT"});
            // All three operations are required. Missing any one of them disables the whole class
            // rather than only the affected call.
            if (opTrack == null || opUpdate == null || opUntrack == null) {
                throw new IllegalStateException("Could not resolve ClientboundTrackedWaypointPacket$Operation constants");
            }
            packetCtor = packetClass.getConstructor(opEnumClass, trackedWaypointClass);

            // CraftPlayer -> ServerPlayer -> server connection
            String serverPackage = Bukkit.getServer().getClass().getPackage().getName();
            Class<?> craftPlayerClass = Class.forName(serverPackage + ".entity.CraftPlayer");
            getHandle = craftPlayerClass.getMethod("getHandle");
            Class<?> serverPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            connectionField = serverPlayerClass.getField("connection");

            // connection.send(Packet<?>): pick the single-arg `send` whose
            // parameter is a Packet type.
            Class<?> packetInterface = Class.forName("net.minecraft.network.protocol.Packet");
            // getMethods has no defined order, so the first single-argument send that takes a
            // Packet type is used.
            for (Method m : connectionField.getType().getMethods()) {
                if (m.getName().equals("send") && m.getParameterCount() == 1
                        && packetInterface.isAssignableFrom(m.getParameterTypes()[0])) {
                    sendPacket = m;
                    break;
                }
            }
            if (sendPacket == null) {
                throw new IllegalStateException("Could not resolve connection.send(Packet)");
            }

            available = true;
        } catch (Throwable t) {
            available = false;
            // Holds the exception message, or the exception's simple name when the message is
            // null.
            failReason = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        }
    }

    /**
     * Tries to resolve an enum constant by any of the given candidate names.
     */
    private static Object resolveEnum(Class<?> enumClass, String[] candidates) {
        for (Object constant : enumClass.getEnumConstants()) {
            for (String name : candidates) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(name)) return constant;
            }
        }
        return null;
    }

    public static boolean isAvailable() {
        init();
        return available;
    }

    public static String getFailReason() { return failReason; }

    /**
     * Build a {@code Waypoint.Icon}.
     *
     * @param rgbColor icon tint, or {@code null} for none.
     * @param style    icon glyph (DEFAULT or BOWTIE).
     */
    public static Object createIcon(Integer rgbColor, WaypointStyle style) {
        // No color + default style -> the shared NULL icon.
        if (rgbColor == null && (style == null || style == WaypointStyle.DEFAULT) && nullIcon != null) {
            return nullIcon;
        }

        // Resolve the render style.
        Object targetStyle = (style == WaypointStyle.BOWTIE && bowtieStyle != null)
                ? bowtieStyle : defaultStyle;

        // 2-arg ctor: wrap values in Optional where the parameter is Optional.
        if (icon2ArgCtor != null) {
            Class<?>[] pTypes = icon2ArgCtor.getParameterTypes();
            Object optColor = (rgbColor != null) ? Optional.of(rgbColor) : Optional.empty();
            Object optStyle = (targetStyle != null) ? Optional.of(targetStyle) : Optional.empty();
            try {
                // First attempt uses the (style, color) order. A type mismatch makes newInstance
                // throw, and the second attempt swaps to (color, style). A plain parameter
                // receives the raw value, which can be null.
                Object a0 = pTypes[0].equals(Optional.class) ? optStyle : targetStyle;
                Object a1 = pTypes[1].equals(Optional.class) ? optColor : rgbColor;
                return icon2ArgCtor.newInstance(a0, a1);
            } catch (Throwable ignored) { /* try swapped param order */ }
            try {
                Object a0 = pTypes[0].equals(Optional.class) ? optColor : rgbColor;
                Object a1 = pTypes[1].equals(Optional.class) ? optStyle : targetStyle;
                return icon2ArgCtor.newInstance(a0, a1);
            } catch (Throwable ignored) { /* fall through */ }
        }

        // Fallback: build via no-arg ctor + assign color/style fields directly.
        if (iconCtor != null) {
            try {
                Object icon = iconCtor.newInstance();
                if (iconColorField != null) {
                    if (iconColorField.getType().equals(java.util.Optional.class)) {
                        iconColorField.set(icon, rgbColor != null
                                ? java.util.Optional.of(rgbColor) : java.util.Optional.empty());
                    } else {
                        iconColorField.set(icon, rgbColor);
                    }
                }
                // The style field is left at the constructor's value when no style was resolved.
                if (iconStyleField != null && targetStyle != null) {
                    if (iconStyleField.getType().equals(java.util.Optional.class)) {
                        iconStyleField.set(icon, java.util.Optional.of(targetStyle));
                    } else {
                        iconStyleField.set(icon, targetStyle);
                    }
                }
                return icon;
            } catch (Throwable ignored) { }
        }
        // Returns NULL, or null when NULL is unresolved and every path failed. buildPacket
        // substitutes nullIcon for a null icon.
        return nullIcon != null ? nullIcon : null;
    }

    /** Builds a ClientboundTrackedWaypointPacket for the given op/id/pos/icon. */
    private static Object buildPacket(Object op, UUID id, int x, int y, int z, Object icon) throws Exception {
        // Absolute block coordinates, for example (100, 64, -20). These are not offsets from the
        // viewer.
        Object vec = vec3iCtor.newInstance(x, y, z);
        // setPosition is static, so the receiver is null.
        Object waypoint = setPosition.invoke(null,
                id,
                icon != null ? icon : nullIcon,
                vec);
        return packetCtor.newInstance(op, waypoint);
    }

    /**
     * Failures are swallowed, so callers get no signal when a packet was not delivered.
     */
    private static void send(Player viewer, Object packet) {
        try {
            Object serverPlayer = getHandle.invoke(viewer);
            Object connection = connectionField.get(serverPlayer);
            sendPacket.invoke(connection, packet);
        } catch (Throwable ignored) { }
    }

    /**
     * Start a waypoint for the viewer. {@code rgbColor} may be null to leave
     * the icon untinted.
     */
    public static void track(Player viewer, UUID id, int x, int y, int z, Integer rgbColor, WaypointStyle style) {
        // Every failure, from resolution through building and sending, is silent.
        init();
        if (!available) return;
        try {
            Object icon = createIcon(rgbColor, style);
            send(viewer, buildPacket(opTrack, id, x, y, z, icon));
        } catch (Throwable ignored) { }
    }

    /** Default-icon convenience overload — id + position only. */
    public static void track(Player viewer, UUID id, int x, int y, int z) {
        track(viewer, id, x, y, z, null, WaypointStyle.DEFAULT);
    }

    /**
     * Move an existing waypoint with an UPDATE packet, sending the icon each
     * time.
     */
    public static void update(Player viewer, UUID id, int x, int y, int z, Integer rgbColor, WaypointStyle style) {
        // The icon is rebuilt and sent with every UPDATE, so color and style can change while the
        // waypoint moves.
        init();
        if (!available) return;
        try {
            Object icon = createIcon(rgbColor, style);
            send(viewer, buildPacket(opUpdate, id, x, y, z, icon));
        } catch (Throwable ignored) { }
    }

    /** Default-icon convenience overload — id + position only. */
    public static void update(Player viewer, UUID id, int x, int y, int z) {
        update(viewer, id, x, y, z, null, WaypointStyle.DEFAULT);
    }

    /**
     * Remove the waypoint from the viewer's locator bar. Builds an UNTRACK
     * via TrackedWaypoint.empty(id), falling back to a null-icon setPosition
     * at the origin if empty() fails.
     */
    public static void untrack(Player viewer, UUID id) {
        init();
        if (!available) return;
        try {
            // Prefers empty(id). If that is unavailable or fails, it falls back to a waypoint at
            // (0, 0, 0) with the NULL icon.
            Object waypoint = null;
            if (emptyWaypoint != null) {
                try { waypoint = emptyWaypoint.invoke(null, id); } catch (Throwable ignored) {}
            }
            if (waypoint == null && setPosition != null) {
                Object zeroVec = vec3iCtor.newInstance(0, 0, 0);
                waypoint = setPosition.invoke(null, id,
                        nullIcon != null ? nullIcon : createIcon(null, null), zeroVec);
            }
            // Nothing is sent if no payload could be built.
            if (waypoint == null || packetCtor == null || opUntrack == null) return;
            send(viewer, packetCtor.newInstance(opUntrack, waypoint));
        } catch (Throwable ignored) { }
    }
}
