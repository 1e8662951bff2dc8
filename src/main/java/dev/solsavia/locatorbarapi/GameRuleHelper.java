/*
 * Reads and writes the server's locator bar game rule for a Bukkit world through reflection.
 * resolve does its lookups once, and every entry point calls it first. Each read or write goes
 * from the world to its server level, then to the game rules, then to the rule value. A null
 * locatorBarRule marks the lookup as failed, and then every method returns false or does nothing.
 */
package dev.solsavia.locatorbarapi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.World;

final class GameRuleHelper {

    private static Class<?> gameRulesClass;
    private static Class<?> serverLevelClass;
    private static Object locatorBarRule;
    private static Method craftGetHandle;
    private static Method getGameRules;
    private static Method setRule;
    private static Method getRule;
    /**
     * Set to true before the lookup runs, so a failed lookup is never retried; later calls only
     * see the null rule.
     */
    private static boolean resolved = false;

    private GameRuleHelper() {}

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            String serverPkg = Bukkit.getServer().getClass().getPackage().getName();
            Class<?> craftWorld = Class.forName(serverPkg + ".CraftWorld");
            craftGetHandle = craftWorld.getMethod("getHandle");

            gameRulesClass = Class.forName("net.minecraft.world.level.gamerules.GameRules");
            serverLevelClass = Class.forName("net.minecraft.server.level.ServerLevel");

            // Static field, read with a null target; its declared type becomes the rule parameter
            // type for the set and get lookups below.
            Field f = gameRulesClass.getField("LOCATOR_BAR");
            locatorBarRule = f.get(null);

            getGameRules = serverLevelClass.getMethod("getGameRules");
            setRule = gameRulesClass.getMethod("set", f.getType(), Object.class, serverLevelClass);
            getRule = gameRulesClass.getMethod("get", f.getType());
        } catch (Throwable t) {
            locatorBarRule = null;
        }
    }

    static boolean isAvailable() {
        resolve();
        return locatorBarRule != null;
    }

    static void enableAll() {
        resolve();
        if (locatorBarRule == null) return;
        for (World world : Bukkit.getWorlds()) {
            set(world, true);
        }
    }

    /**
     * True only when the reflective set call completes; a null world, an unresolved rule or any
     * thrown error gives false.
     */
    static boolean set(World world, boolean enabled) {
        resolve();
        if (locatorBarRule == null || world == null) return false;
        try {
            Object level = craftGetHandle.invoke(world);
            Object rules = getGameRules.invoke(level);
            setRule.invoke(rules, locatorBarRule, enabled ? Boolean.TRUE : Boolean.FALSE, level);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null world makes the getHandle invoke throw into the catch, giving false; only a value
     * equal to Boolean.TRUE counts as on.
     */
    static boolean isOn(World world) {
        resolve();
        if (locatorBarRule == null) return false;
        try {
            Object level = craftGetHandle.invoke(world);
            Object rules = getGameRules.invoke(level);
            Object val = getRule.invoke(rules, locatorBarRule);
            return Boolean.TRUE.equals(val);
        } catch (Throwable t) {
            return false;
        }
    }
}
