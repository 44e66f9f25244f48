// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.inventory;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public int getSize() { return slots.length; }
    public synchronized ItemStack getItem(int slot) { return slots[slot]; }
    public synchronized void setItem(int slot, ItemStack item) { slots[slot] = item; }

    /** The first slot holding nothing, or -1. */
    public synchronized int firstEmpty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null || slots[slot].getType().isAir()) return slot;
        }
        return -1;
    }
}
