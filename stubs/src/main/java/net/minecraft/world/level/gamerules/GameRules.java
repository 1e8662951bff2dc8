// Stand-in for Minecraft's GameRules: one world's rule values. Turning locatorBar off breaks every
// waypoint connection in the world; turning it on makes them again.
package net.minecraft.world.level.gamerules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;

public class GameRules {
    public static final GameRule<Boolean> LOCATOR_BAR = new GameRule<>("locatorBar", true);

    private final Map<GameRule<?>, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue);
    }

    public <T> void set(GameRule<T> rule, T value, ServerLevel level) {
        values.put(rule, value);
        if (rule == LOCATOR_BAR) {
            if (Boolean.TRUE.equals(value)) level.getWaypointManager().remakeConnections();
            else level.getWaypointManager().breakAllConnections();
        }
    }
}
