// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public class Item extends Entity {
    private volatile ItemStack stack;

    public Item(Location location, ItemStack stack) { super(location, EntityType.ITEM); this.stack = stack; }

    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack value) { stack = value; }
}
