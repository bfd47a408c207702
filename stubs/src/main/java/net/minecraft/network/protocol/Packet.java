// Stand-in of the server's packet type; not the real server.
package net.minecraft.network.protocol;

public interface Packet {
}
