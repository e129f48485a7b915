// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;

/** A player who is online. */
public interface Player extends Entity, OfflinePlayer, CommandSender {

    /** Fires a PlayerTeleportEvent and, unless it is cancelled, moves the player. */
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    boolean isInsideVehicle();

    boolean leaveVehicle();

    void setFallDistance(float distance);

    /** Whether a plugin has attached metadata under this key. */
    boolean hasMetadata(String key);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, String sound, float volume, float pitch);
}
