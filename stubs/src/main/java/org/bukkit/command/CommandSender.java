// Stand-in of the Bukkit API type; not the real Bukkit.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
