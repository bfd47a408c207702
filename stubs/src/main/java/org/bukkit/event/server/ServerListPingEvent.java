// Stand-in of the Bukkit API type; not the real Bukkit.
package org.bukkit.event.server;

public class ServerListPingEvent {

    protected int numPlayers;

    public ServerListPingEvent(int numPlayers) {
        this.numPlayers = numPlayers;
    }

    public int getNumPlayers() {
        return numPlayers;
    }
}
