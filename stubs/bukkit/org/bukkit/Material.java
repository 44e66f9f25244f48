// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), OAK_PLANKS(true), SAND(true),
    SNOW_BLOCK(true), WATER(false), FILLED_MAP(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
    public boolean isAir() { return this == AIR; }
}
