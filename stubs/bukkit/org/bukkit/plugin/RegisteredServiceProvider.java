// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, Plugin getPlugin,
        ServicePriority getPriority) {}
