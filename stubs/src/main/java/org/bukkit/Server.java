// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server a plugin runs in. */
public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    ConsoleCommandSender getConsoleSender();

    /** Runs a command line as the sender; false when no such command exists. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    World getWorld(String name);

    /** Every loaded world, the main world first. */
    List<World> getWorlds();

    /** A command that a plugin's plugin.yml declares, or null. */
    PluginCommand getPluginCommand(String name);
}
