// Stand-in of the Bukkit API type; not the real Bukkit.
package org.bukkit.command;

public abstract class Command {
}
