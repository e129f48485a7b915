// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player is about to be moved to another place. */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {

    private final Location from;
    /**
     * Final here, while Bukkit lets a listener change it with setTo.
     */
    private final Location to;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public TeleportCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    /** What moves the player. */
    public enum TeleportCause {
        COMMAND,
        PLUGIN,
        NETHER_PORTAL,
        END_PORTAL,
        END_GATEWAY
    }
}
