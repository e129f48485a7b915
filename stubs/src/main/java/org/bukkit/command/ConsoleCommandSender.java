// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
