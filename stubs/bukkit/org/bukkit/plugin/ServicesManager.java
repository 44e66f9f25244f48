// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.server.ServiceUnregisterEvent;

/** Service registry; load gives the provider of highest priority, the earliest on a tie. */
public class ServicesManager {
    private final Server server;
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    public ServicesManager(Server server) { this.server = server; }

    /**
     * Unlike Bukkit, whose services manager fires a ServiceRegisterEvent for each registration,
     * this stub fires no event when a provider is registered.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    public <T> T load(Class<T> service) {
        return providers.stream().filter(p -> p.getService() == service)
                .max(Comparator.comparing((RegisteredServiceProvider<?> p) -> p.getPriority())
                        .thenComparing(p -> -providers.indexOf(p)))
                .map(p -> service.cast(p.getProvider())).orElse(null);
    }

    public void unregister(Class<?> service, Object provider) {
        remove(providers.stream().filter(p -> p.getService() == service && p.getProvider() == provider).toList());
    }

    public void unregisterAll(Plugin plugin) {
        remove(providers.stream().filter(p -> p.getPlugin() == plugin).toList());
    }

    private void remove(List<RegisteredServiceProvider<?>> removed) {
        for (RegisteredServiceProvider<?> provider : removed) {
            providers.remove(provider);
            server.getPluginManager().callEvent(new ServiceUnregisterEvent(provider));
        }
    }
}
