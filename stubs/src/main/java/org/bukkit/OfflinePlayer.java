// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit;

import java.util.UUID;

/** A player, online or not. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
