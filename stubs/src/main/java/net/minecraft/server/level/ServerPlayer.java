// Stand-in of the server-side player that holds a real player's connection; not the real server.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {

    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
}
