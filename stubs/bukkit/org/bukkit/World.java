// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/** Blocks (air unless set), biomes, loaded chunks, entities, time and weather of one world. */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final Server server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Biome> biomes = new ConcurrentHashMap<>();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile long fullTime;
    private volatile boolean storm, thundering;

    World(Server server, String name) { this.server = server; this.name = name; }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    /**
     * Always NORMAL here, whereas Bukkit returns the world's real environment.
     */
    public Environment getEnvironment() { return Environment.NORMAL; }
    public long getFullTime() { return fullTime; }
    public void setFullTime(long time) { fullTime = time; }
    public long getTime() { return fullTime % 24_000L; }
    public void setTime(long time) { fullTime = fullTime - getTime() + Math.floorMod(time, 24_000L); }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean value) { storm = value; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean value) { thundering = value; }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private static long key(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Material getType(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), Material.AIR); }

    public void setType(int x, int y, int z, Material type) {
        if (type.isAir()) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), type);
    }

    /**
     * Biomes are stored per column and y is ignored, whereas Bukkit's biomes can differ with
     * height.
     */
    public Biome getBiome(int x, int y, int z) { return biomes.getOrDefault(key(x, 0, z), Biome.PLAINS); }
    public void setBiome(int x, int y, int z, Biome biome) { biomes.put(key(x, 0, z), biome); }

    public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }
    /**
     * Does not load the chunk, whereas Bukkit's getChunkAt loads it.
     */
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(Chunk[]::new); }

    /** Loads the chunk and fires ChunkLoadEvent, if it was not loaded. */
    public void loadChunk(int x, int z) {
        Chunk chunk = new Chunk(this, x, z);
        if (chunks.putIfAbsent(key(x, z), chunk) == null) {
            server.getPluginManager().callEvent(new ChunkLoadEvent(chunk, false));
        }
    }

    /**
     * Fires no ChunkUnloadEvent and leaves the chunk's entities in place, unlike Bukkit.
     */
    public boolean unloadChunk(int x, int z) { return chunks.remove(key(x, z)) != null; }

    /**
     * Lists every entity, including those in chunks that are not loaded, whereas Bukkit lists only
     * entities in loaded chunks.
     */
    public List<Entity> getEntities() { return List.copyOf(entities); }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : entities) {
            Location l = entity.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= x && Math.abs(l.getY() - at.getY()) <= y
                    && Math.abs(l.getZ() - at.getZ()) <= z) near.add(entity);
        }
        return near;
    }

    public Entity spawnEntity(Location at, EntityType type) {
        Location location = at.clone();
        Entity entity = type == EntityType.ITEM_FRAME ? new ItemFrame(location)
                : type == EntityType.ITEM ? new Item(location, new ItemStack(Material.AIR))
                : type.isAlive() ? new LivingEntity(location, type) : new Entity(location, type);
        addEntity(entity);
        return entity;
    }

    public Item dropItem(Location at, ItemStack item) {
        Item dropped = new Item(at.clone(), item);
        addEntity(dropped);
        return dropped;
    }

    public void addEntity(Entity entity) { if (!entities.contains(entity)) entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }
}
