/*
 * Calls the chat and advancement managers directly, as another plug-in would, and checks what is
 * broadcast. It also runs the Folia branch of FoliaScheduler by building one with the flag set,
 * and checks that debug lines appear only after debug is switched on and reloaded.
 */
package org.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.junit.jupiter.api.Test;
import org.zennora.xfakeplayers.models.FakePlayer;
import org.zennora.xfakeplayers.utils.FoliaScheduler;

/**
 * What other plug-ins call, the Folia scheduling path and the debug switch.
 */
class PublicApiTest extends ServerTestBase {

    @Test
    void chatAndAdvancementCallsSpeakForOnlineFakePlayersOnly() throws Exception {
        // Written before start so that random chat has exactly one line to choose.
        edit("chatmessages.yml", "messages", List.of("random line"));
        start(20);
        run("fakeplayer create Bob");
        ZennoRa plugin = ZennoRa.getInstance();
        FakePlayer bob = plugin.getFakePlayerManager().getFakePlayer("Bob");
        // Bob is still offline here, so this line must never be broadcast; the last assertion
        // checks that.
        plugin.getChatManager().forceSendChat(bob, "offline words");
        run("fakeplayer connect Bob");
        plugin.getChatManager().forceSendChat(bob, "hi all");
        plugin.getChatManager().sendRandomChat(bob);
        plugin.getAdvancementManager().grantAdvancement(bob, "Stone Age", "advancement");
        plugin.getAdvancementManager().grantAdvancement(bob, "Hero", "challenge");
        assertTrue(lines().containsAll(List.of("<Bob> hi all", "<Bob> random line",
                "Bob has made the advancement [Stone Age]", "Bob has completed the challenge [Hero]")));
        assertFalse(lines().contains("<Bob> offline words"));
    }

    @Test
    void onFoliaTasksRunThroughTheGlobalRegionAndAsyncSchedulers() throws Exception {
        start(20);
        // The true flag forces the Folia branch, whatever the server is.
        FoliaScheduler folia = new FoliaScheduler(ZennoRa.getInstance(), true);
        CountDownLatch ran = new CountDownLatch(2);
        folia.runLater(ran::countDown, 2);
        folia.runSync(ran::countDown);
        // The delayed and the immediate task each count down once; two seconds leaves room for the
        // 2-tick delay.
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        AtomicInteger ticks = new AtomicInteger();
        // A delay and period of 1 tick become 50 ms in the async scheduler.
        Object timer = folia.runAsyncTimer(ticks::incrementAndGet, 1, 1);
        assertTrue(timer instanceof ScheduledTask);
        Thread.sleep(300);
        folia.cancelTask(timer);
        // The 100 ms pause lets a run already under way finish before counting. The count must
        // then stay the same for 300 ms, which shows the timer was stopped.
        Thread.sleep(100);
        int counted = ticks.get();
        assertTrue(counted > 0);
        Thread.sleep(300);
        assertEquals(counted, ticks.get());
    }

    @Test
    void debugLinesAreLoggedOnlyWhenDebugIsOn() throws Exception {
        start(20);
        run("fakeplayer create Bob");
        assertTrue(lines().stream().noneMatch(line -> line.contains("[DEBUG]")));
        edit("config.yml", "debug", true);
        run("fakeplayer reload");
        // Debug lines go through the plugin's info log, with [DEBUG] after the prefix.
        assertTrue(run("fakeplayer connect Bob").contains("[INFO] [xFakePlayers] [DEBUG] Connected fake player: Bob"));
    }
}
