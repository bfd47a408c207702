/*
 * Covers the plug-in's life cycle. Enable writes the settings files and loads saved players.
 * Disable disconnects the fake players yet saves which ones were online. Auto-connect on the next
 * start brings them back, either as they were or all at once.
 */
package org.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

/**
 * Enable, auto-connect on the next start, and disable at server stop.
 */
class StartStopTest extends ServerTestBase {

    @Test
    void enableWritesTheSettingsFilesAndLoadsSavedPlayersOffline() throws Exception {
        // A player saved as online still loads offline, while its chat-enabled false is kept.
        edit("fakeplayers.yml", "players.Bob.online", true, "players.Bob.chat-enabled", false);
        start(20);
        assertTrue(data("config.yml").exists() && data("chatmessages.yml").exists());
        assertTrue(lines().contains("[INFO] [xFakePlayers] Loaded 1 fake player(s)"));
        assertTrue(lines().contains("[INFO] [xFakePlayers] xFakePlayers v1.0.0 has been enabled!"));
        assertEquals(List.of("===== Bob =====", "State: OFFLINE", "Chat: No", "Advancements: Yes"),
                run("fakeplayer status Bob").subList(0, 4));
    }

    @Test
    void stopDisconnectsAndTheNextStartRestoresThoseThatWereOnline() throws Exception {
        start(20);
        run("join Alex");
        for (String line : List.of("create Aaa", "create Bbb", "create Ccc", "connect Aaa", "connect Bbb")) {
            run("fakeplayer " + line);
        }
        // Stopping broadcasts leaves for Aaa and Bbb, yet fakeplayers.yml still records both as
        // online.
        stop();
        assertTrue(lines().containsAll(List.of("Aaa left the game", "[Alex] Bbb left the game")));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(data("fakeplayers.yml"));
        // Each default is the opposite of the expected value, so a missing key fails the check.
        assertTrue(saved.getBoolean("players.Aaa.online", false));
        assertFalse(saved.getBoolean("players.Ccc.online", true));

        // The same folder is used, so the saved file is read again. With restore-state at its
        // default, only the two saved as online reconnect.
        start(20, "auto-connect.enabled", true, "auto-connect.delay", 1);
        await("Restored 2 previously online fake player(s)", 1, 5);
        // subList skips the header line, and sorting removes the unfixed order.
        assertEquals(List.of("- Aaa (online)", "- Bbb (online)", "- Ccc (offline)"),
                run("fakeplayer list").subList(1, 4).stream().sorted().toList());
    }

    @Test
    void withoutRestoreStateAllConnect() throws Exception {
        edit("fakeplayers.yml", "players.Aaa.online", true, "players.Bbb.online", false);
        // restore-state false connects every saved player, Bbb included, though it was saved
        // offline.
        start(20, "auto-connect.enabled", true, "auto-connect.delay", 0, "auto-connect.restore-state", false);
        await("Bbb joined the game", 1, 5);
        assertTrue(lines().contains("Aaa joined the game"));
    }

    @Test
    void stopTakesTheFakePlayersOutOfTheTabLists() throws Exception {
        start(20);
        run("join Alex");
        run("fakeplayer create Aaa");
        run("fakeplayer connect Aaa");
        assertEquals(1, run("tab Alex").size());
        // Alex's handle is taken before stop so that its tab list can still be read afterwards.
        CraftPlayer alex = (CraftPlayer) Bukkit.getPlayer("Alex");
        stop();
        // Empty, because disable removed Aaa's entry from Alex's tab list.
        assertEquals(List.of(), alex.getHandle().connection.tabList());
    }
}
