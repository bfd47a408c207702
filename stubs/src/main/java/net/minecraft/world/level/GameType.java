// Stand-in of the server's game modes; not the real server.
package net.minecraft.world.level;

public enum GameType {
    /**
     * Only SURVIVAL exists here; the game also has CREATIVE, ADVENTURE and SPECTATOR.
     */
    SURVIVAL
}
