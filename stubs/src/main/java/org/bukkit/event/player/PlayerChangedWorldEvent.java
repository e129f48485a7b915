// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player arrived in another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {

    /**
     * No source world here; Bukkit's event also takes and returns the world left.
     */
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
