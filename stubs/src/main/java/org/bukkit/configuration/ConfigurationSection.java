// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A section of a configuration. Paths are dotted, as {@code a.b.c}; a value the section lacks is
 * answered by the root's defaults, if it has any.
 */
public interface ConfigurationSection {

    /** The last part of this section's path; empty for the root. */
    String getName();

    /** The keys directly under this section, in file order; {@code deep} is not supported. */
    Set<String> getKeys(boolean deep);

    Object get(String path);

    boolean isSet(String path);

    /** Sets a value; null removes the path. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    /** The strings, numbers and booleans of the list at path, as strings; empty when there is none. */
    List<String> getStringList(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);
}
