/*
 * Opens each admin dialog by class name through reflection, after checking once at construction
 * whether the server provides the Paper dialog API. Every public open method passes its class
 * name, its cached instance and a setter for that cache to one shared helper. On first use the
 * helper creates the dialog object with a constructor taking the plugin, caches it, and then calls
 * its open(Player) method. Because the dialog classes are named only as strings, this class
 * references no dialog API types directly. Each open method returns false when the API is missing
 * or opening fails, and any fallback is left to the caller.
 */
package dev.solsavia.rankedsmpx.dialogs;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Checks for the availability of the Paper Dialog API on the server and provides methods
 * to open the category-specific menus.
 */
public final class DialogManager {

    /**
     * This name is only probed for existence. The classes named below are the ones instantiated,
     * and each must keep a public constructor taking the plugin and a public open(Player) method,
     * or opening fails at runtime.
     */
    private static final String DIALOG_CLASS = "io.papermc.paper.dialog.Dialog";
    private static final String MAIN_DIALOG_CLASS = "dev.solsavia.rankedsmpx.dialogs.AdminMainDialog";
    private static final String GAME_OPS_DIALOG_CLASS = "dev.solsavia.rankedsmpx.dialogs.GameOperationsDialog";
    private static final String RANK_MGMT_DIALOG_CLASS = "dev.solsavia.rankedsmpx.dialogs.RankManagementDialog";
    private static final String HAMMER_DIALOG_CLASS = "dev.solsavia.rankedsmpx.dialogs.hammer.HammerSettingsDialog";
    private static final String SPECIAL_ITEMS_DIALOG_CLASS = "dev.solsavia.rankedsmpx.dialogs.SpecialFeaturesDialog";
    private static final String STYLES_DIALOG_CLASS = "dev.solsavia.rankedsmpx.dialogs.StylesDialog";
    private static final String SYSTEM_CONFIG_DIALOG_CLASS = "dev.solsavia.rankedsmpx.dialogs.SystemConfigDialog";

    private final RankedSMPXPlugin plugin;
    /**
     * Computed once in the constructor and never rechecked afterwards.
     */
    private final boolean available;

    /**
     * One lazily filled cache per dialog class, typed as Object so that no dialog type is
     * referenced. Null means the instance has not been created yet or its creation failed.
     */
    private Object adminMainDialog;
    private Object gameOperationsDialog;
    private Object rankManagementDialog;
    private Object hammerSettingsDialog;
    private Object specialFeaturesDialog;
    private Object stylesDialog;
    private Object systemConfigDialog;

    public DialogManager(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
        this.available = isDialogApiAvailable();
        if (available) {
            plugin.getLogger().info("Paper Dialog API detected! Modern modal dialog menus enabled.");
        } else {
            plugin.getLogger().info("Paper Dialog API not detected on this server build. Falling back to standard GUI.");
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean openMainMenu(@NotNull Player player) {
        // The current field value and a setter lambda are passed because a method cannot assign
        // the caller's field through a parameter. The setter writes the newly created instance
        // back into the field.
        return openDialog(MAIN_DIALOG_CLASS, adminMainDialog, obj -> this.adminMainDialog = obj, player);
    }

    public boolean openGameOperations(@NotNull Player player) {
        return openDialog(GAME_OPS_DIALOG_CLASS, gameOperationsDialog, obj -> this.gameOperationsDialog = obj, player);
    }

    public boolean openRankManagement(@NotNull Player player) {
        return openDialog(RANK_MGMT_DIALOG_CLASS, rankManagementDialog, obj -> this.rankManagementDialog = obj, player);
    }

    public boolean openHammerSettings(@NotNull Player player) {
        return openDialog(HAMMER_DIALOG_CLASS, hammerSettingsDialog, obj -> this.hammerSettingsDialog = obj, player);
    }

    public boolean openSpecialFeatures(@NotNull Player player) {
        return openDialog(SPECIAL_ITEMS_DIALOG_CLASS, specialFeaturesDialog, obj -> this.specialFeaturesDialog = obj, player);
    }

    public boolean openStyles(@NotNull Player player) {
        return openDialog(STYLES_DIALOG_CLASS, stylesDialog, obj -> this.stylesDialog = obj, player);
    }

    public boolean openSystemConfig(@NotNull Player player) {
        return openDialog(SYSTEM_CONFIG_DIALOG_CLASS, systemConfigDialog, obj -> this.systemConfigDialog = obj, player);
    }

    /**
     * Returns true only when open(Player) ran without throwing. For example, the first styles call
     * finds null, loads StylesDialog, constructs it with the plugin, caches it and invokes open. A
     * second call skips straight to invoking open on the cached object.
     */
    private boolean openDialog(String className, Object cachedInstance, Consumer<Object> setter, @NotNull Player player) {
        if (!available) {
            return false;
        }
        try {
            Object instance = cachedInstance;
            if (instance == null) {
                // Passing true for initialization runs the class's static initializers here,
                // unlike the availability probe.
                Class<?> clazz = Class.forName(className, true, DialogManager.class.getClassLoader());
                instance = clazz.getConstructor(RankedSMPXPlugin.class).newInstance(plugin);
                // The instance is cached before open is invoked, so a failure inside open keeps
                // it. A failure in loading or construction leaves the cache null, and the next
                // call tries again.
                setter.accept(instance);
            }

            // Looked up on the runtime class on every call; the method must be public and take
            // exactly one Player.
            Method openMethod = instance.getClass().getMethod("open", Player.class);
            openMethod.invoke(instance, player);
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("Unable to open dialog [" + className + "]: " + t.getMessage());
            return false;
        }
    }

    private boolean isDialogApiAvailable() {
        try {
            // Passing false for initialization only checks that the class can be found, without
            // running its static setup.
            Class.forName(DIALOG_CLASS, false, DialogManager.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
