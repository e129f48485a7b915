// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /** Returns false to have the usage shown. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
