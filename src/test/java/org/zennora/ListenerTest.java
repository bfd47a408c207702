/*
 * Checks what real players see of fake players. Connecting adds a tab-list entry with the
 * configured display format and a latency, and disconnecting removes it. A real player who joins
 * later receives the entries after a delay. The server-list ping counts fake players and lists
 * them in its sample. Each test starts its own server because the tab-list settings differ.
 */
package org.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The tab lists of real players and the server-list ping.
 */
class ListenerTest extends ServerTestBase {

    /**
     * Leaves Bob and Cid both online.
     */
    private void twoOnline() {
        run("fakeplayer create Bob");
        run("fakeplayer create Cid");
        run("fakeplayer connect Bob");
        run("fakeplayer connect Cid");
    }

    @Test
    void connectAddsToEveryTabListWithADrawnLatencyAndDisconnectRemoves() throws Exception {
        // min-ping 30 and max-ping 40 allow latencies from 30 to 40 inclusive, which 3\d|40
        // matches. The entries may come in either order.
        start(20, "tab-list.display-format", "[Bot] {player}", "tab-list.min-ping", 30, "tab-list.max-ping", 40);
        run("join Alex");
        run("join Bea");
        twoOnline();
        for (String player : List.of("Alex", "Bea")) {
            List<String> tab = run("tab " + player);
            assertEquals(2, tab.size());
            for (String entry : tab) {
                assertTrue(entry.matches("(Bob|Cid) \\| display name: \\[Bot\\] (Bob|Cid) \\| latency: (3\\d|40)"), entry);
            }
        }
        run("fakeplayer disconnect Bob");
        // Disconnecting removes Bob from every real player's list, so Bea keeps only Cid.
        assertEquals(1, run("tab Bea").size());
        assertTrue(run("tab Bea").get(0).startsWith("Cid | display name: [Bot] Cid | latency: "));
    }

    @Test
    void aFixedPingIsUsedAsItIs() throws Exception {
        start(20, "tab-list.ping", 77);
        run("join Alex");
        run("fakeplayer create Bob");
        run("fakeplayer connect Bob");
        // With a fixed ping set, the latency is exactly 77.
        assertEquals(List.of("Bob | display name: Bob | latency: 77"), run("tab Alex"));
    }

    @Test
    void aPlayerWhoJoinsLaterGetsTheOnlineOnesASecondLater() throws Exception {
        start(20);
        twoOnline();
        run("fakeplayer disconnect Cid");
        run("join Dee");
        // Dee sees nothing right after joining; the two-second sleep covers the delay. Cid went
        // offline first, so only Bob arrives.
        assertEquals(List.of(), run("tab Dee"));
        Thread.sleep(2000);
        assertEquals(1, run("tab Dee").size());
        assertTrue(run("tab Dee").get(0).startsWith("Bob |"));
    }

    @Test
    void pingCountsRealAndFakePlayersAndListsTheFakeOnes() throws Exception {
        start(20);
        run("join Alex");
        // The count adds online fake players to the real ones (1 + 2 = 3). The sample lists only
        // the fake ones, in either order.
        assertEquals(List.of("Players: 1, sample: []"), run("ping"));
        twoOnline();
        String ping = run("ping").get(0);
        assertTrue(ping.equals("Players: 3, sample: [Bob, Cid]") || ping.equals("Players: 3, sample: [Cid, Bob]"), ping);
    }

    @Test
    void withTheTabListOffNothingIsAddedAndThePingIsLeftAlone() throws Exception {
        start(20);
        run("join Alex");
        // The switch takes effect through reload, so the fake players connect only after it.
        edit("config.yml", "tab-list.enabled", false);
        run("fakeplayer reload");
        twoOnline();
        run("join Dee");
        Thread.sleep(2000);
        assertEquals(List.of(), run("tab Alex"));
        assertEquals(List.of(), run("tab Dee"));
        // With the tab list off, the ping counts only the real players, Alex and Dee.
        assertEquals(List.of("Players: 2, sample: []"), run("ping"));
    }
}
