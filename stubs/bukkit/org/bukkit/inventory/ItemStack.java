// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** An item; its meta is copied in and out, as in Bukkit. */
public class ItemStack {
    private final Material type;
    private volatile ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }
    public boolean setItemMeta(ItemMeta value) { meta = value == null ? null : value.clone(); return true; }
}
