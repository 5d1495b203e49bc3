// Stand-in for Bukkit's BukkitTask: a task the stand-in scheduler runs on a later tick, once or repeatedly.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {

    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextRun;
    boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long period, long nextRun) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.period = period;
        this.nextRun = nextRun;
    }

    public void cancel() {
        cancelled = true;
    }
}
