// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.plugin.RegisteredServiceProvider;

public class ServiceUnregisterEvent extends Event {
    private final RegisteredServiceProvider<?> provider;

    public ServiceUnregisterEvent(RegisteredServiceProvider<?> provider) { this.provider = provider; }

    public RegisteredServiceProvider<?> getProvider() { return provider; }
}
