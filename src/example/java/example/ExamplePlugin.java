/*
 * A plugin whose methods each start one job on the Renderer that onEnable obtains, so none of them
 * may be called before the plugin is enabled. Most return a CompletableFuture; stream instead
 * returns a running RenderStream. The callbacks write to the two thread-safe fields, which Example
 * reads from its own main thread.
 */
package example;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ke.ric.renderer.api.CaptureRequest;
import ke.ric.renderer.api.EntitySelector;
import ke.ric.renderer.api.FrameProgress;
import ke.ric.renderer.api.LayerColor;
import ke.ric.renderer.api.RenderLayer;
import ke.ric.renderer.api.RenderRecipe;
import ke.ric.renderer.api.RenderResult;
import ke.ric.renderer.api.RenderSettings;
import ke.ric.renderer.api.RenderStream;
import ke.ric.renderer.api.RenderedFrame;
import ke.ric.renderer.api.Renderer;
import ke.ric.renderer.api.VisibleEntity;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** A small plugin that uses the library's public calls; each method runs on the server thread. */
public class ExamplePlugin extends JavaPlugin {
    /**
     * A CopyOnWriteArrayList, so the main thread can stream over it while callbacks add entries.
     */
    final List<FrameProgress> progress = new CopyOnWriteArrayList<>();
    final AtomicInteger framesSeen = new AtomicInteger();
    /**
     * Null until onEnable runs.
     */
    Renderer renderer;

    @Override
    public void onEnable() {
        renderer = Renderer.forPlugin(this);
    }

    CompletableFuture<Path> savePng(Location camera, Path destination) {
        // thenCompose chains the file write, so the returned future completes with the Path only
        // once the PNG has been saved.
        return renderer.snapshot(camera).capture().thenCompose(frame -> frame.savePng(destination));
    }

    CompletableFuture<ItemStack> captureMap(Location camera) {
        return renderer.snapshot(camera).captureMap();
    }

    CompletableFuture<List<VisibleEntity>> visibleEntities(Location camera) {
        return renderer.snapshot(camera).capture().thenApply(RenderedFrame::getVisibleEntities);
    }

    /** The scene, then the players drawn again in red over it. */
    CompletableFuture<RenderedFrame> layered(Player player) {
        // Two passes: the full scene, then only the players, drawn again and tinted 0xFF4040. Each
        // progress report is added to the progress list.
        return renderer.snapshot(player)
                .recipe(RenderRecipe.layers(RenderLayer.scene(),
                        RenderLayer.entities(EntitySelector.players()).color(LayerColor.tint(0xFF4040))))
                .onProgress(progress::add)
                .capture();
    }

    CompletableFuture<RenderResult> captureAndRender(Location camera) {
        // Radius 16, the default 128 × 128 settings, two chunks a tick and no excluded entities.
        // The CaptureRequest constructor throws if the radius is not positive or the chunk budget
        // is below 1.
        return renderer.session().captureAndRender(
                new CaptureRequest(camera, 16, RenderSettings.defaults(), 2, Set.of()));
    }

    RenderStream stream(Location camera, Player player, Location screen) {
        // Sends frames at 10 fps. Each frame that arrives increments framesSeen, the counter
        // Example polls.
        return renderer.stream(camera).toPlayer(player).toScreen(screen, BlockFace.NORTH, 2, 1)
                .fps(10).onFrame(frame -> framesSeen.incrementAndGet()).start();
    }
}
