// Stand-in for the Minecraft server: its plugin manager, which knows the plugins and delivers events.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Calls the listeners' {@link EventHandler} methods whose parameter is the event's own class. */
final class Events implements PluginManager {

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    Events(StandInServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * The plugin argument is ignored here, whereas Bukkit refuses to register listeners for a
     * plugin that is not enabled; and only methods that the listener's own class declares are
     * scanned, while Bukkit also takes the public handlers it inherits.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                // Listener classes are often not public.
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, info));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> called = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0] == event.getClass()) {
                called.add(handler);
            }
        }
        // A stable sort: within one priority, handlers run in the order they were registered.
        called.sort(Comparator.comparing(handler -> handler.info().priority()));
        for (Handler handler : called) {
            if (handler.info().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
