// Stand-in for the Paper API: a Runnable that schedules (and cancels) itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * Gives false before the runnable is scheduled, where Bukkit throws IllegalStateException.
     */
    public synchronized boolean isCancelled() { return task != null && task.isCancelled(); }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    private synchronized BukkitTask setup(BukkitTask task) {
        if (this.task != null) throw new IllegalStateException("Already scheduled as " + this.task.getTaskId());
        this.task = task;
        return task;
    }

    public BukkitTask runTask(Plugin plugin) { return setup(Bukkit.getScheduler().runTask(plugin, (Runnable) this)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin) { return setup(Bukkit.getScheduler().runTaskAsynchronously(plugin, (Runnable) this)); }
    public BukkitTask runTaskLater(Plugin plugin, long delay) { return setup(Bukkit.getScheduler().runTaskLater(plugin, (Runnable) this, delay)); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) { return setup(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, (Runnable) this, delay)); }
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return setup(Bukkit.getScheduler().runTaskTimer(plugin, (Runnable) this, delay, period)); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) { return setup(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, (Runnable) this, delay, period)); }

    public synchronized int getTaskId() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.getTaskId();
    }
}
