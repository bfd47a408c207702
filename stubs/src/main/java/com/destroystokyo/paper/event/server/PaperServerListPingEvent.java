// Stand-in of Paper's server-list ping event, whose count can be set and whose sample takes
// profiles; not the real Paper.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent {

    private final List<PlayerProfile> playerSample = new ArrayList<>();

    /**
     * Takes only the player count; Paper's constructor also takes the client, motd, maximum,
     * version, protocol and icon.
     */
    public PaperServerListPingEvent(int numPlayers) {
        super(numPlayers);
    }

    public void setNumPlayers(int numPlayers) {
        this.numPlayers = numPlayers;
    }

    public List<PlayerProfile> getPlayerSample() {
        return playerSample;
    }
}
