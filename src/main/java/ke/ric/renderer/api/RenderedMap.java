package ke.ric.renderer.api;

import org.bukkit.inventory.ItemStack;

/** A provider-owned map whose palette can be replaced while items show it. */
public interface RenderedMap extends AutoCloseable {
    /** A map item showing this map, with the given display name. */
    ItemStack item(String name);

    /** Replaces the 128 × 128 palette this map shows. */
    void update(byte[] palette);

    @Override void close();
}
