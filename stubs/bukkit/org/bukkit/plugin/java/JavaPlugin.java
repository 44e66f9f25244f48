// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** A plugin of the current server, named after its class. */
public abstract class JavaPlugin implements Plugin {
    private final Server server = Bukkit.getServer();

    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return Logger.getLogger(getName()); }
    @Override public boolean isEnabled() { return server.getPluginManager().isPluginEnabled(this); }
    @Override public String getName() { return getClass().getSimpleName(); }
    @Override public void onEnable() {}
    @Override public void onDisable() {}
}
