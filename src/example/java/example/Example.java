/*
 * Builds a small world on the server thread, joins one player, enables StandInRenderer and then
 * ExamplePlugin, and runs each plugin job in turn, printing what it returns. Every server-side
 * call goes through sync, which runs it on the scheduler and waits for it. Any future that call
 * hands back is then awaited on the main thread with get. The stream job is polled instead, until
 * ten frames have been counted or twenty seconds have passed, and is then stopped. The static
 * server field is shared by main and sync, so it must be assigned before the first sync call.
 */
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ke.ric.renderer.api.FrameProgress;
import ke.ric.renderer.api.RenderStream;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import standin.StandInMaps;
import standin.StandInRenderer;

/**
 * Boots the stand-in server with a small world, enables the stand-in renderer and the example
 * plugin, runs each job and prints what came back.
 */
public final class Example {
    /**
     * Read by sync. It is still null until main assigns it, and calling sync before that would
     * throw a NullPointerException.
     */
    private static Server server;

    public static void main(String[] args) throws Exception {
        server = new Server();
        // Lays a 49 × 49 grass floor at y 63 and a 13-wide, 5-high stone wall at z 8. It loads
        // chunks -2..1 on both axes, which cover blocks -32..31 and so the whole floor, sets the
        // time to midday and spawns a pig and a zombie in front of the wall.
        World world = sync(() -> {
            World created = server.createWorld("world");
            for (int x = -24; x <= 24; x++) {
                for (int z = -24; z <= 24; z++) created.getBlockAt(x, 63, z).setType(Material.GRASS_BLOCK);
            }
            for (int x = -6; x <= 6; x++) {
                for (int y = 64; y <= 68; y++) created.getBlockAt(x, y, 8).setType(Material.STONE);
            }
            for (int cx = -2; cx <= 1; cx++) for (int cz = -2; cz <= 1; cz++) created.loadChunk(cx, cz);
            created.setTime(6000);
            created.spawnEntity(new Location(created, 2.5, 64, 4.5), EntityType.PIG);
            created.spawnEntity(new Location(created, -2.5, 64, 5.5), EntityType.ZOMBIE);
            return created;
        });
        // Yaw 0 faces +z, so both the player and the camera below look toward the wall at z 8.
        Player player = new Player("Alex", new Location(world, 0.5, 64, -4.5, 0, 10));
        ExamplePlugin plugin = sync(() -> {
            server.join(player);
            // The renderer goes in first, before the example plugin, because the example plugin's
            // onEnable creates its Renderer.
            server.getPluginManager().enablePlugin(new StandInRenderer());
            ExamplePlugin example = new ExamplePlugin();
            server.getPluginManager().enablePlugin(example);
            return example;
        });
        Location camera = new Location(world, 0.5, 66, -8.5, 0, 10);

        Path png = Files.createTempDirectory("renderer-example").resolve("snapshot.png");
        // sync only waits for savePng to hand back its future, and get then waits for the file, so
        // Files.size runs after the PNG has been written.
        System.out.println("PNG written: " + get(sync(() -> plugin.savePng(camera, png)))
                + " (" + Files.size(png) + " bytes)");
        System.out.println("map item saved with map id " + StandInMaps.id(get(sync(() -> plugin.captureMap(camera)))));
        System.out.println("visible entities:");
        // 128 * 128 = 16384 is the pixel count of RenderSettings.defaults(), and multiplying the
        // coverage by 100 turns it into a percentage.
        for (var entity : get(sync(() -> plugin.visibleEntities(camera)))) {
            System.out.printf("  %s %s, %d pixels (%.1f %%)%n", entity.type(), entity.name(),
                    entity.visiblePixels(), 100 * entity.coverage(128 * 128));
        }
        var layered = get(sync(() -> plugin.layered(player)));
        System.out.println("layered snapshot from " + player.getName() + ": " + layered.passes().size()
                + " passes, " + layered.image().getWidth() + "x" + layered.image().getHeight());
        // The progress list was filled by the onProgress callback of the layered job just above,
        // so it must be read after that job completes.
        System.out.println("progress stages: " + plugin.progress.stream().map(FrameProgress::stage).distinct().toList());
        var result = get(sync(() -> plugin.captureAndRender(camera)));
        System.out.println("captureAndRender: " + result.width() + "x" + result.height() + ", rendered in "
                + TimeUnit.NANOSECONDS.toMillis(result.timings().renderNanos()) + " ms");

        RenderStream stream = sync(() -> plugin.stream(camera, player, new Location(world, 1, 66, 8)));
        RenderStream.Status seen = null;
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Polls every 20 ms and prints the status only when it changes. The loop exits after ten
        // onFrame calls or when the 20-second deadline passes, whichever comes first.
        while (plugin.framesSeen.get() < 10 && System.nanoTime() < end) {
            if (stream.status() != seen) System.out.println("stream status: " + (seen = stream.status()));
            Thread.sleep(20);
        }
        System.out.println("stream frames seen: " + plugin.framesSeen.get() + ", screen frames: " + frames(world));
        stream.stop();
        // Waits up to ten seconds for the stream to finish after stop, so that the frame count
        // printed next is taken after it has ended.
        stream.completion().get(10, TimeUnit.SECONDS);
        System.out.println("stream status: " + stream.status() + ", screen frames left: " + frames(world));
        server.shutdown();
        // Ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }

    private static long frames(World world) {
        // Counts every ItemFrame in the world, whatever placed it.
        return world.getEntities().stream().filter(ItemFrame.class::isInstance).count();
    }

    private static <T> T sync(Callable<T> task) throws Exception {
        // A task that the server thread does not finish within ten seconds makes get throw a
        // TimeoutException.
        return server.getScheduler().callSyncMethod(null, task).get(10, TimeUnit.SECONDS);
    }

    private static <T> T get(java.util.concurrent.CompletableFuture<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }
}
