// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/** Every registered handler; unregistering is static, as in Bukkit. */
public final class HandlerList {
    public record Registration(Listener listener, Plugin plugin, Method method, EventHandler handler) {}

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    private HandlerList() {}

    public static void register(Registration registration) { REGISTRATIONS.add(registration); }
    public static List<Registration> registrations() { return List.copyOf(REGISTRATIONS); }
    public static void unregisterAll(Listener listener) { REGISTRATIONS.removeIf(r -> r.listener() == listener); }
    public static void unregisterAll(Plugin plugin) { REGISTRATIONS.removeIf(r -> r.plugin() == plugin); }
}
