// Stand-in for Minecraft's Waypoint: only its Icon (style and optional RGB colour).
package net.minecraft.world.waypoints;

import java.util.Optional;

public interface Waypoint {
    class Icon {
        public static final Icon NULL = new Icon();
        public String style = WaypointStyleAssets.DEFAULT;
        public Optional<Integer> color = Optional.empty();
    }
}
