/*
 * Drives /fakeplayer from the console and as joined players. Each test checks the exact lines a
 * subcommand prints, what it changes in the FakePlayerManager and fakeplayers.yml, and what tab
 * completion offers. Every test starts a fresh server at 20 ticks a second with the shipped
 * settings, so the expected texts are the shipped messages behind the [xFakePlayers] prefix.
 */
package org.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The /fakeplayer subcommands typed at the console and by players.
 */
class CommandTest extends ServerTestBase {

    @BeforeEach
    void startServer() throws Exception {
        start(20);
    }

    @Test
    void helpNoArgumentAndUnknownSubcommand() {
        assertTrue(run("fakeplayer").get(0).contains("xFakePlayers Help"));
        // The expected count is tied to the help text, so adding or removing a help line means
        // changing this 13.
        assertEquals(13, run("fakeplayer help").size());
        // An unknown subcommand gets only the usage line for help, not the help text itself.
        assertEquals(List.of("[xFakePlayers] Usage: /fakeplayer help"), run("fakeplayer fly"));
    }

    @Test
    void createChecksTheNameAndSaves() {
        assertEquals(List.of("[xFakePlayers] Fake player Steve_1 created."), run("fakeplayer create Steve_1"));
        // The duplicate check ignores case: steve_1 collides with Steve_1.
        assertEquals(List.of("[xFakePlayers] A fake player with that name already exists!"), run("fakeplayer create steve_1"));
        // The length bounds are inclusive, 3 to 16: ab (2 letters) and the 17-letter name are both
        // refused.
        assertTrue(run("fakeplayer create ab").get(0).contains("between 3 and 16"));
        assertTrue(run("fakeplayer create abcdefghijklmnopq").get(0).contains("between 3 and 16"));
        // A hyphen falls outside letters, digits and underscore.
        assertTrue(run("fakeplayer create bad-name").get(0).contains("letters, numbers, and underscores"));
        run("join Alex");
        // Real online players are checked without regard to case too: alex collides with the
        // joined Alex.
        assertTrue(run("fakeplayer create alex").get(0).contains("real player with that name"));
        assertTrue(run("fakeplayer create").get(0).contains("Usage: /fakeplayer create <username>"));
        // Creation writes fakeplayers.yml at once, and only Steve_1 was accepted above, so the
        // total is 1.
        assertTrue(data("fakeplayers.yml").exists());
        assertEquals(1, ZennoRa.getInstance().getFakePlayerManager().getTotalCount());
    }

    @Test
    void deleteAndDeleteAll() {
        run("fakeplayer create Bob");
        run("fakeplayer create Cid");
        run("fakeplayer connect Cid");
        // The confirmation echoes the name as typed (bob), not the stored Bob. The second delete
        // shows the player is gone.
        assertEquals(List.of("[xFakePlayers] Fake player bob deleted."), run("fakeplayer delete bob"));
        assertEquals(List.of("[xFakePlayers] Fake player Bob not found!"), run("fakeplayer delete Bob"));
        run("fakeplayer create Dan");
        List<String> deleted = run("fakeplayer deleteall");
        // deleteall disconnects online players first, so Cid's leave broadcast comes before the
        // summary. Cid and Dan make the count 2.
        assertTrue(deleted.contains("Cid left the game"));
        assertEquals("[xFakePlayers] Deleted 2 fake player(s).", deleted.get(deleted.size() - 1));
        assertEquals(List.of("[xFakePlayers] There are no fake players."), run("fakeplayer list"));
    }

    @Test
    void renameGivesANewUuidAndReconnects() {
        run("join Alex");
        run("fakeplayer create Bob");
        run("fakeplayer create Cid");
        run("fakeplayer connect Bob");
        UUID before = ZennoRa.getInstance().getFakePlayerManager().getFakePlayer("Bob").getUuid();
        List<String> renamed = run("fakeplayer rename Bob Rob");
        // Renaming an online player disconnects and reconnects it under the new name. Each
        // broadcast appears once at the console and once as Alex's received line, leave before
        // join, with the confirmation last.
        assertEquals(List.of("Bob left the game", "[Alex] Bob left the game", "Rob joined the game",
                "[Alex] Rob joined the game", "[xFakePlayers] Fake player Bob renamed to Rob."), renamed);
        assertNotEquals(before, ZennoRa.getInstance().getFakePlayerManager().getFakePlayer("Rob").getUuid());
        // Only Rob is left in Alex's tab list: the Bob entry was removed, not kept beside the new
        // one.
        assertEquals(1, run("tab Alex").size());
        assertTrue(run("tab Alex").get(0).startsWith("Rob |"));
        assertEquals(List.of("[xFakePlayers] Fake player Bob not found!"), run("fakeplayer rename Bob Zed"));
        // Renaming onto an existing name is refused without regard to case.
        assertEquals(List.of("[xFakePlayers] A fake player with that name already exists!"), run("fakeplayer rename Rob cid"));
        // The new name goes through the same 3 to 16 rule as create.
        assertTrue(run("fakeplayer rename Rob x").get(0).contains("New username must be between 3 and 16"));
    }

