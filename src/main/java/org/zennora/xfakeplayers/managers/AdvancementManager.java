/*
 * Periodically broadcasts an advancement message for a randomly chosen online fake player.
 * startAdvancementTask starts an async timer whose period is the average of the configured minimum
 * and maximum delays. Each tick hops to the main thread and broadcasts only when all of these
 * gates pass: the feature is enabled, fake players are online, a chance roll succeeds, at least
 * min-delay seconds have passed since the last timer broadcast, and some online player has
 * advancements enabled. Advancements come from config entries of the form "type:name". The public
 * grant methods broadcast immediately for one given player.
 */
package org.zennora.xfakeplayers.managers;

import java.util.List;
import java.util.Random;

import org.zennora.ZennoRa;
import org.zennora.xfakeplayers.models.FakePlayer;
import org.zennora.xfakeplayers.utils.MessageUtil;

public class AdvancementManager {

    private final ZennoRa plugin;
    private final Random random;
    private Object advancementTask;
    /**
     * Set at construction, and afterwards only by timer-driven broadcasts; the manual grant
     * methods leave it alone.
     */
    private long lastAdvancementTime;

    public AdvancementManager(ZennoRa plugin) {
        this.plugin = plugin;
        this.random = new Random();
        this.lastAdvancementTime = System.currentTimeMillis();
    }

    public void startAdvancementTask() {
        if (advancementTask != null) {
            stopAdvancementTask();
        }

        int minDelay = plugin.getConfigManager().getAdvancementMinDelay();
        int maxDelay = plugin.getConfigManager().getAdvancementMaxDelay();
        // Example: delays of 300 and 900 seconds average to 600 s, which is 12000 ticks. Integer
        // division drops a half second when the sum is odd.
        int averageDelay = (minDelay + maxDelay) / 2;

        // The period is fixed when the task starts, so changing the delays requires a restart,
        // although the tick re-reads min-delay on every run.
        long periodTicks = averageDelay * 20L;

        advancementTask = plugin.getScheduler().runAsyncTimer(
                () -> processAdvancementTick(),
                periodTicks,
                periodTicks
        );

        plugin.debug("Advancement task started with average delay of " + averageDelay + " seconds");
    }

    public void stopAdvancementTask() {
        if (advancementTask != null) {
            plugin.getScheduler().cancelTask(advancementTask);
            advancementTask = null;
            plugin.debug("Advancement task stopped");
        }
    }

    private void processAdvancementTick() {
        plugin.getScheduler().runSync(() -> {
            if (!plugin.getConfigManager().isAdvancementsEnabled()) {
                return;
            }

            List<FakePlayer> onlinePlayers = plugin.getFakePlayerManager().getOnlineFakePlayers();
            if (onlinePlayers.isEmpty()) {
                return;
            }

            double chance = plugin.getConfigManager().getAdvancementChance();
            if (random.nextDouble() > chance) {
                return;
            }

            int minDelay = plugin.getConfigManager().getAdvancementMinDelay();
            // Elapsed time is truncated to whole seconds before it is compared with min-delay.
            long timeSinceLastAdvancement = (System.currentTimeMillis() - lastAdvancementTime) / 1000;

            if (timeSinceLastAdvancement < minDelay) {
                return;
            }

            List<FakePlayer> eligiblePlayers = onlinePlayers.stream()
                    .filter(FakePlayer::isAdvancementEnabled)
                    .toList();

            if (eligiblePlayers.isEmpty()) {
                return;
            }

            FakePlayer selectedPlayer = eligiblePlayers.get(random.nextInt(eligiblePlayers.size()));
            AdvancementData advancement = getRandomAdvancement();

            if (advancement != null) {
                MessageUtil.broadcastAdvancement(selectedPlayer.getName(), advancement.name(), advancement.type());
                selectedPlayer.updateActivity();
                lastAdvancementTime = System.currentTimeMillis();
                plugin.debug("Fake player " + selectedPlayer.getName() + " earned advancement: " + advancement.name());
            }
        });
    }

    private AdvancementData getRandomAdvancement() {
        List<String> advancements = plugin.getConfigManager().getAdvancementList();
        if (advancements.isEmpty()) {
            return null;
        }

        String entry = advancements.get(random.nextInt(advancements.size()));
        // A split limit of 2 splits only at the first colon, so "challenge:Ends: Part 2" gives
        // type "challenge" and name "Ends: Part 2".
        String[] parts = entry.split(":", 2);

        if (parts.length == 2) {
            String type = parts[0].trim();
            String name = parts[1].trim();
            return new AdvancementData(name, formatType(type));
        }

        // An entry without a colon is used untrimmed as the name, with the plain "advancement"
        // type.
        return new AdvancementData(entry, "advancement");
    }

    private String formatType(String type) {
        // The match is case-insensitive, and any unrecognised type such as "task" becomes
        // "advancement".
        return switch (type.toLowerCase()) {
            case "goal" -> "goal";
            case "challenge" -> "challenge";
            default -> "advancement";
        };
    }

    /**
     * Skips players that are offline or have advancements disabled. It ignores the global switch,
     * the chance roll and the delay, and does not reset lastAdvancementTime.
     */
    public void grantRandomAdvancement(FakePlayer fakePlayer) {
        if (!fakePlayer.isOnline() || !fakePlayer.isAdvancementEnabled()) {
            return;
        }

        AdvancementData advancement = getRandomAdvancement();
        if (advancement != null) {
            MessageUtil.broadcastAdvancement(fakePlayer.getName(), advancement.name(), advancement.type());
            fakePlayer.updateActivity();
            plugin.debug("Granted random advancement to " + fakePlayer.getName() + ": " + advancement.name());
        }
    }

    public void grantAdvancement(FakePlayer fakePlayer, String advancementName, String type) {
        if (!fakePlayer.isOnline() || !fakePlayer.isAdvancementEnabled()) {
            return;
        }

        MessageUtil.broadcastAdvancement(fakePlayer.getName(), advancementName, type);
        fakePlayer.updateActivity();
        plugin.debug("Granted advancement to " + fakePlayer.getName() + ": " + advancementName);
    }

    /**
     * Pairs an advancement's display name with its type, which is normalised to goal, challenge or
     * advancement.
     */
    private record AdvancementData(String name, String type) {}

}
