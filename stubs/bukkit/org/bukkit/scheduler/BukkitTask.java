// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task; a period of 0 runs once. */
public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long due;
    volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long due, long period) {
        this.owner = owner;
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
