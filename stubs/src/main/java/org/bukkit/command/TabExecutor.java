// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.command;

/** Both runs and completes a command. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
