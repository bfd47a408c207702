// Stand-in of the Bukkit API type: handlers run in this order. Not the real Bukkit.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Only three of Bukkit's six priorities exist; LOWEST, LOW and HIGH are absent.
     */
    NORMAL, HIGHEST, MONITOR
}
