// Stand-in for PlaceholderAPI: only what CyleVik and the stand-in server's papi command use.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** A set of placeholders under one identifier, as %identifier_params%. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays through a reload of PlaceholderAPI. */
    public boolean persist() {
        return false;
    }

    /** The value for the params after the identifier; null leaves the token as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
