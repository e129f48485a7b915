// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.event;

/** An event that a listener can call off. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
