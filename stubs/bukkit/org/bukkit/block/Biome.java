// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.block;

import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, SNOWY_PLAINS;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase()); }
}
