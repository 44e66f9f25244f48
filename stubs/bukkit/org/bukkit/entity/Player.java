// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** A player; Server.join brings it online. */
public class Player extends LivingEntity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile boolean online;

    public Player(String name, Location location) {
        super(location, EntityType.PLAYER);
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean isValid() { return super.isValid() && online; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean value) { online = value; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean canSee(Entity entity) { return !hidden.contains(entity.getUniqueId()); }
    /**
     * The plugin is ignored, so one plugin's showEntity undoes another's hideEntity. Bukkit tracks
     * hides per plugin.
     */
    public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity.getUniqueId()); }
    public void kickPlayer(String message) { if (online) getServer().quit(this); }

    private org.bukkit.Server getServer() { return org.bukkit.Bukkit.getServer(); }
}
