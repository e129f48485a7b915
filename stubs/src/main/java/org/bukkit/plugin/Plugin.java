// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.plugin;

/** A plugin the server has loaded. */
public interface Plugin {

    String getName();
}
