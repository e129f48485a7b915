package dev.cylevik;

import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Opens and closes access to the nether and the end on a schedule.
 */
public class CyleVik extends JavaPlugin {

    private static CyleVik instance;

    private Messages messages;
    private GateService gate;
    private BukkitTask ticker;

    @Override
    public void onEnable() {
        // Set first so api() works for anything called during the rest of start-up.
        instance = this;
        saveDefaultConfig();

        messages = new Messages(this);
        messages.load(getConfig().getString("language", "en"));

        gate = new GateService(this, messages);
        // Config problems are counted now but reported at the end, after the state line.
        int problems = gate.load();
        gate.loadState();
        // Schedules are applied after the saved state so time that passed while the server was off
        // is caught up.
        gate.restoreFromSchedule();

        getServer().getPluginManager().registerEvents(new GateListener(this, gate), this);

        PluginCommand command = getCommand("cylevik");
        if (command != null) {
            GateCommand executor = new GateCommand(this, gate, messages);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        // Checks schedules once a second, starting one second after enable.
        ticker = getServer().getScheduler().runTaskTimer(this, this::tickSafely, 20L, 20L);

        // PlaceholderAPI is optional: the placeholders are only registered when it is installed.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                // Throwable is caught so an incompatible PlaceholderAPI can't stop the plugin from
                // enabling.
                new GatePlaceholders(this, gate, messages).register();
                getLogger().info("PlaceholderAPI found, placeholders registered.");
            } catch (Throwable t) {
                getLogger().log(Level.WARNING, "Could not hook into PlaceholderAPI", t);
            }
        }

        getLogger().info("Nether is " + state(Dimension.NETHER) + ", the End is " + state(Dimension.END) + ".");
        if (problems > 0) {
            getLogger().warning("config.yml has " + problems + " problem(s), see the messages above.");
        }
    }

    @Override
    public void onDisable() {
        if (ticker != null) {
            ticker.cancel();
        }
        if (gate != null) {
            // State is saved on disable so open or closed gates survive a restart.
            gate.saveState();
        }
        // Cleared so api() throws once the plugin is off, not hands out a stale service.
        instance = null;
    }

    /** Runs one tick, logging any exception instead of letting it reach the scheduler. */
    private void tickSafely() {
        try {
            gate.tick();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error while checking schedules", e);
        }
    }

    private String state(Dimension dimension) {
        return gate.isOpen(dimension) ? "open" : "closed";
    }

    /** Re-reads config.yml and the language file. Returns the number of problems found in the config. */
    int reload() {
        reloadConfig();
        messages.load(getConfig().getString("language", "en"));
        // The gate's saved state is not reloaded; only config and messages are.
        return gate.load();
    }

    /** The gate service, for other plugins. */
    public static GateService api() {
        if (instance == null) {
            throw new IllegalStateException("CyleVik is not enabled");
        }
        return instance.gate;
    }
}
