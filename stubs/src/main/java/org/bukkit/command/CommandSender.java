// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.command;

/** Whoever runs a command: a player or the console. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
