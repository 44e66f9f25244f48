// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class ItemMeta implements PersistentDataHolder, Cloneable {
    private String displayName;
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.data = data.copy();
        return copy;
    }
}
