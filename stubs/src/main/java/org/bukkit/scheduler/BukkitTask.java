// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.scheduler;

/** A task the scheduler holds. */
public interface BukkitTask {

    void cancel();
}
