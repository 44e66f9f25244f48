/*
 * Removes leftover stream map items and item frames whose token belongs to this renderer's plugin
 * but is no longer live. install registers one listener per renderer and sweeps loaded chunks and
 * online players at once. After that it sweeps again on each chunk load and player join, until the
 * renderer's close hook unregisters it. Streams mark their tokens through live and finished, in a
 * set that all renderers share.
 */
package ke.ric.renderer.api;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.Chunk;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;

final class StreamOutputCleanup implements Listener {
    private static final Set<String> LIVE = new HashSet<>();
    /**
     * Weak keys let a dropped renderer's entry be collected. A second install for the same
     * renderer does nothing.
     */
    private static final WeakHashMap<Renderer, StreamOutputCleanup> INSTALLED = new WeakHashMap<>();

    private final String prefix;

    private StreamOutputCleanup(Renderer renderer) {
        // Only tokens that begin with the owner plugin's name and a slash count as this
        // renderer's.
        prefix = renderer.owner().getName() + "/";
    }

    static void live(String token) {
        LIVE.add(token);
    }

    static void finished(String token) {
        LIVE.remove(token);
    }

    static void install(Renderer renderer) {
        if (INSTALLED.containsKey(renderer)) {
            return;
        }
        var listener = new StreamOutputCleanup(renderer);
        INSTALLED.put(renderer, listener);
        renderer.owner().getServer().getPluginManager().registerEvents(listener, renderer.owner());
        renderer.onClose(() -> {
            HandlerList.unregisterAll(listener);
            INSTALLED.remove(renderer);
        });
        for (var world : renderer.owner().getServer().getWorlds()) {
            for (var chunk : world.getLoadedChunks()) {
                listener.clean(chunk);
            }
        }
        for (var player : renderer.owner().getServer().getOnlinePlayers()) {
            listener.clean(player);
        }
    }

    /**
     * Example: with prefix "P/", a tag "P/x" that is not in LIVE is abandoned, while "Q/x" or a
     * null tag is left alone.
     */
    private boolean abandoned(String token) {
        return token != null && token.startsWith(prefix) && !LIVE.contains(token);
    }

    @EventHandler
    public void loaded(ChunkLoadEvent event) {
        clean(event.getChunk());
    }

    @EventHandler
    public void joined(PlayerJoinEvent event) {
        clean(event.getPlayer());
    }

    private void clean(Chunk chunk) {
        for (var entity : chunk.getEntities()) {
            // Frames are matched by the tag on the frame entity itself, dropped items by the tag
            // on their stack.
            if (entity instanceof ItemFrame frame
                    && abandoned(frame.getPersistentDataContainer().get(StreamOutput.TAG, PersistentDataType.STRING))) {
                frame.remove();
            } else if (entity instanceof Item item && abandoned(StreamOutput.tag(item.getItemStack()))) {
                item.remove();
            }
        }
    }

    private void clean(Player player) {
        // Every inventory slot is checked, and each matching slot is emptied.
        for (var slot = 0; slot < player.getInventory().getSize(); slot++) {
            if (abandoned(StreamOutput.tag(player.getInventory().getItem(slot)))) {
                player.getInventory().setItem(slot, null);
            }
        }
    }
}
