// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.command;

/** A command by name. */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
