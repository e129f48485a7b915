// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit;

/** A loaded world. */
public interface World {

    String getName();

    Environment getEnvironment();

    /** A new Location each call, so callers may change it. */
    Location getSpawnLocation();

    /** The kind of dimension a world is. */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
