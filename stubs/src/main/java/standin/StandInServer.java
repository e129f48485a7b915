// Stand-in for a Minecraft server (no registry serves one): just enough of it to load and run a plugin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The worlds of a vanilla server, the plugins in plugins/, a scheduler at 20 ticks a second and a
 * console. Besides the plugins' commands, the console's own commands do what players and their
 * clients do on a real server. Everything players and the console receive is printed, without
 * colour codes.
 */
public final class StandInServer implements Server, ConsoleCommandSender {

    private record StandInWorld(String name, Environment environment, double x, double y, double z)
            implements World {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Environment getEnvironment() {
            return environment;
        }

        @Override
        public Location getSpawnLocation() {
            return new Location(this, x, y, z, 0, 0);
        }
    }

    private static final String HELP = "Unknown command. Besides the plugins' commands: join <player> [permission ...],"
            + " quit <player>, as <player> <command>, portal|tp|respawn|ride <player> <world>,"
            + " tab <player|console> <command>, papi <player> <text>, wait <seconds>, stop";

    private final File folder;
    private final PrintStream out;
    private final List<World> worlds = List.of(
            new StandInWorld("world", World.Environment.NORMAL, 0, 64, 0),
            new StandInWorld("world_nether", World.Environment.NETHER, 0, 64, 0),
            new StandInWorld("world_the_end", World.Environment.THE_END, 100, 49, 0));
    private final Events events = new Events(this);
    private final Scheduler scheduler = new Scheduler(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    /** Where each player who left stood, so they join there again. */
    private final Map<String, Location> lastSeen = new HashMap<>();
    private boolean running = true;

    /** A server whose plugins keep their data under folder/plugins, printing to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        // PlaceholderAPI's stand-in is built in, so it is always listed.
        events.addPlugin(() -> "PlaceholderAPI");
    }

    /** Starts a server in the folder given (or the current one) and runs console lines from standard input. */
    public static void main(String[] args) throws Exception {
        PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), console);
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            server.loadPlugins(jars);
        }
        server.print("Done. Type a command; 'stop' or the end of input stops the server.");

        // Lines are read on their own thread so that the server keeps ticking while it waits for one.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("Console closed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                server.tick();
            } else {
                server.console(line);
            }
        }
    }

    /**
     * Loads plugin jars (or folders laid out like one) by their plugin.yml and enables them, each
     * after the plugins here that it names under depend or softdepend.
     */
    public void loadPlugins(File... files) throws Exception {
        Map<String, PluginLoader> waiting = new LinkedHashMap<>();
        for (File file : files) {
            PluginLoader loader = new PluginLoader(file, getClass().getClassLoader());
            waiting.put(loader.description.getName(), loader);
        }
        // A plugin is enabled here even when a plugin named under its depend is not installed, and
        // a cycle of dependencies starts its first member; Bukkit would refuse to load such
        // plugins.
        while (!waiting.isEmpty()) {
            // Plugins that wait for each other would never start: the first of them goes anyway.
            PluginLoader next = waiting.values().stream()
                    .filter(loader -> Collections.disjoint(loader.dependencies(), waiting.keySet()))
                    .findFirst().orElse(waiting.values().iterator().next());
            waiting.remove(next.description.getName());
            enable(next);
        }
    }

    private void enable(PluginLoader loader) throws Exception {
        PluginDescriptionFile description = loader.description;
        for (JavaPlugin other : plugins) {
            if (loader.dependencies().contains(other.getName())) {
                loader.others.add(other.getClass().getClassLoader());
            }
        }
        // Each plugin is enabled as soon as it is constructed, whereas Bukkit constructs and loads
        // every plugin before it enables the first.
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader,
                logger(description.getName()));
        for (String name : description.getCommands().keySet()) {
            // Only the declared names are registered, so the aliases of plugin.yml and the
            // plugin:command form that Bukkit also accepts find nothing here.
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name));
        }
        plugins.add(plugin);
        events.addPlugin(plugin);
        print("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
    }

    /** A plugin's own classes and resources; the classes it lacks come from the plugins it depends on. */
    private static final class PluginLoader extends URLClassLoader {

        private final PluginDescriptionFile description;
        private final List<ClassLoader> others = new ArrayList<>();

        PluginLoader(File file, ClassLoader parent) throws IOException {
            super(new URL[] {file.toURI().toURL()}, parent);
            URL yml = findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException(file + " holds no plugin.yml");
            }
            try (InputStream in = yml.openStream()) {
                description = new PluginDescriptionFile(in);
            }
        }

        List<String> dependencies() {
            List<String> names = new ArrayList<>(description.getDepend());
            names.addAll(description.getSoftDepend());
            return names;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                // Only the plugins listed under depend or softdepend that were enabled earlier are
                // searched; Bukkit's plugin class loaders can also reach the classes of other
                // loaded plugins.
                for (ClassLoader other : others) {
                    try {
                        return other.loadClass(name);
                    } catch (ClassNotFoundException ignored) {
                        // Not that plugin's either.
                    }
                }
                throw e;
            }
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Runs the scheduler's tasks that are due. */
    public void tick() {
        scheduler.tick();
    }

    /** Runs one console line, printing it first. */
    public void console(String line) {
        if (line.isBlank()) {
            return;
        }
        print("> " + line);
        try {
            if (!dispatchCommand(this, line)) {
                print(HELP);
            }
        } catch (RuntimeException e) {
            print("Error: " + e);
        }
    }

    /** Disables the plugins, last loaded first. */
    public void stop() {
        running = false;
        for (int i = plugins.size() - 1; i >= 0; i--) {
            print("[INFO] Disabling " + plugins.get(i).getName());
            plugins.get(i).onDisable();
        }
        plugins.clear();
    }

    void print(String text) {
        out.println(text.replaceAll("\u00A7[0-9a-fk-orx]", ""));
    }

    static String describe(Location at) {
        return String.format(Locale.ROOT, "%s at %.1f %.1f %.1f", at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Leading spaces and a slash are dropped; trailing ones stay for tab.
        String line = commandLine.stripLeading();
        line = line.startsWith("/") ? line.substring(1) : line;
        String[] words = line.split(" +");
        String name = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(name);
        if (command != null) {
            command.execute(sender, words[0], args);
            return true;
        }
        switch (name) {
            case "join" -> join(args[0], Arrays.asList(args).subList(1, args.length));
            case "quit" -> quit(player(args[0]));
            case "as" -> {
                StandInPlayer player = player(args[0]);
                if (!dispatchCommand(player, line.split(" +", 3)[2])) {
                    player.sendMessage("Unknown command.");
                }
            }
            case "portal" -> portal(player(args[0]), world(args[1]));
            case "tp" -> player(args[0]).teleport(world(args[1]).getSpawnLocation(), TeleportCause.COMMAND);
            case "respawn" -> {
                StandInPlayer player = player(args[0]);
                PlayerRespawnEvent event = new PlayerRespawnEvent(player, world(args[1]).getSpawnLocation());
                events.callEvent(event);
                player.moveTo(event.getRespawnLocation());
            }
            case "ride" -> ride(player(args[0]), world(args[1]));
            case "tab" -> {
                String[] typed = line.split(" ", 3)[2].split(" ", -1);
                PluginCommand completed = commands.get(typed[0].toLowerCase(Locale.ROOT));
                if (completed == null) {
                    throw new IllegalArgumentException("no plugin command " + typed[0]);
                }
                CommandSender who = args[0].equalsIgnoreCase("console") ? this : player(args[0]);
                print("Completions: " + String.join(" ", completed.tabComplete(who, typed[0],
                        Arrays.copyOfRange(typed, 1, typed.length))));
            }
            case "papi" -> print(PlaceholderAPI.setPlaceholders(player(args[0]), line.split(" +", 3)[2]));
            case "wait" -> pause(Double.parseDouble(args[0]));
            case "stop" -> stop();
            default -> {
                return false;
            }
        }
        return true;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private World world(String name) {
        World world = getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private void join(String name, List<String> permissions) {
        Location at = lastSeen.getOrDefault(name.toLowerCase(Locale.ROOT), worlds.get(0).getSpawnLocation());
        StandInPlayer player = new StandInPlayer(this, name, new HashSet<>(permissions), at);
        online.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined in " + describe(at));
        events.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        lastSeen.put(player.getName().toLowerCase(Locale.ROOT), player.getLocation());
        print(player.getName() + " left");
        events.callEvent(new PlayerQuitEvent(player));
    }

    private void portal(StandInPlayer player, World to) {
        boolean end = to.getEnvironment() == World.Environment.THE_END
                || player.getWorld().getEnvironment() == World.Environment.THE_END;
        PlayerPortalEvent event = new PlayerPortalEvent(player, player.getLocation(), to.getSpawnLocation(),
                end ? TeleportCause.END_PORTAL : TeleportCause.NETHER_PORTAL);
        events.callEvent(event);
        if (event.isCancelled()) {
            print(player.getName() + "'s trip through the portal was cancelled");
        } else {
            player.moveTo(event.getTo());
        }
    }

    /** A minecart carrying the player goes through a portal to the world. */
    private void ride(StandInPlayer player, World to) {
        Entity minecart = new Entity() {
            @Override
            public Location getLocation() {
                return player.getLocation();
            }

            @Override
            public World getWorld() {
                return player.getWorld();
            }

            @Override
            public List<Entity> getPassengers() {
                return List.of(player);
            }
        };
        player.vehicle = minecart;
        EntityPortalEvent event = new EntityPortalEvent(minecart, player.getLocation(), to.getSpawnLocation());
        events.callEvent(event);
        if (event.isCancelled()) {
            print("The minecart carrying " + player.getName() + " was stopped at the portal");
        } else {
            player.moveTo(event.getTo());
        }
    }

    /** Lets real time pass, ticking. */
    private void pause(double seconds) {
        for (long ticks = Math.round(seconds * 20); ticks > 0; ticks--) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            tick();
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return events;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(online.values());
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
