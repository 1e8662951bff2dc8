package dev.solsavia.locatorbarapi;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Schedules work on Paper's main thread, or on Folia's region schedulers. The Folia schedulers are
 * reached by reflection, so the library runs on servers whose API lacks them.
 */
final class FoliaHelper {

    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private FoliaHelper() {}

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    static boolean isFolia() { return FOLIA; }

    /**
     * Runs the task after delay ticks, then every period ticks. Closing the handle cancels it.
     */
    static AutoCloseable runRepeating(JavaPlugin plugin, Runnable task, long delay, long period) {
        if (!FOLIA) {
            BukkitTask handle = Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
            return handle::cancel;
        }
        try {
            Class<?> schedulerClass = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            Consumer<Object> body = t -> task.run();
            Object handle = schedulerClass.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class)
                    .invoke(scheduler, plugin, body, Math.max(1L, delay), period);
            Class<?> taskClass = Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");
            return () -> taskClass.getMethod("cancel").invoke(handle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not schedule on Folia", e);
        }
    }

    /** Runs the action for this player on the thread that owns the player. */
    static void runOnPlayer(Player player, JavaPlugin plugin, Consumer<Player> action) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, () -> action.accept(player));
            return;
        }
        try {
            Object scheduler = Class.forName("org.bukkit.entity.Entity").getMethod("getScheduler").invoke(player);
            Consumer<Object> body = t -> action.accept(player);
            Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler")
                    .getMethod("run", Plugin.class, Consumer.class, Runnable.class)
                    .invoke(scheduler, plugin, body, null);
        } catch (ReflectiveOperationException ignored) {
            // The player has no scheduler any more (for example after quitting); nothing to run.
        }
    }
}
