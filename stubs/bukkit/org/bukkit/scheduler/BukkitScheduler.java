// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread, counted in ticks; the server calls tick() 20 times a second. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long ticks;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1L, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0L);
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, ticks + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs the callable on the main thread at the next tick. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) if (task.owner == plugin) task.cancel();
    }

    /** Runs every task that is due, in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            ticks++;
            tasks.removeIf(task -> task.cancelled);
            for (BukkitTask task : tasks) if (task.due <= ticks) due.add(task);
        }
        for (BukkitTask task : due) {
            if (task.cancelled) continue;
            try {
                task.task.run();
            } catch (Throwable failure) {
                Logger.getLogger("Scheduler").log(Level.WARNING, "task threw", failure);
            }
            synchronized (this) {
                if (task.period > 0) task.due = ticks + task.period;
                else task.cancelled = true;
            }
        }
    }
}
