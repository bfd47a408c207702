/*
 * On each server-list ping, while the tab list is enabled and at least one fake player is online,
 * raises the reported player count to real plus fake players and appends the fake players'
 * profiles to the ping's player sample. Both steps go through reflection, so the same listener
 * works whether or not the event class exposes setNumPlayers or getPlayerSample. Each failure is
 * only logged through the debug channel, and the ping is still answered.
 */
package org.zennora.xfakeplayers.listeners;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.zennora.ZennoRa;
import org.zennora.xfakeplayers.models.FakePlayer;

public class ServerListPingListener implements Listener {

    private final ZennoRa plugin;

    public ServerListPingListener(ZennoRa plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerListPing(ServerListPingEvent event) {
        if (!plugin.getConfigManager().isTabListEnabled()) {
            return;
        }

        List<FakePlayer> onlineFakePlayers = plugin.getFakePlayerManager().getOnlineFakePlayers();
        if (onlineFakePlayers.isEmpty()) {
            return;
        }

        int realPlayers = Bukkit.getOnlinePlayers().size();
        int fakeCount = onlineFakePlayers.size();
        // Example: 3 real players and 5 online fake players give 8, and that value replaces the
        // event's count rather than being added to it.
        int totalPlayers = realPlayers + fakeCount;

        try {
            // Try setNumPlayers first
            Method setNumPlayersMethod = event.getClass().getMethod("setNumPlayers", int.class);
            setNumPlayersMethod.invoke(event, totalPlayers);
            plugin.debug("Set player count to " + totalPlayers + " via setNumPlayers");
        } catch (NoSuchMethodException e) {
            // Fallback to field modification
            try {
                // Fallback used only when setNumPlayers does not exist on the event class.
                Field numPlayersField = null;
                Class<?> clazz = event.getClass();
                // getDeclaredField sees only fields declared on that exact class, so the loop
                // walks up the superclasses until one declares numPlayers or it runs out at null.
                while (clazz != null) {
                    try {
                        numPlayersField = clazz.getDeclaredField("numPlayers");
                        break;
                    } catch (NoSuchFieldException ex) {
                        clazz = clazz.getSuperclass();
                    }
                }
                // If no class declares the field, the count is left unchanged and nothing is
                // logged.
                if (numPlayersField != null) {
                    // The declared field may be private, so access must be opened before setInt.
                    numPlayersField.setAccessible(true);
                    numPlayersField.setInt(event, totalPlayers);
                    plugin.debug("Set player count to " + totalPlayers + " via reflection");
                }
            } catch (Exception ex) {
                plugin.debug("Could not modify player count: " + ex.getMessage());
            }
        } catch (Exception e) {
            plugin.debug("Error setting player count: " + e.getMessage());
        }

        try {
            // Try to get player sample
            Method getPlayerSampleMethod = event.getClass().getMethod("getPlayerSample");
            Object playerSample = getPlayerSampleMethod.invoke(event);

            // The sample is changed only when it is a List, and entries are appended in place to
            // the object the event returned.
            if (playerSample != null && playerSample instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> sampleList = (List<Object>) playerSample;

                for (FakePlayer fakePlayer : onlineFakePlayers) {
                    try {
                        // createProfile is looked up and invoked reflectively for each fake
                        // player; a failure for one player skips only that player.
                        Method createProfileMethod = Bukkit.class.getMethod("createProfile", UUID.class, String.class);
                        Object profile = createProfileMethod.invoke(null, fakePlayer.getUuid(), fakePlayer.getName());
                        sampleList.add(profile);
                    } catch (Exception ex) {
                        plugin.debug("Could not create profile for " + fakePlayer.getName());
                    }
                }

                plugin.debug("Added " + fakeCount + " fake players to sample list");
            }
        } catch (NoSuchMethodException e) {
            // Spigot doesn't have getPlayerSample
            plugin.debug("getPlayerSample not available (Spigot server)");
        } catch (Exception e) {
            plugin.debug("Error adding fake players to sample: " + e.getMessage());
        }
    }

}
