/*
 * Writes tagged debug lines to the plugin's logger, each only when the debug.enabled config flag
 * is on at the moment of the call. Every method follows the same check-then-log pattern and
 * differs only in its bracketed tag, so output can be filtered by subsystem.
 */
package dev.solsavia.rankedsmpx.utils;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import org.jetbrains.annotations.NotNull;

public class DebugLogger {

    private final RankedSMPXPlugin plugin;

    public DebugLogger(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Read on every call, so changes to the in-memory config apply at once. A missing "debug.enabled" key
     * counts as disabled.
     */
    public boolean isDebugEnabled() {
        return plugin.getConfig().getBoolean("debug.enabled", false);
    }

    /**
     * The caller builds the message before this check runs, so turning debug off skips the logging
     * but not the string building.
     */
    public void logHealth(@NotNull String message) {
        if (isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG-HEALTH] " + message);
        }
    }

    public void logPotion(@NotNull String message) {
        if (isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG-POTION] " + message);
        }
    }

    public void logXP(@NotNull String message) {
        if (isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG-XP] " + message);
        }
    }

    public void logInventory(@NotNull String message) {
        if (isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG-INV] " + message);
        }
    }

    public void logDiscord(@NotNull String message) {
        if (isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG-DISCORD] " + message);
        }
    }

    public void logRank(@NotNull String message) {
        if (isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG-RANK] " + message);
        }
    }

    /**
     * Untagged variant for messages that fit none of the named subsystems.
     */
    public void log(@NotNull String message) {
        if (isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG] " + message);
        }
    }
}
