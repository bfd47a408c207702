// Stand-in of the server's own player class: a real player who joined at the console, with just
// the permissions given there. What it receives is printed behind its name. Not the real server.
package org.bukkit.craftbukkit.entity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {

    private final String name;
    private final List<String> permissions;
    private final Server server;
    private final ServerPlayer handle = new ServerPlayer();

    public CraftPlayer(String name, List<String> permissions, Server server) {
        this.name = name;
        this.permissions = permissions;
        this.server = server;
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the exact strings given at join count; Bukkit also resolves defaults, child
        // permissions and operator status.
        return permissions.contains(permission);
    }

    @Override
    public String getName() {
        return name;
    }
}
