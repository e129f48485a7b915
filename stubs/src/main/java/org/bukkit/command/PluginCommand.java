// Stand-in for the Minecraft server's Bukkit API: only the members that CyleVik calls.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

/** A command that a plugin declares in its plugin.yml. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here because the stand-in server, in another package, builds the commands. */
    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; false when the plugin set none. */
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // No permission check or usage message happens here, unlike Bukkit's execute.
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return result == null ? Collections.emptyList() : result;
    }
}
