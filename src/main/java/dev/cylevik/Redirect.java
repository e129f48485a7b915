package dev.cylevik;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Where a player goes when the place they are in is closed to them.
 */
public final class Redirect {

    public enum Type {
        /** Back to the spawn of the server's main world, the first world Bukkit loads. */
        SPAWN,
        /** The spawn of a named world. */
        WORLD,
        /** An exact point, with yaw and pitch. */
        LOCATION,
        /** Run a command. */
        COMMAND,
        /** No redirect. */
        NONE
    }

    private final Type type;
    private final String world;
    private final String command;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    private Redirect(Type type, String world, String command,
                     double x, double y, double z, float yaw, float pitch) {
        this.type = type;
        this.world = world;
        this.command = command;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * Reads a redirect from a config section. An unknown type or a location with no location set
     * becomes {@link Type#SPAWN}, logged. A missing section is the same as {@link Type#SPAWN}.
     */
    public static Redirect read(ConfigurationSection section, Logger logger, String where) {
        if (section == null) {
            return spawn();
        }
        String raw = section.getString("type", "spawn");
        Type type;
        try {
            type = Type.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            logger.warning(where + ": unknown redirect type '" + raw + "', using spawn.");
            type = Type.SPAWN;
        }

        ConfigurationSection loc = section.getConfigurationSection("location");
        if (type == Type.LOCATION && loc == null) {
            logger.warning(where + ": redirect type is location but no location is set, using spawn.");
            type = Type.SPAWN;
        }
        // Without LOCATION, loc may be null; the world then comes from the section itself,
        // defaulting to "world".
        String world = type == Type.LOCATION
                ? loc.getString("world", "world")
                : section.getString("world", "world");

        // Coordinates are read whenever a location section exists, even for other types, but only
        // LOCATION uses them.
        return new Redirect(type, world, section.getString("command", ""),
                loc == null ? 0 : loc.getDouble("x"),
                loc == null ? 0 : loc.getDouble("y"),
                loc == null ? 0 : loc.getDouble("z"),
                loc == null ? 0f : (float) loc.getDouble("yaw"),
                loc == null ? 0f : (float) loc.getDouble("pitch"));
    }

    /** Writes the redirect back into a config section, the way {@link #read} would read it. */
    public void write(ConfigurationSection section) {
        section.set("type", type.name().toLowerCase(Locale.ROOT));
        // Only the fields the type uses are written, so a round trip through read and write drops
        // unused keys.
        if (type == Type.WORLD) {
            section.set("world", world);
        }
        if (type == Type.COMMAND) {
            section.set("command", command);
        }
        if (type == Type.LOCATION) {
            ConfigurationSection loc = section.createSection("location");
            loc.set("world", world);
            loc.set("x", round(x));
            loc.set("y", round(y));
            loc.set("z", round(z));
            loc.set("yaw", round(yaw));
            loc.set("pitch", round(pitch));
        }
    }

    /** Rounds to two decimals. */
    private static double round(double value) {
        // Example: 12.3456 becomes 12.35.
        return Math.round(value * 100.0) / 100.0;
    }

    public static Redirect spawn() {
        return new Redirect(Type.SPAWN, null, null, 0, 0, 0, 0, 0);
    }

    public static Redirect none() {
        return new Redirect(Type.NONE, null, null, 0, 0, 0, 0, 0);
    }

    public static Redirect world(String world) {
        return new Redirect(Type.WORLD, world, null, 0, 0, 0, 0, 0);
    }

    public static Redirect command(String command) {
        // One leading "/" is stripped so the command is stored without it.
        String clean = command.startsWith("/") ? command.substring(1) : command;
        return new Redirect(Type.COMMAND, null, clean, 0, 0, 0, 0, 0);
    }

    /** Captures an exact point including facing. */
    public static Redirect location(Location location) {
        return new Redirect(Type.LOCATION, location.getWorld().getName(), null,
                location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    public Type type() {
        return type;
    }

    public String world() {
        return world;
    }

    public String command() {
        return command;
    }

    /**
     * The point to move a player to, or {@code null} when there is none: {@link Type#COMMAND} and
     * {@link Type#NONE} leave the move to something else, and a missing world has nowhere to go.
     */
    public Location location() {
        switch (type) {
            case SPAWN:
                return mainSpawn();
            case WORLD: {
                World target = Bukkit.getWorld(world);
                return target == null ? null : center(target.getSpawnLocation());
            }
            case LOCATION: {
                World target = Bukkit.getWorld(world);
                return target == null ? null : new Location(target, x, y, z, yaw, pitch);
            }
            default:
                return null;
        }
    }

    /** The spawn of the main world. */
    public static Location mainSpawn() {
        // The first loaded world is the main world; the list is never empty while the server is
        // running.
        World main = Bukkit.getWorlds().get(0);
        return center(main.getSpawnLocation());
    }

    /** Moves a point that sits on a block corner to the middle of the block. */
    private static Location center(Location spawn) {
        // Only a whole-number spawn is shifted, so a point set to a block middle is left alone;
        // the spawn location returned is modified in place.
        if (spawn.getX() == spawn.getBlockX() && spawn.getZ() == spawn.getBlockZ()) {
            spawn.add(0.5, 0, 0.5);
        }
        return spawn;
    }

    /** A description a player can read. */
    public String describe(Messages messages) {
        switch (type) {
            case SPAWN:
                return messages.raw("redirect.spawn");
            case WORLD:
                return Messages.apply(messages.raw("redirect.world"), "world", world);
            case LOCATION:
                return Messages.apply(messages.raw("redirect.location"),
                        "world", world, "x", (long) Math.floor(x),
                        "y", (long) Math.floor(y), "z", (long) Math.floor(z));
            case COMMAND:
                return Messages.apply(messages.raw("redirect.command"), "command", command);
            default:
                return messages.raw("redirect.none");
        }
    }
}
