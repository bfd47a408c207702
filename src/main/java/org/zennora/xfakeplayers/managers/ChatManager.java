/*
 * Makes online fake players appear to chat, driven by two async timers that hand their work to the
 * main thread. The random-chat timer uses the average of the configured min and max delays as its
 * period. It sends a random configured line only after passing these gates: chat is enabled, fake
 * players are online, a chance roll succeeds, min-delay seconds have passed since the last timer
 * message, and an online player has chat enabled. The second timer sends lines from
 * chatmessages.yml whose "HH:mm - " prefix matches the current minute. The public send methods
 * bypass both timers but still require the player to be online with chat enabled.
 */
package org.zennora.xfakeplayers.managers;

import java.time.LocalTime;
import java.util.List;
import java.util.Random;

import org.zennora.ZennoRa;
import org.zennora.xfakeplayers.models.FakePlayer;
import org.zennora.xfakeplayers.utils.MessageUtil;

public class ChatManager {

    private final ZennoRa plugin;
    private final Random random;
    private Object chatTask;
    private Object scheduledMessagesTask;
    /**
     * Updated only by random-chat timer messages; scheduled and forced messages leave it
     * unchanged.
     */
    private long lastChatTime;

    public ChatManager(ZennoRa plugin) {
        this.plugin = plugin;
        this.random = new Random();
        this.lastChatTime = System.currentTimeMillis();
    }

    public void startChatTask() {
        if (chatTask != null) {
            stopChatTask();
        }

        int minDelay = plugin.getConfigManager().getChatMinDelay();
        int maxDelay = plugin.getConfigManager().getChatMaxDelay();
        int averageDelay = (minDelay + maxDelay) / 2;

        // Example: min 60 and max 300 average to 180 s, which is 3600 ticks between chat attempts.
        long periodTicks = averageDelay * 20L;

        chatTask = plugin.getScheduler().runAsyncTimer(
                () -> processChatTick(),
                periodTicks,
                periodTicks
        );
        // The scheduled lines are checked once a minute (1200 ticks) while the chat task runs.
        scheduledMessagesTask = plugin.getScheduler().runAsyncTimer(
                () -> plugin.getScheduler().runSync(this::sendScheduledMessages), 1200L, 1200L);

        plugin.debug("Chat task started with average delay of " + averageDelay + " seconds");
    }

    public void stopChatTask() {
        if (chatTask != null) {
            plugin.getScheduler().cancelTask(chatTask);
            // The scheduled-message timer shares the chat task's lifetime and is started and
            // cancelled only together with it.
            plugin.getScheduler().cancelTask(scheduledMessagesTask);
            chatTask = null;
            plugin.debug("Chat task stopped");
        }
    }

    private void processChatTick() {
        plugin.getScheduler().runSync(() -> {
            if (!plugin.getConfigManager().isChatEnabled()) {
                return;
            }

            List<FakePlayer> onlinePlayers = plugin.getFakePlayerManager().getOnlineFakePlayers();
            if (onlinePlayers.isEmpty()) {
                return;
            }

            double chance = plugin.getConfigManager().getChatChance();
            if (random.nextDouble() > chance) {
                return;
            }

            int minDelay = plugin.getConfigManager().getChatMinDelay();
            // Elapsed time is truncated to whole seconds before it is compared with min-delay.
            long timeSinceLastChat = (System.currentTimeMillis() - lastChatTime) / 1000;

            if (timeSinceLastChat < minDelay) {
                return;
            }

            List<FakePlayer> eligiblePlayers = onlinePlayers.stream()
                    .filter(FakePlayer::isChatEnabled)
                    .toList();

            if (eligiblePlayers.isEmpty()) {
                return;
            }

            FakePlayer selectedPlayer = eligiblePlayers.get(random.nextInt(eligiblePlayers.size()));
            String message = getRandomMessage();

            // A blank configured line sends nothing and leaves lastChatTime unchanged, so the next
            // tick can try again.
            if (message != null && !message.isEmpty()) {
                MessageUtil.broadcastChat(selectedPlayer.getName(), message);
                selectedPlayer.updateActivity();
                lastChatTime = System.currentTimeMillis();
                plugin.debug("Fake player " + selectedPlayer.getName() + " sent chat: " + message);
            }
        });
    }

    private String getRandomMessage() {
        List<String> messages = plugin.getConfigManager().getChatMessages();
        if (messages.isEmpty()) {
            return null;
        }
        return messages.get(random.nextInt(messages.size()));
    }

    public void sendScheduledMessages() {
        List<String> scheduledMessages = plugin.getConfigManager().getScheduledMessages();
        if (scheduledMessages.isEmpty()) {
            return;
        }

        LocalTime now = LocalTime.now();
        // The current time is formatted as a zero-padded 24-hour clock: 9:05 becomes "09:05",
        // which matches an entry "09:05 - Good morning".
        String currentTime = String.format("%02d:%02d", now.getHour(), now.getMinute());

        for (String entry : scheduledMessages) {
            if (entry.startsWith(currentTime + " - ")) {
                // indexOf finds the first " - ", the one after the time, so the message text
                // itself may contain " - ".
                String message = entry.substring(entry.indexOf(" - ") + 3);
                List<FakePlayer> onlinePlayers = plugin.getFakePlayerManager().getOnlineFakePlayers();
                if (!onlinePlayers.isEmpty()) {
                    // Scheduled lines go to any online fake player, whether or not that player has
                    // chat enabled, and do not update the player's activity.
                    FakePlayer selectedPlayer = onlinePlayers.get(random.nextInt(onlinePlayers.size()));
                    MessageUtil.broadcastChat(selectedPlayer.getName(), message);
                    plugin.debug("Sent scheduled message: " + message);
                }
                // Only the first matching entry is handled per check, even when no fake player was
                // online to send it.
                break;
            }
        }
    }

    /**
     * Sends the given text as is, without the global chat switch, the chance roll or the delay
     * check.
     */
    public void forceSendChat(FakePlayer fakePlayer, String message) {
        if (!fakePlayer.isOnline() || !fakePlayer.isChatEnabled()) {
            return;
        }

        MessageUtil.broadcastChat(fakePlayer.getName(), message);
        fakePlayer.updateActivity();
        plugin.debug("Force sent chat for " + fakePlayer.getName() + ": " + message);
    }

    public void sendRandomChat(FakePlayer fakePlayer) {
        if (!fakePlayer.isOnline() || !fakePlayer.isChatEnabled()) {
            return;
        }

        String message = getRandomMessage();
        if (message != null && !message.isEmpty()) {
            MessageUtil.broadcastChat(fakePlayer.getName(), message);
            fakePlayer.updateActivity();
            plugin.debug("Sent random chat for " + fakePlayer.getName() + ": " + message);
        }
    }

}
