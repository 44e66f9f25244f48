// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
    String getName();
    void onEnable();
    void onDisable();
}
