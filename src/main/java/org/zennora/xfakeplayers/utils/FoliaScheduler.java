/*
 * Lets callers schedule work the same way on Bukkit and on Folia. The isFolia flag, fixed when the
 * object is built, decides every call. runLater and runSync go to the global region or the main
 * thread. runAsyncTimer runs off that thread, and cancelTask casts its handle back using the same
 * flag.
 */
package org.zennora.xfakeplayers.utils;

import java.util.concurrent.TimeUnit;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.zennora.ZennoRa;

/**
 * Runs the plugin's tasks on Bukkit's scheduler, or on Folia through the global region and async
 * schedulers. Delays and periods are in ticks (20 a second); a timer's handle is a BukkitTask or,
 * on Folia, a ScheduledTask, and is only handed back to cancelTask.
 */
public class FoliaScheduler {

    private final ZennoRa plugin;
    /**
     * Every method branches on this value, so one instance never mixes the two schedulers.
     */
    private final boolean isFolia;

    public FoliaScheduler(ZennoRa plugin, boolean isFolia) {
        this.plugin = plugin;
        this.isFolia = isFolia;
    }

    public void runLater(Runnable task, long delayTicks) {
        if (isFolia) {
            // Folia hands the ScheduledTask to a Consumer, so the Runnable is wrapped and the task
            // argument is dropped.
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), delayTicks);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    public void runSync(Runnable task) {
        if (isFolia) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public Object runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        if (isFolia) {
            // The async scheduler counts in time, not ticks: a tick is 50 ms.
            return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                    delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
        }
        // Bukkit's async timer counts in ticks itself, so delay and period pass through unchanged.
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
    }

    /**
     * The cast follows this instance's flag. A handle from an instance with the other flag throws
     * ClassCastException here.
     */
    public void cancelTask(Object task) {
        if (isFolia) {
            ((ScheduledTask) task).cancel();
        } else {
            ((BukkitTask) task).cancel();
        }
    }
}
