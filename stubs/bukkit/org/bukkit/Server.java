// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The host: one main thread that ticks 20 times a second and runs the scheduler's tasks, with
 * plugins, services, worlds and online players. Creating one starts it and makes it current.
 */
public class Server {
    private final PluginManager plugins = new PluginManager(this);
    private final ServicesManager services = new ServicesManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getLogger("Server");
    private final Thread main;
    private volatile boolean running = true;

    public Server() {
        main = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                scheduler.tick();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) LockSupport.parkNanos(wait);
                else next = System.nanoTime();
            }
        }, "Server thread");
        main.setDaemon(true);
        Bukkit.setServer(this);
        main.start();
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == main; }
    public PluginManager getPluginManager() { return plugins; }
    public ServicesManager getServicesManager() { return services; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Logger getLogger() { return logger; }
    public List<World> getWorlds() { return List.copyOf(worlds); }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players); }

    public World createWorld(String name) {
        World world = new World(this, name);
        worlds.add(world);
        return world;
    }

    /** Fires a cancellable WorldUnloadEvent; an uncancelled unload removes the world and its chunks. */
    public boolean unloadWorld(World world, boolean save) {
        WorldUnloadEvent event = new WorldUnloadEvent(world);
        plugins.callEvent(event);
        if (event.isCancelled()) return false;
        for (Chunk chunk : world.getLoadedChunks()) world.unloadChunk(chunk.getX(), chunk.getZ());
        return worlds.remove(world);
    }

    /** Brings a player online in its world and fires PlayerJoinEvent. */
    public void join(Player player) {
        player.setOnline(true);
        player.getWorld().addEntity(player);
        players.add(player);
        plugins.callEvent(new PlayerJoinEvent(player, player.getName() + " joined the game"));
    }

    /** Takes a player offline; called by Player.kickPlayer. */
    public void quit(Player player) {
        players.remove(player);
        player.getWorld().removeEntity(player);
        player.setOnline(false);
    }

    /** Disables every plugin on the main thread, then stops it. */
    public void shutdown() throws Exception {
        if (!running) return;
        scheduler.callSyncMethod(null, () -> {
            for (var plugin : new ArrayList<>(plugins.getPlugins())) plugins.disablePlugin(plugin);
            return null;
        }).get();
        running = false;
        main.join();
    }
}
