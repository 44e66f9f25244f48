// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16 × 16 column of a world. */
public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x
                && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
    }
}
