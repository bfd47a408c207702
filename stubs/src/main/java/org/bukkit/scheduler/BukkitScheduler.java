// Stand-in of the server's scheduler, Bukkit's and Paper's global-region and async ones in one:
// a server thread ticks ticksPerSecond times a second (20 on a real server) and runs the sync
// tasks that are due; async tasks run on other threads. A tick stands for 50 ms. Not the real
// server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler implements GlobalRegionScheduler, AsyncScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final long tickMillis;
    private volatile boolean running = true;
    private long tick;

    public BukkitScheduler(int ticksPerSecond) {
        this.tickMillis = 1000L / ticksPerSecond;
        Thread thread = new Thread(this::loop, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        while (running) {
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                tick++;
                tasks.removeIf(task -> task.cancelled);
                for (Task task : tasks) {
                    if (task.next <= tick) {
                        due.add(task);
                        task.next += task.period;
                    }
                }
                tasks.removeIf(task -> task.period <= 0 && task.next <= tick);
            }
            for (Task task : due) {
                if (task.async) {
                    async.execute(task::run);
                } else {
                    task.run();
                }
            }
            try {
                Thread.sleep(tickMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private <T extends Task> T schedule(T task, long delay) {
        Task scheduled = task;
        synchronized (tasks) {
            scheduled.next = tick + Math.max(1, delay);
            tasks.add(scheduled);
        }
        return task;
    }

    /**
     * Runs action on the server thread at the next tick and waits until it is done.
     */
    public void call(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(new Task(task -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        }, 0, false), 0);
        done.join();
    }

    /**
     * Stops the server thread; tasks still scheduled never run.
     */
    public void shutdown() {
        running = false;
        synchronized (tasks) {
            tasks.clear();
        }
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable run) {
        return schedule(new Task(task -> run.run(), 0, false), 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable run, long delay) {
        return schedule(new Task(task -> run.run(), 0, false), delay);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable run, long delay, long period) {
        // A period of 0 runs once here, while Bukkit repeats such a task every tick.
        return schedule(new Task(task -> run.run(), period, true), delay);
    }

    @Override
    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> run, long delayTicks) {
        return schedule(new RegionTask(task -> run.accept((RegionTask) task), 0, false), delayTicks);
    }

    @Override
    public void execute(JavaPlugin plugin, Runnable run) {
        schedule(new RegionTask(task -> run.run(), 0, false), 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> run, long initialDelay,
                                        long period, TimeUnit unit) {
        // Here times are cut to whole 50 ms ticks, so a period under 50 ms, say 30, gives 30 / 50
        // = 0 and the task runs once, while Paper's async scheduler keeps millisecond timing.
        return schedule(new RegionTask(task -> run.accept((RegionTask) task), unit.toMillis(period) / 50, true),
                unit.toMillis(initialDelay) / 50);
    }

    private static class Task implements BukkitTask {

        private final Consumer<Task> body;
        private final long period;
        private final boolean async;
        private volatile boolean cancelled;
        private long next;

        private Task(Consumer<Task> body, long period, boolean async) {
            this.body = body;
            this.period = period;
            this.async = async;
        }

        private void run() {
            if (cancelled) {
                return;
            }
            try {
                body.accept(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * A task of Paper's global-region or async scheduler.
     */
    private static final class RegionTask extends Task implements ScheduledTask {

        private RegionTask(Consumer<Task> body, long period, boolean async) {
            super(body, period, async);
        }
    }
}
