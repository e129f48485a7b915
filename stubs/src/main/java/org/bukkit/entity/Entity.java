// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/** A mob, vehicle or player in a world. */
public interface Entity {

    /** A copy of where the entity stands. */
    Location getLocation();

    World getWorld();

    List<Entity> getPassengers();
}
