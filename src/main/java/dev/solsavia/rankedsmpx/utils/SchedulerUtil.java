package dev.solsavia.rankedsmpx.utils;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * One place for all scheduling. The entity and location variants name the thread that owns the
 * entity or region (as Folia would need); on Paper all of them run through Bukkit's scheduler,
 * sync tasks on the main thread.
 */
public final class SchedulerUtil {

    /** A repeating task that its own body (or anyone holding it) can cancel. */
    public interface TaskHandle {
        void cancel();
    }

    private SchedulerUtil() {
    }

    public static void run(@NotNull Plugin plugin, @NotNull Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public static void runAsync(@NotNull Plugin plugin, @NotNull Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public static void runLater(@NotNull Plugin plugin, @NotNull Runnable task, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    /** Returns the task; pass it to cancelTask to stop it. */
    @NotNull
    public static Object runTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }

    /** Returns the task (a BukkitTask on Paper); pass it to cancelTask to stop it. */
    @NotNull
    public static Object runTimerAsync(@NotNull Plugin plugin, @NotNull Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
    }

    public static void runForEntity(@NotNull Plugin plugin, @NotNull Entity entity, @NotNull Runnable task) {
        run(plugin, task);
    }

    public static void runForEntityLater(@NotNull Plugin plugin, @NotNull Entity entity, @NotNull Runnable task, long delayTicks) {
        runLater(plugin, task, delayTicks);
    }

    @NotNull
    public static TaskHandle runTimerForEntity(@NotNull Plugin plugin, @NotNull Entity entity,
                                               @NotNull Consumer<TaskHandle> task, long delayTicks, long periodTicks) {
        return timer(plugin, task, delayTicks, periodTicks);
    }

    @NotNull
    public static TaskHandle runTimerAtLocation(@NotNull Plugin plugin, @NotNull Location location,
                                                @NotNull Consumer<TaskHandle> task, long delayTicks, long periodTicks) {
        return timer(plugin, task, delayTicks, periodTicks);
    }

    /** Cancels what runTimer or runTimerAsync returned; null is ignored. */
    public static void cancelTask(Object task) {
        if (task instanceof BukkitTask bukkitTask) {
            bukkitTask.cancel();
        }
    }

    private static TaskHandle timer(Plugin plugin, Consumer<TaskHandle> task, long delayTicks, long periodTicks) {
        // The scheduler never runs a task before the next tick, so the handle is set by then.
        BukkitTask[] scheduled = new BukkitTask[1];
        TaskHandle handle = () -> scheduled[0].cancel();
        scheduled[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> task.accept(handle), delayTicks, periodTicks);
        return handle;
    }
}
