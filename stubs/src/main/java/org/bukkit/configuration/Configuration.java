// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.configuration;

/** A root section that can fall back to defaults. */
public interface Configuration extends ConfigurationSection {

    /** Answers every path that this configuration lacks. */
    void setDefaults(Configuration defaults);
}
