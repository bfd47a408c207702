// Stand-in of a real player's connection. The client at its other end keeps its tab list from the
// player-info packets it receives, as a game client does. Not the real server or client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action;

public class ServerGamePacketListenerImpl {

    private final Map<UUID, TabEntry> tabList = new LinkedHashMap<>();

    public void send(Packet packet) {
        if (packet instanceof ClientboundPlayerInfoRemovePacket remove) {
            remove.profileIds().forEach(tabList::remove);
        } else if (packet instanceof ClientboundPlayerInfoUpdatePacket update) {
            Set<Action> actions = update.actions();
            for (ClientboundPlayerInfoUpdatePacket.Entry entry : update.entries()) {
                if (actions.contains(Action.ADD_PLAYER)) {
                    tabList.put(entry.profileId(), new TabEntry(entry.profile().getName()));
                }
                TabEntry shown = tabList.get(entry.profileId());
                if (shown == null) {
                    continue;
                }
                if (actions.contains(Action.UPDATE_LISTED)) {
                    shown.listed = entry.listed();
                }
                if (actions.contains(Action.UPDATE_LATENCY)) {
                    shown.latency = entry.latency();
                }
                if (actions.contains(Action.UPDATE_DISPLAY_NAME)) {
                    shown.displayName = entry.displayName() == null ? null : entry.displayName().getString();
                }
            }
        }
    }

    /**
     * The listed entries as the client shows them, a line each.
     */
    public List<String> tabList() {
        List<String> lines = new ArrayList<>();
        // Lines come in the order the entries were added, whereas the game client sorts its tab
        // list by game mode, team and name.
        for (TabEntry entry : tabList.values()) {
            if (entry.listed) {
                lines.add(entry.name + " | display name: " + entry.displayName + " | latency: " + entry.latency);
            }
        }
        return lines;
    }

    private static final class TabEntry {

        private final String name;
        private String displayName;
        private boolean listed;
        private int latency;

        private TabEntry(String name) {
            this.name = name;
        }
    }
}
