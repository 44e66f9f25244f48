// Stand-in renderer provider: a plain ray caster over the stand-in world, not a real renderer.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import ke.ric.renderer.api.RenderedMap;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Map data by map id, as the server keeps it; a map item carries only the id. */
public final class StandInMaps {
    static final NamespacedKey MAP_ID = new NamespacedKey("standin", "map_id");
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, byte[]> PALETTES = new ConcurrentHashMap<>();

    private StandInMaps() {}

    /** The map id an item shows, or null. */
    public static Long id(ItemStack item) {
        return item == null || !item.hasItemMeta() ? null
                : item.getItemMeta().getPersistentDataContainer().get(MAP_ID, PersistentDataType.LONG);
    }

    /** A copy of the 128 × 128 palette an item shows, or null. */
    public static byte[] palette(ItemStack item) {
        Long id = id(item);
        byte[] palette = id == null ? null : PALETTES.get(id);
        return palette == null ? null : palette.clone();
    }

    static long create(byte[] palette) {
        long id = IDS.incrementAndGet();
        put(id, palette);
        return id;
    }

    static void put(long id, byte[] palette) {
        if (palette.length != 128 * 128) throw new IllegalArgumentException("palette must be 128x128");
        PALETTES.put(id, palette.clone());
    }

    static ItemStack item(long id, String name) {
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(MAP_ID, PersistentDataType.LONG, id);
        if (name != null) meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    /** A map the provider owns until close, when its data is dropped. */
    static RenderedMap temporary(byte[] palette) {
        long id = create(palette);
        return new RenderedMap() {
            @Override public ItemStack item(String name) { return StandInMaps.item(id, name); }
            @Override public void update(byte[] next) { put(id, next); }
            @Override public void close() { PALETTES.remove(id); }
        };
    }
}
