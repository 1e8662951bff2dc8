// Stand-in for Minecraft's GameRule: a named rule with its default value.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    final String id;
    final T defaultValue;

    GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }
}
