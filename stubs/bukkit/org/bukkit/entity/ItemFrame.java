// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Entity {
    private volatile BlockFace facing = BlockFace.SOUTH;
    private volatile boolean fixed;
    private volatile float dropChance = 1F;
    private volatile ItemStack item;

    public ItemFrame(Location location) { super(location, EntityType.ITEM_FRAME); }

    public BlockFace getFacing() { return facing; }
    /**
     * force is ignored and this always succeeds; Bukkit can refuse a facing.
     */
    public boolean setFacingDirection(BlockFace face, boolean force) { facing = face; return true; }
    public boolean isFixed() { return fixed; }
    public void setFixed(boolean value) { fixed = value; }
    public float getItemDropChance() { return dropChance; }
    public void setItemDropChance(float chance) { dropChance = chance; }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack value, boolean playSound) { item = value; }
    @Override public double getWidth() { return 0.75; }
    @Override public double getHeight() { return 0.75; }
}
