// Stand-in for Bukkit's BukkitScheduler: runs tasks on the ticks that the stand-in server advances, all on one thread.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * As in Bukkit, a task asked for with a delay of 0 or 1 runs on the next tick, and one scheduled
 * while a tick runs waits for a later tick.
 */
public class BukkitScheduler {

    private final PriorityQueue<BukkitTask> queue = new PriorityQueue<>(
            Comparator.<BukkitTask>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id));
    private int currentTick;
    private int lastId;

    public BukkitScheduler() {
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(period, 1));
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(++lastId, plugin, task, period, currentTick + Math.max(delay, 1));
        queue.add(t);
        return t;
    }

    /** Stand-in only: cancels every task of the plug-in (on disable). */
    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : queue) if (t.owner == plugin) t.cancel();
    }

    /** Stand-in only: advances one tick and runs every task due; repeating ones come back after their period. */
    public void tick() {
        currentTick++;
        while (!queue.isEmpty() && queue.peek().nextRun <= currentTick) {
            BukkitTask t = queue.poll();
            if (t.cancelled) continue;
            try {
                t.task.run();
            } catch (Throwable e) {
                t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
            }
            if (t.period > 0 && !t.cancelled) {
                t.nextRun = currentTick + t.period;
                queue.add(t);
            }
        }
    }

    /** Stand-in only: the number of ticks run so far. */
    public int getCurrentTick() {
        return currentTick;
    }
}
