// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit;

/** Holds the running stand-in server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Unlike Bukkit's, a later server replaces the earlier one, so tests can start anew. */
    public static void setServer(Server value) { server = value; }
}
