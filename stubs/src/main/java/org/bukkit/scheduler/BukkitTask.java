// Stand-in of the Bukkit API type; not the real Bukkit.
package org.bukkit.scheduler;

/**
 * Scheduled-task handle offering only cancel, unlike Bukkit's BukkitTask, which also exposes id,
 * owner and state.
 */
public interface BukkitTask {

    void cancel();
}
