/*
 * Refreshes the fake-player tab list for each joining player, deferred 20 ticks through the plugin
 * scheduler so the update runs after the join itself has been processed.
 */
package org.zennora.xfakeplayers.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.zennora.ZennoRa;

public class PlayerJoinListener implements Listener {

    private final ZennoRa plugin;

    public PlayerJoinListener(ZennoRa plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority makes this listener run after every other listener for the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getScheduler().runLater(() -> {
            plugin.getFakePlayerManager().updateTabListForPlayer(event.getPlayer());
        }, 20L);
    }

}
