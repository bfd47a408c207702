/*
 * Checks what the timed tasks do: random chat, scheduled chat lines, random advancements, and
 * random connects and disconnects. Each test waits with await, because these lines are printed
 * after run has returned.
 */
package org.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What the scheduler's tasks do. A few tests run the stand-in server faster than 20 ticks a
 * second, so that the minute-long task periods pass in seconds.
 */
class TimedTest extends ServerTestBase {

    private void online(String... names) {
        for (String name : names) {
            run("fakeplayer create " + name);
            run("fakeplayer connect " + name);
        }
    }

    @Test
    void chatEnabledFakePlayersSayLinesOfChatMessages() throws Exception {
        edit("chatmessages.yml", "messages", List.of("hello there"));
        // Cid is saved with chat off before start and then connected, so only Bob may speak.
        edit("fakeplayers.yml", "players.Cid.chat-enabled", false);
        // Delays of 1 and a chance of 1.0 make every chat run speak. Waiting for two lines from
        // Bob shows the task repeats.
        start(20, "chat.min-delay", 1, "chat.max-delay", 1, "chat.chance", 1.0);
        run("fakeplayer connect Cid");
        online("Bob");
        await("<Bob> hello there", 2, 8);
        assertTrue(lines().stream().noneMatch(line -> line.startsWith("<Cid>")));
    }

    @Test
    void aScheduledLineIsSaidInItsMinuteWhileTheChatTaskRuns() throws Exception {
        LocalTime now = LocalTime.now();
        // One line for this minute and one for the next, so the test still passes if the minute
        // turns over during start.
        edit("chatmessages.yml", "scheduled", List.of(
                String.format("%02d:%02d - it is time", now.getHour(), now.getMinute()),
                String.format("%02d:%02d - it is time", now.plusMinutes(1).getHour(), now.plusMinutes(1).getMinute())));
        // 400 ticks a second is 20 times normal speed, so the chat task's periods pass quickly.
        start(400);
        online("Bob");
        await("<Bob> it is time", 1, 15);
        edit("config.yml", "chat.enabled", false);
        run("fakeplayer reload");
        // The pause lets a line already under way print. The count must then stay fixed for four
        // seconds while chat is off.
        Thread.sleep(500);
        long said = count("<Bob> it is time");
        Thread.sleep(4000);
        assertEquals(said, count("<Bob> it is time"));
    }

    @Test
    void advancementsAreBroadcastWithTheWordingOfTheirType() throws Exception {
        start(20, "advancements.min-delay", 1, "advancements.max-delay", 1, "advancements.chance", 1.0,
                "advancements.list", List.of("Goal: Far Away"));
        online("Bob");
        await("Bob has reached the goal [Far Away]", 1, 4);
    }

    @Test
    void randomActivityConnectsAndDisconnectsOnItsOwn() throws Exception {
        // A chance of 1.0 and online and offline times of 1 make Bob connect and later leave
        // without any command.
        start(400, "random-activity.enabled", true, "random-activity.chance", 1.0,
                "random-activity.min-offline-time", 1, "random-activity.max-offline-time", 1,
                "random-activity.min-online-time", 1, "random-activity.max-online-time", 1);
        run("fakeplayer create Bob");
        await("Bob joined the game", 1, 15);
        run("");
        // Bob's next scheduled action is recorded as a time no older than a second.
        assertTrue(ZennoRa.getInstance().getActivityManager().getScheduledActionTime("Bob") > System.currentTimeMillis() - 1000);
        await("Bob left the game", 1, 15);
    }
}
