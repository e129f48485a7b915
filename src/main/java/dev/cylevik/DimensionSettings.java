/*
 * Turns one dimension's section of config.yml into a settings object and decides which worlds
 * belong to that dimension. read builds the object: it lowercases world names and schedule ids,
 * trims permission entries, hands the redirect and each schedule entry to their own readers, and
 * logs bad input as warnings rather than failing. Missing sections and skipped schedule entries
 * each add one to problems. contains is then asked per world: with no worlds listed it compares
 * the vanilla environment, otherwise it matches the lowercased world name against the configured
 * set.
 */
package dev.cylevik;

import dev.cylevik.schedule.Schedule;
import dev.cylevik.schedule.ScheduleIO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The parsed configuration of one dimension.
 */
final class DimensionSettings {

    final Dimension dimension;

    /** Whether the dimension is open by default. */
    final boolean defaultOpen;

    /** Worlds that count as this dimension.  When empty, the vanilla environment is used. */
    final Set<String> worlds = new HashSet<>();

    /**
     * Trimmed, non-blank entries in config order; this is a list, so duplicate entries are kept as
     * written.
     */
    final List<String> allowedPermissions = new ArrayList<>();

    /**
     * Keyed by lowercased id in config order, so two ids that differ only in case end up as one
     * entry, the later one winning.
     */
    final Map<String, Schedule> schedules = new LinkedHashMap<>();

    Redirect redirect;

    /** Warnings produced while reading this section. */
    int problems;

    private DimensionSettings(Dimension dimension, boolean defaultOpen) {
        this.dimension = dimension;
        this.defaultOpen = defaultOpen;
    }

    /**
     * Reads one dimension section.  Bad schedule entries are logged and skipped.
     */
    static DimensionSettings read(Dimension dimension, ConfigurationSection section, Logger logger) {
        // Prefix for every warning, e.g. "dimensions.end", so the log points at the right config
        // path.
        String where = "dimensions." + dimension.key();
        if (section == null) {
            logger.warning(where + " is missing in config.yml, using defaults.");
            // Without a section, NETHER defaults to open and END to closed, the redirect falls
            // back to spawn, and the missing section counts as one problem.
            DimensionSettings defaults = new DimensionSettings(dimension, dimension != Dimension.END);
            defaults.redirect = Redirect.spawn();
            defaults.problems++;
            return defaults;
        }

        // Any value other than "closed" after trimming and lowercasing counts as open, so "Closed"
        // closes the dimension but "close" leaves it open.
        String state = section.getString("default-state", "open").trim().toLowerCase(Locale.ROOT);
        DimensionSettings dim = new DimensionSettings(dimension, !state.equals("closed"));

        // Blank entries are dropped and names are lowercased here because contains lowercases the
        // world name before looking it up.
        for (String world : section.getStringList("worlds")) {
            if (!world.trim().isEmpty()) {
                dim.worlds.add(world.trim().toLowerCase(Locale.ROOT));
            }
        }
        for (String permission : section.getStringList("allowed-permissions")) {
            if (!permission.trim().isEmpty()) {
                dim.allowedPermissions.add(permission.trim());
            }
        }

        dim.redirect = Redirect.read(section.getConfigurationSection("redirect"), logger, where);

        ConfigurationSection schedules = section.getConfigurationSection("schedules");
        if (schedules != null) {
            // getKeys(false) returns only the direct children, so each id is one schedule entry.
            for (String id : schedules.getKeys(false)) {
                ConfigurationSection entry = schedules.getConfigurationSection(id);
                if (entry == null) {
                    logger.warning(where + ".schedules." + id + " is not a section, skipped.");
                    dim.problems++;
                    continue;
                }
                // ScheduleIO.read reports a bad entry with IllegalArgumentException; only that
                // entry is skipped and the remaining schedules still load.
                try {
                    dim.schedules.put(id.toLowerCase(Locale.ROOT), ScheduleIO.read(entry));
                } catch (IllegalArgumentException e) {
                    logger.warning(where + ".schedules." + id + ": " + e.getMessage() + ". Skipped.");
                    dim.problems++;
                }
            }
        }
        return dim;
    }

    /**
     * A null world never belongs to any dimension.
     */
    boolean contains(World world) {
        if (world == null) {
            return false;
        }
        // An empty worlds set means the dimension is recognised by its vanilla environment alone,
        // so every NETHER world counts for NETHER.
        if (worlds.isEmpty()) {
            return world.getEnvironment() == dimension.environment();
        }
        return worlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }
}