    @Test
    void connectAndDisconnectAllCountWhatChanged() {
        run("fakeplayer create Bob");
        run("fakeplayer create Cid");
        run("fakeplayer connect Bob");
        assertEquals(List.of("[xFakePlayers] Bob is already online!"), run("fakeplayer connect Bob"));
        // Only players that changed are counted. Bob was already online, so connectall connects 1
        // (Cid). disconnectall then finds both online and reports 2.
        assertEquals("[xFakePlayers] Connected 1 fake player(s).", last(run("fakeplayer connectall")));
        assertEquals("[xFakePlayers] Disconnected 2 fake player(s).", last(run("fakeplayer disconnectall")));
        assertEquals(List.of("[xFakePlayers] Bob is already offline!"), run("fakeplayer disconnect Bob"));
        assertEquals(List.of("[xFakePlayers] Fake player Zed not found!"), run("fakeplayer connect Zed"));
    }

    @Test
    void listAndStatus() {
        run("fakeplayer create Bob");
        run("fakeplayer create Cid");
        run("fakeplayer connect Cid");
        List<String> list = run("fakeplayer list");
        assertEquals("[xFakePlayers] Fake players (2):", list.get(0));
        // containsAll is used because the listing order is not fixed.
        assertTrue(list.containsAll(List.of("- Bob (offline)", "- Cid (online)")));
        List<String> status = run("fakeplayer status cid");
        // status finds the player without regard to case (cid) but shows the stored name Cid.
        assertEquals(List.of("===== Cid =====", "State: ONLINE", "Chat: Yes", "Advancements: Yes"), status.subList(0, 4));
        // The fifth line uses FakePlayer's yyyy-MM-dd HH:mm:ss form.
        assertTrue(status.get(4).matches("Last activity: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    void reloadRereadsTheSettings() throws Exception {
        // The file is edited on disk before reload, so the new text only appears if reload reads
        // config.yml again. The first expected line is the plugin's log line.
        edit("config.yml", "messages.config-reloaded", "&aSettings read again.");
        assertEquals(List.of("[INFO] [xFakePlayers] All configurations loaded successfully!",
                "[xFakePlayers] Settings read again."), run("fakeplayer reload"));
    }

    @Test
    void eachSubcommandNeedsItsPermission() {
        run("join Eve");
        // The words after the name are the permissions Ann is given.
        run("join Ann xfakeplayers.create xfakeplayers.list");
        run("join Max xfakeplayers.admin");
        for (String sub : List.of("create Bob", "delete Bob", "deleteall", "rename Bob Rob", "connect Bob",
                "disconnect Bob", "connectall", "disconnectall", "list", "status Bob", "reload")) {
            // Eve has no permissions, so every subcommand, list and status included, is refused
            // with the same line.
            assertEquals(List.of("[Eve] [xFakePlayers] You don't have permission to do that!"), run("as Eve fakeplayer " + sub));
        }
        assertEquals(List.of("[Ann] [xFakePlayers] Fake player Bob created."), run("as Ann fakeplayer create Bob"));
        // Ann's create permission does not cover delete.
        assertTrue(run("as Ann fakeplayer delete Bob").get(0).contains("permission"));
        // xfakeplayers.admin covers delete, even of a player that Ann created.
        assertEquals(List.of("[Max] [xFakePlayers] Fake player Bob deleted."), run("as Max fakeplayer delete Bob"));
    }

    @Test
    void tabCompletion() {
        run("fakeplayer create Bob");
        run("fakeplayer create Cid");
        run("fakeplayer connect Cid");
        run("join Ann xfakeplayers.connect xfakeplayers.use");
        // Ann is offered only the subcommands her xfakeplayers.connect and xfakeplayers.use
        // permissions allow.
        assertEquals(List.of("[Ann] [connect, connectall, help]"), run("as Ann complete fakeplayer "));
        // connect suggests offline players only. disconnect suggests online ones matching the
        // typed prefix without regard to case, so c gives Cid.
        assertEquals(List.of("[Bob]"), run("complete fakeplayer connect "));
        assertEquals(List.of("[Cid]"), run("complete fakeplayer disconnect c"));
        assertEquals(List.of("[Bob, Cid]"), run("complete fakeplayer status "));
        // Free-text arguments get a hint in angle brackets, not names.
        assertEquals(List.of("[<username>]"), run("complete fakeplayer create "));
        assertEquals(List.of("[<newname>]"), run("complete fakeplayer rename Bob "));
        // After a typed prefix, rename suggests the old name with _new; the lower-case b still
        // matches Bob_new.
        assertEquals(List.of("[Bob_new]"), run("complete fakeplayer rename Bob b"));
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
