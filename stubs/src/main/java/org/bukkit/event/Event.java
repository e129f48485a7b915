// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.event;

/** Something that happens on the server, delivered to listeners. */
public abstract class Event {

    public abstract HandlerList getHandlers();
}
