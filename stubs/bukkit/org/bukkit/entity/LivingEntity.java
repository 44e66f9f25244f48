// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(Location location, EntityType type) { super(location, type); }

    public double getEyeHeight() { return 1.62; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
}
