// Stand-in server: the main thread, ticking every standin.tickMillis ms (50 by default, 20 per second), runs
// synchronous tasks when their tick comes; asynchronous ones run on a thread pool.
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class CraftScheduler implements BukkitScheduler {
    private final long tickMillis = Long.getLong("standin.tickMillis", 50L);
    private final Logger logger;
    private final Runnable everyTick;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final PriorityQueue<CraftTask> queue = new PriorityQueue<>(Comparator.comparingLong((CraftTask t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final List<CraftTask> pending = new ArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> mainJobs = new ConcurrentLinkedQueue<>();
    private final ExecutorService pool;
    private final Thread mainThread;
    private volatile boolean running = true;
    private volatile long currentTick;

    /** Starts the main thread; everyTick runs on it at the start of each tick. */
    public CraftScheduler(Logger logger, Runnable everyTick) {
        this.logger = logger;
        this.everyTick = everyTick;
        AtomicInteger n = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Craft Scheduler Thread - " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.mainThread = new Thread(this::loop, "Server thread");
        this.mainThread.start();
    }

    public boolean isMainThread() { return Thread.currentThread() == mainThread; }

    public long getCurrentTick() { return currentTick; }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            synchronized (this) { currentTick++; }
            Runnable job;
            while ((job = mainJobs.poll()) != null) job.run();
            try {
                everyTick.run();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error while ticking", t);
            }
            runDueTasks();
            synchronized (this) { notifyAll(); }
            long sleep = tickMillis - (System.nanoTime() - start) / 1_000_000L;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        Runnable job;
        while ((job = mainJobs.poll()) != null) job.run();
    }

    private void runDueTasks() {
        List<CraftTask> due = new ArrayList<>();
        synchronized (this) {
            queue.addAll(pending);
            pending.clear();
            while (!queue.isEmpty() && queue.peek().nextRun <= currentTick) due.add(queue.poll());
        }
        for (CraftTask task : due) {
            if (task.cancelled) continue;
            if (task.sync) task.run();
            else pool.execute(task);
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = currentTick + task.period;
                    pending.add(task);
                }
            }
        }
    }

    /** Runs a job on the main thread (at once when already on it) and returns its result. */
    public <T> T callSync(Callable<T> job) throws Exception {
        if (isMainThread() || !running) return job.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        mainJobs.add(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception ex) throw ex;
            throw e;
        }
    }

    /** Blocks the calling (non-main) thread until the given number of ticks have passed. */
    public void waitTicks(long ticks) throws InterruptedException {
        if (isMainThread()) throw new IllegalStateException("Cannot wait on the main thread");
        synchronized (this) {
            long target = currentTick + ticks;
            while (running && currentTick < target) wait();
        }
    }

    /** Stops the main thread once the current tick is over; asynchronous tasks get a moment to end. */
    public void shutdown() {
        synchronized (this) {
            running = false;
            for (CraftTask t : queue) t.cancelled = true;
            for (CraftTask t : pending) t.cancelled = true;
            queue.clear();
            pending.clear();
            notifyAll();
        }
        if (!isMainThread()) {
            try {
                mainThread.join(5000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    private CraftTask schedule(Plugin plugin, Object body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        CraftTask task = new CraftTask(ids.getAndIncrement(), plugin, body, sync, period <= 0 ? 0 : period);
        if (!sync && delay <= 0) {
            if (task.period > 0) {
                synchronized (this) {
                    task.nextRun = currentTick + task.period;
                    pending.add(task);
                }
            }
            pool.execute(task);
            return task;
        }
        synchronized (this) {
            task.nextRun = currentTick + Math.max(1, delay);
            pending.add(task);
        }
        return task;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, r, true, 0, 0); }
    @Override public void runTask(Plugin p, Consumer<? super BukkitTask> c) { schedule(p, c, true, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, r, true, delay, 0); }
    @Override public void runTaskLater(Plugin p, Consumer<? super BukkitTask> c, long delay) { schedule(p, c, true, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, true, delay, period); }
    @Override public void runTaskTimer(Plugin p, Consumer<? super BukkitTask> c, long delay, long period) { schedule(p, c, true, delay, period); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return schedule(p, r, false, 0, 0); }
    @Override public void runTaskAsynchronously(Plugin p, Consumer<? super BukkitTask> c) { schedule(p, c, false, 0, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return schedule(p, r, false, delay, 0); }
    @Override public void runTaskLaterAsynchronously(Plugin p, Consumer<? super BukkitTask> c, long delay) { schedule(p, c, false, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, false, delay, period); }
    @Override public void runTaskTimerAsynchronously(Plugin p, Consumer<? super BukkitTask> c, long delay, long period) { schedule(p, c, false, delay, period); }
    @Override public int scheduleSyncDelayedTask(Plugin p, Runnable r, long delay) { return schedule(p, r, true, delay, 0).id; }
    @Override public int scheduleSyncDelayedTask(Plugin p, Runnable r) { return schedule(p, r, true, 0, 0).id; }
    @Override public int scheduleSyncRepeatingTask(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, true, delay, period).id; }

    @Override public synchronized void cancelTask(int taskId) {
        for (CraftTask t : all()) if (t.id == taskId) t.cancel();
    }

    @Override public synchronized void cancelTasks(Plugin plugin) {
        for (CraftTask t : all()) if (t.owner == plugin) t.cancel();
    }

    private List<CraftTask> all() {
        List<CraftTask> all = new ArrayList<>(queue);
        all.addAll(pending);
        return all;
    }

    @Override public boolean isCurrentlyRunning(int taskId) {
        for (CraftTask t : snapshot()) if (t.id == taskId) return t.running;
        return false;
    }

    @Override public boolean isQueued(int taskId) {
        for (CraftTask t : snapshot()) if (t.id == taskId) return !t.cancelled;
        return false;
    }

    private synchronized List<CraftTask> snapshot() { return all(); }

    private final class CraftTask implements BukkitTask, Runnable {
        final int id;
        final Plugin owner;
        final Object body;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;
        volatile boolean running;

        CraftTask(int id, Plugin owner, Object body, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        @SuppressWarnings("unchecked")
        @Override public void run() {
            if (cancelled) return;
            running = true;
            try {
                if (body instanceof Runnable r) r.run();
                else ((Consumer<? super BukkitTask>) body).accept(this);
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName() + " generated an exception while executing task " + id, t);
            } finally {
                running = false;
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() {
            synchronized (CraftScheduler.this) {
                cancelled = true;
                queue.remove(this);
                pending.remove(this);
            }
        }
    }
}
