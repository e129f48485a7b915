// Stand-in for the Minecraft server: a connected player, whose screen is the server's output.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/** A player: everything they receive is printed with their name in front. */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final Set<String> permissions;
    private Location location;
    /** What the player rides, or null. */
    Entity vehicle;

    StandInPlayer(StandInServer server, String name, Set<String> permissions, Location location) {
        this.server = server;
        this.name = name;
        this.permissions = permissions;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        // The id an offline-mode server gives a name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    /**
     * Only the nodes given at join count here; Bukkit also grants nodes whose default is true, and
     * grants operators the nodes whose default is op.
     */
    @Override
    public boolean hasPermission(String node) {
        return permissions.contains(node);
    }

    @Override
    public Location getLocation() {
        return copy(location);
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public List<Entity> getPassengers() {
        return Collections.emptyList();
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to, cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(name + "'s teleport to " + to.getWorld().getName() + " was cancelled");
            return false;
        }
        moveTo(event.getTo());
        return true;
    }

    /** Puts the player there, firing PlayerChangedWorldEvent when the world changes. */
    void moveTo(Location to) {
        World from = location.getWorld();
        location = copy(to);
        server.print(name + " is now in " + StandInServer.describe(location));
        if (from != to.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
    }

    private static Location copy(Location at) {
        return new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        boolean riding = vehicle != null;
        vehicle = null;
        return riding;
    }

    @Override
    public void setFallDistance(float distance) {
        // Nobody falls here.
    }

    @Override
    public boolean hasMetadata(String key) {
        // Nothing on this server attaches metadata.
        return false;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /**
     * The fade times are ignored and the title is printed, where a client would show it for those
     * ticks.
     */
    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + "] title: " + title + " / " + subtitle);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // The location, volume and pitch are ignored.
        server.print("[" + name + "] sound: " + sound);
    }
}
