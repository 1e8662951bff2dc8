// Stand-in for the Paper API: runs tasks on the main thread (by ticks) or on a pool.
package org.bukkit.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Declares fewer methods than Bukkit's scheduler, which also has callSyncMethod and queries on
 * active workers and pending tasks.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    void runTask(Plugin plugin, Consumer<? super BukkitTask> task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    void runTaskLater(Plugin plugin, Consumer<? super BukkitTask> task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    void runTaskAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task);
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);
    void runTaskLaterAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period);
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task);
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
    void cancelTask(int taskId);
    void cancelTasks(Plugin plugin);
    boolean isCurrentlyRunning(int taskId);
    boolean isQueued(int taskId);
}
