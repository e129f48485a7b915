// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.event;

/** A class with {@link EventHandler} methods. */
public interface Listener {
}
