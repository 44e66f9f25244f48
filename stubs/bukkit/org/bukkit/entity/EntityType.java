// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.entity;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER(true), ZOMBIE(true), PIG(true), COW(true), ARMOR_STAND(true), ITEM_FRAME(false), ITEM(false);

    private final boolean alive;

    EntityType(boolean alive) { this.alive = alive; }

    public boolean isAlive() { return alive; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase()); }
}
