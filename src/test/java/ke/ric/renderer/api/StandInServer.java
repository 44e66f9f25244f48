package ke.ric.renderer.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import standin.StandInRenderer;

/**
 * A running stand-in server: a floor at y 63, a stone wall at z 8, a pig, a zombie and a player
 * between the camera and the wall, the stand-in renderer and a plugin with its Renderer.
 */
final class StandInServer implements AutoCloseable {
    static final class TestPlugin extends JavaPlugin {}

    final Server server = new Server();
    final World world;
    final Entity pig;
    final Entity zombie;
    final Player player;
    final StandInRenderer provider = new StandInRenderer();
    final TestPlugin plugin;
    final Renderer renderer;

    StandInServer() throws Exception {
        world = sync(() -> server.createWorld("world"));
        player = new Player("Alex", new Location(world, 0.5, 64, 1.5));
        plugin = new TestPlugin();
        pig = sync(() -> {
            for (int x = -20; x <= 20; x++) {
                for (int z = -20; z <= 20; z++) world.getBlockAt(x, 63, z).setType(Material.GRASS_BLOCK);
            }
            for (int x = -6; x <= 6; x++) {
                for (int y = 64; y <= 68; y++) world.getBlockAt(x, y, 8).setType(Material.STONE);
            }
            for (int cx = -2; cx <= 1; cx++) for (int cz = -2; cz <= 1; cz++) world.loadChunk(cx, cz);
            world.setTime(6000);
            server.join(player);
            server.getPluginManager().enablePlugin(provider);
            server.getPluginManager().enablePlugin(plugin);
            return world.spawnEntity(new Location(world, 2.5, 64, 5.5), EntityType.PIG);
        });
        zombie = sync(() -> world.spawnEntity(new Location(world, -2.5, 64, 5.5), EntityType.ZOMBIE));
        renderer = sync(() -> Renderer.forPlugin(plugin));
    }

    /** The camera: eye height behind the player, looking south at the wall. */
    Location camera() { return new Location(world, 0.5, 65.5, -3.5, 0, 0); }

    <T> T sync(Callable<T> task) throws Exception {
        return server.getScheduler().callSyncMethod(null, task).get(10, TimeUnit.SECONDS);
    }

    /** Starts the work on the server thread and waits for its result. */
    <T> T await(Callable<CompletableFuture<T>> work) throws Exception {
        return sync(work).get(20, TimeUnit.SECONDS);
    }

    /** Starts the work on the server thread and returns the code it fails with. */
    RenderFailureCode failure(Callable<? extends CompletableFuture<?>> work) throws Exception {
        return code(sync(work));
    }

    static RenderFailureCode code(CompletableFuture<?> future) {
        ExecutionException failure = assertThrows(ExecutionException.class, () -> future.get(20, TimeUnit.SECONDS));
        return assertInstanceOf(RendererException.class, failure.getCause()).code();
    }

    static void assertCode(RenderFailureCode expected, CompletableFuture<?> future) {
        assertEquals(expected, code(future));
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }
}
