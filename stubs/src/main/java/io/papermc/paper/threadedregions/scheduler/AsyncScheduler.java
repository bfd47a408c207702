// Stand-in of Paper's async scheduler; not the real Paper.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public interface AsyncScheduler {

    /**
     * Takes a JavaPlugin, where Paper's method takes any Plugin.
     */
    ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                 TimeUnit unit);
}
