package dev.cylevik;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;

import standin.StandInServer;

/** The stand-in server in a folder, with CyleVik loaded from target/classes as the server loads a jar. */
final class Harness implements AutoCloseable {

    final File folder;
    final StandInServer server;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * How much of the printed text output() has already returned.
     */
    private int seen;

    /** Starts the server; the listeners, another plugin's, are registered before CyleVik enables. */
    Harness(File folder, Listener... listeners) throws Exception {
        this.folder = folder;
        // Autoflush is on, so lines are in the buffer as soon as they are printed.
        server = new StandInServer(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        for (Listener listener : listeners) {
            // Registered before loadPlugins, so these listeners also see events fired while the
            // plugin enables, such as missed schedules applied at start-up.
            server.getPluginManager().registerEvents(listener, () -> "OtherPlugin");
        }
        server.loadPlugins(new File("target/classes"));
    }

    /** Runs console lines; returns what was printed since the last look. */
    String run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
        return output();
    }

    String output() {
        String all = printed.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(seen);
        seen = all.length();
        return fresh;
    }

    /** Ticks in real time until the output holds the text, or the seconds are up. */
    String waitFor(String text, double seconds) throws InterruptedException {
        StringBuilder out = new StringBuilder(output());
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // Gives up silently when time runs out; callers must still assert on the text that comes
        // back.
        while (!out.toString().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // The server only moves on when ticked, so timers and delayed moves run here and
            // nowhere else.
            server.tick();
            out.append(output());
        }
        return out.toString();
    }

    File file(String name) {
        return new File(folder, "plugins/CyleVik/" + name);
    }

    YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(file(name));
    }

    /** Changes config.yml on disk, as a server owner would. */
    void configure(String path, Object value) throws IOException {
        YamlConfiguration config = yaml("config.yml");
        config.set(path, value);
        config.save(file("config.yml"));
    }

    static void has(String output, String... texts) {
        for (String text : texts) {
            assertTrue(output.contains(text), "expected '" + text + "' in:\n" + output);
        }
    }

    static void lacks(String output, String... texts) {
        for (String text : texts) {
            assertFalse(output.contains(text), "did not expect '" + text + "' in:\n" + output);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
