// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Knows the loaded plugins and delivers events to their listeners. */
public interface PluginManager {

    /** The plugin of that name, or null when none is loaded. */
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    /** Calls every handler of the event's own class, in priority order. */
    void callEvent(Event event);
}
