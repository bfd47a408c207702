// Stand-in of Paper's global-region scheduler; not the real Paper.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper's methods take any Plugin, not only a JavaPlugin.
 */
public interface GlobalRegionScheduler {

    ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    void execute(JavaPlugin plugin, Runnable run);
}
