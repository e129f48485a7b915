/*
 * Decides, for every way a player or entity can reach another world, whether the gate service lets
 * them into the destination dimension, and stops them if not. Blocked portal trips are cancelled,
 * and the player is then moved away on the next tick with sendAway. Blocked non-portal teleports
 * are only cancelled, and only when blockOtherTeleports is on. Respawns into a closed dimension
 * get a new location. Joins and world changes schedule a delayed check that moves out anyone
 * already inside a dimension they may not enter.
 */
package dev.cylevik;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Reacts to the events that could bring a player or an entity into a closed dimension.
 */
final class GateListener implements Listener {

    private final CyleVik plugin;
    private final GateService gate;

    GateListener(CyleVik plugin, GateService gate) {
        this.plugin = plugin;
        this.gate = gate;
    }

    // ----- travelling through portals ----------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        Player player = event.getPlayer();
        Dimension target = portalTarget(event.getFrom(), event.getTo(), event.getCause());
        // A null target means the destination is not a managed dimension. Travel that stays in the
        // dimension the player is already in is never gated.
        if (target == null || target == gate.dimensionOf(event.getFrom().getWorld())) {
            return;
        }

        if (gate.canEnter(player, target)) {
            gate.notifyBypass(player, target);
            return;
        }

        // Cancel the trip and move the player away on the next tick.
        event.setCancelled(true);
        gate.notifyBlocked(player, target);
        // The move runs one tick later rather than inside this handler, which is still processing
        // the cancelled trip.
        Bukkit.getScheduler().runTask(plugin, () -> gate.sendAway(player, target, false));
    }

    // ----- teleport commands, /back and similar ------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        // Teleports within one world are ignored, so only cross-world moves are checked.
        if (to == null || to.getWorld() == null || to.getWorld().equals(event.getFrom().getWorld())) {
            return;
        }

        boolean portal = isPortal(event.getCause());
        if (!portal && !gate.blockOtherTeleports()) {
            return; // non-portal teleports are only checked when configured
        }

        Dimension target = gate.dimensionOf(to.getWorld());
        if (target == null) {
            return; // arriving in an ordinary world is never blocked
        }

        Player player = event.getPlayer();
        if (gate.canEnter(player, target)) {
            // Only portal trips announce a bypass, so permitted command teleports stay silent.
            if (portal) {
                gate.notifyBypass(player, target);
            }
            return;
        }

        event.setCancelled(true);
        gate.notifyBlocked(player, target);
        // A cancelled non-portal teleport leaves the player where they were, so there is nothing
        // to move them out of.
        if (portal) {
            Bukkit.getScheduler().runTask(plugin, () -> gate.sendAway(player, target, false));
        }
    }

    // ----- joining, respawning and changing worlds ---------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Runs at MONITOR priority with a one-tick delay, so the check reads the world the player
        // actually ended up in.
        checkInside(event.getPlayer(), 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Joins wait 5 ticks, a quarter second at 20 ticks per second, before checking where the
        // player logged in.
        checkInside(event.getPlayer(), 5L);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        Location location = event.getRespawnLocation();
        Dimension dimension = gate.dimensionOf(location.getWorld());
        Player player = event.getPlayer();
        if (dimension == null || gate.canEnter(player, dimension)) {
            return;
        }

        Redirect redirect = gate.redirect(dimension);
        // A COMMAND redirect has no location of its own. The player respawns at the main spawn,
        // and the command runs 2 ticks later through sendAway.
        if (redirect.type() == Redirect.Type.COMMAND) {
            event.setRespawnLocation(Redirect.mainSpawn());
            Bukkit.getScheduler().runTaskLater(plugin, () -> gate.sendAway(player, dimension, true), 2L);
        } else {
            // Every other redirect type respawns the player straight at the safe target.
            event.setRespawnLocation(gate.safeTarget(player, dimension));
        }
    }

    // ----- mobs and vehicles -------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        Location to = event.getTo();
        if (to == null || to.getWorld() == null) {
            return;
        }
        Dimension target = gate.dimensionOf(to.getWorld());
        // Entities are only stopped when the dimension is closed as a whole, which is checked with
        // isOpen rather than with canEnter for each player.
        if (target == null || gate.isOpen(target) || target == gate.dimensionOf(event.getFrom().getWorld())) {
            return;
        }

        // With blockEntities on, every entity is turned back, whether or not it carries a rider.
        if (gate.blockEntities()) {
            event.setCancelled(true);
            return;
        }

        // Otherwise only stop the entity if it carries a player who may not enter.
        for (Entity passenger : event.getEntity().getPassengers()) {
            // The first refused rider cancels the trip for the whole vehicle. Riders after it are
            // not notified.
            if (passenger instanceof Player && !gate.canEnter((Player) passenger, target)) {
                event.setCancelled(true);
                gate.notifyBlocked((Player) passenger, target);
                return;
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Lets the service drop what it holds for this player.
        gate.forget(event.getPlayer());
    }

    /**
     * After the given delay, moves the player out if they are in a dimension they may not enter.
     */
    private void checkInside(Player player, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the delay, so the check is skipped for anyone no
            // longer online.
            if (!player.isOnline()) {
                return;
            }
            Dimension dimension = gate.dimensionOf(player.getWorld());
            if (dimension == null || gate.canEnter(player, dimension)) {
                return;
            }
            gate.notifyBlocked(player, dimension);
            gate.sendAway(player, dimension, true);
        }, delayTicks);
    }

    /**
     * Where the player is trying to go. Uses the destination world itself if the event gives it,
     * otherwise it guesses from the cause.
     */
    private Dimension portalTarget(Location from, Location to, PlayerTeleportEvent.TeleportCause cause) {
        // The real destination world is preferred whenever the event supplies one.
        if (to != null && to.getWorld() != null) {
            return gate.dimensionOf(to.getWorld());
        }
        // With no destination, the cause decides. For example, NETHER_PORTAL from the overworld
        // gives NETHER, but from the nether it gives null, so the return trip is not gated. An
        // unknown source world counts as outside both dimensions.
        World.Environment current = from.getWorld() == null ? null : from.getWorld().getEnvironment();
        if (cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL && current != World.Environment.NETHER) {
            return Dimension.NETHER;
        }
        if (cause == PlayerTeleportEvent.TeleportCause.END_PORTAL && current != World.Environment.THE_END) {
            return Dimension.END;
        }
        return null;
    }

    private static boolean isPortal(PlayerTeleportEvent.TeleportCause cause) {
        // END_GATEWAY counts as a portal here, but portalTarget has no guess for it and needs a
        // destination world.
        return cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL
                || cause == PlayerTeleportEvent.TeleportCause.END_PORTAL
                || cause == PlayerTeleportEvent.TeleportCause.END_GATEWAY;
    }
}
