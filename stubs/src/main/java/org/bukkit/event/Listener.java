// Stand-in of the Bukkit API type; not the real Bukkit.
package org.bukkit.event;

public interface Listener {
}
