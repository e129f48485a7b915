// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.event;

/**
 * The listeners of one event class. The stand-in server keeps the listeners itself, so this only
 * marks an event class as one that can be delivered.
 */
public class HandlerList {
}
