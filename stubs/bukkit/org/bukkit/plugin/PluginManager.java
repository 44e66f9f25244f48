// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;

/** Enables and disables plugins and delivers events to their listeners' @EventHandler methods. */
public class PluginManager {
    private final Server server;
    private final Set<Plugin> enabled = new CopyOnWriteArraySet<>();

    public PluginManager(Server server) { this.server = server; }

    public Set<Plugin> getPlugins() { return Set.copyOf(enabled); }
    public boolean isPluginEnabled(Plugin plugin) { return enabled.contains(plugin); }

    public void enablePlugin(Plugin plugin) {
        if (enabled.add(plugin)) plugin.onEnable();
    }

    /** Marks the plugin disabled, fires PluginDisableEvent, then drops its tasks, services and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        callEvent(new PluginDisableEvent(plugin));
        plugin.onDisable();
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Registers every method marked @EventHandler that takes one event, private ones too. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                method.setAccessible(true);
                HandlerList.register(new HandlerList.Registration(listener, plugin, method, handler));
            }
        }
    }

    /** Calls the matching handlers of this server's plugins, lowest priority first. */
    public void callEvent(Event event) {
        List<HandlerList.Registration> handlers = HandlerList.registrations().stream()
                .filter(r -> r.plugin().getServer() == server
                        && r.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(r -> r.handler().priority())).toList();
        for (HandlerList.Registration registration : handlers) {
            if (registration.handler().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) continue;
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (ReflectiveOperationException failure) {
                server.getLogger().log(Level.SEVERE, "could not pass " + event.getClass().getSimpleName(),
                        failure.getCause() == null ? failure : failure.getCause());
            }
        }
    }
}
