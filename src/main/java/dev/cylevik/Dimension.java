package dev.cylevik;

import java.util.Locale;

import org.bukkit.World;

/**
 * A gated dimension of the vanilla server.
 */
public enum Dimension {

    /**
     * Vanilla nether environment; matched against a world only when the dimension's worlds list is
     * empty.
     */
    NETHER("nether", World.Environment.NETHER),
    END("end", World.Environment.THE_END);

    private final String key;
    private final World.Environment environment;

    Dimension(String key, World.Environment environment) {
        this.key = key;
        this.environment = environment;
    }

    /** The name used in config.yml, commands and permissions. */
    public String key() {
        return key;
    }

    public World.Environment environment() {
        return environment;
    }

    /** Parses a user-typed dimension name; accepts a few common aliases. */
    public static Dimension parse(String input) {
        if (input == null) {
            return null;
        }
        switch (input.toLowerCase(Locale.ROOT)) {
            case "nether":
            case "the_nether":
            case "hell":
                return NETHER;
            case "end":
            case "the_end":
                return END;
            default:
                return null;
        }
    }
}
