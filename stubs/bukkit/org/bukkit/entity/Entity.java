// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** An entity in a world, drawn as a box of its width and height. */
public class Entity implements PersistentDataHolder {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private volatile Location location;
    private volatile boolean removed;
    private volatile boolean persistent = true;

    public Entity(Location location, EntityType type) { this.location = location.clone(); this.type = type; }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    public String getName() { return type.name().toLowerCase(); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Only remove() makes an entity invalid here; in Bukkit an entity in an unloaded chunk is not
     * valid either.
     */
    public boolean isValid() { return !removed; }
    public boolean isDead() { return removed; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean value) { persistent = value; }
    /**
     * The size is fixed by living or not, whereas Bukkit sizes each entity type separately.
     */
    public double getWidth() { return type.isAlive() ? 0.6 : 0.25; }
    public double getHeight() { return type.isAlive() ? 1.8 : 0.25; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean teleport(Location to) {
        getWorld().removeEntity(this);
        location = to.clone();
        if (!removed) getWorld().addEntity(this);
        return true;
    }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }
}
