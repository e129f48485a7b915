// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.event;

/** The order listeners are called in, first to last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
