/*
 * Randomly moves fake players between online and offline over time. A repeating async timer every
 * 1200 ticks hops to the main thread. Then, if random activity is enabled and a chance roll
 * passes, it processes each entry in scheduledActions whose deadline has passed, disconnecting an
 * online player or connecting an offline one. Afterwards it gives every fake player without a
 * pending entry a new deadline based on its current state. scheduledActions is shared by the tick,
 * the scheduling helpers and the public cancel and query methods.
 */
package org.zennora.xfakeplayers.managers;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.zennora.ZennoRa;
import org.zennora.xfakeplayers.models.FakePlayer;

public class ActivityManager {

    private final ZennoRa plugin;
    private final Random random;
    /**
     * Maps a fake player's name to the wall-clock millisecond time its next toggle is due, so
     * there is at most one pending action per name.
     */
    private final Map<String, Long> scheduledActions;
    private Object activityTask;

    public ActivityManager(ZennoRa plugin) {
        this.plugin = plugin;
        this.random = new Random();
        this.scheduledActions = new ConcurrentHashMap<>();
    }

    public void startActivityTask() {
        // Restarting cancels the old timer first, which also clears every pending deadline.
        if (activityTask != null) {
            stopActivityTask();
        }

        long periodTicks = 1200L;
        activityTask = plugin.getScheduler().runAsyncTimer(
                this::processActivityTick,
                periodTicks,
                periodTicks
        );

        plugin.debug("Activity task started");
    }

    public void stopActivityTask() {
        if (activityTask != null) {
            plugin.getScheduler().cancelTask(activityTask);
            activityTask = null;
            // After a restart, every player gets a fresh deadline on the next tick that passes the
            // roll.
            scheduledActions.clear();
            plugin.debug("Activity task stopped");
        }
    }

    private void processActivityTick() {
        plugin.getScheduler().runSync(() -> {
            if (!plugin.getConfigManager().isRandomActivityEnabled()) {
                return;
            }

            double chance = plugin.getConfigManager().getActivityChance();
            // The roll gates the whole tick, including due actions. With chance 0.1, roughly one
            // tick in ten does anything, so deadlines can fire several ticks late.
            if (random.nextDouble() > chance) {
                return;
            }

            long currentTime = System.currentTimeMillis();

            // The loop iterates over a copy because its body removes and inserts entries in
            // scheduledActions.
            for (Map.Entry<String, Long> entry : new ConcurrentHashMap<>(scheduledActions).entrySet()) {
                if (currentTime >= entry.getValue()) {
                    String playerName = entry.getKey();
                    FakePlayer fakePlayer = plugin.getFakePlayerManager().getFakePlayer(playerName);

                    // A name that no longer resolves to a fake player only has its entry dropped.
                    if (fakePlayer != null) {
                        if (fakePlayer.isOnline()) {
                            plugin.getFakePlayerManager().disconnectFakePlayer(playerName);
                            scheduleConnect(playerName);
                        } else {
                            plugin.getFakePlayerManager().connectFakePlayer(playerName);
                            scheduleDisconnect(playerName);
                        }
                    }

                    scheduledActions.remove(playerName);
                }
            }

            // Players that already have an entry keep it, so a pending deadline is never pushed
            // back.
            List<FakePlayer> allPlayers = plugin.getFakePlayerManager().getAllFakePlayers().stream().toList();

            for (FakePlayer fakePlayer : allPlayers) {
                if (!scheduledActions.containsKey(fakePlayer.getName())) {
                    if (fakePlayer.isOnline()) {
                        scheduleDisconnect(fakePlayer.getName());
                    } else {
                        scheduleConnect(fakePlayer.getName());
                    }
                }
            }
        });
    }

    private void scheduleConnect(String playerName) {
        int minOffline = plugin.getConfigManager().getMinOfflineTime();
        int maxOffline = plugin.getConfigManager().getMaxOfflineTime();
        // The delay is an inclusive number of seconds in [min, max]. With min 120 and max 600,
        // nextInt(481) gives 0..480, plus 120 gives 120..600. If max is less than min, the bound
        // is not positive and nextInt throws IllegalArgumentException.
        int delay = random.nextInt(maxOffline - minOffline + 1) + minOffline;

        // The 1000L factor keeps the multiplication in long arithmetic.
        long connectTime = System.currentTimeMillis() + (delay * 1000L);
        scheduledActions.put(playerName, connectTime);

        plugin.debug("Scheduled connect for " + playerName + " in " + delay + " seconds");
    }

    private void scheduleDisconnect(String playerName) {
        int minOnline = plugin.getConfigManager().getMinOnlineTime();
        int maxOnline = plugin.getConfigManager().getMaxOnlineTime();
        int delay = random.nextInt(maxOnline - minOnline + 1) + minOnline;

        long disconnectTime = System.currentTimeMillis() + (delay * 1000L);
        scheduledActions.put(playerName, disconnectTime);

        plugin.debug("Scheduled disconnect for " + playerName + " in " + delay + " seconds");
    }

    public void cancelScheduledAction(String playerName) {
        scheduledActions.remove(playerName);
        plugin.debug("Cancelled scheduled action for " + playerName);
    }

    public boolean hasScheduledAction(String playerName) {
        return scheduledActions.containsKey(playerName);
    }

    /**
     * Returns 0 when the player has no pending action.
     */
    public long getScheduledActionTime(String playerName) {
        return scheduledActions.getOrDefault(playerName, 0L);
    }

}
