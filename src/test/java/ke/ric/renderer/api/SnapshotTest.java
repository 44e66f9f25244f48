/*
 * Drives the Renderer snapshot builder end to end on a StandInServer built fresh for each test.
 * The tests cover frame contents, provenance and timestamps; snapshots taken from entities;
 * callbacks; map items; PNG saving; visible players; layered recipes; every scene option the
 * builder forwards; progress reporting; and failure on an unloaded chunk. snapshot starts a
 * capture on the server thread with some builder options and waits for the frame. visible reduces
 * a frame to the set of entity UUIDs it saw.
 */
package ke.ric.renderer.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInMaps;

class SnapshotTest {
    final StandInServer s;

    SnapshotTest() throws Exception { s = new StandInServer(); }

    @AfterEach void stop() throws Exception { s.close(); }

    RenderedFrame snapshot(UnaryOperator<SnapshotBuilder> options) throws Exception {
        return s.await(() -> options.apply(s.renderer.snapshot(s.camera())).capture());
    }

    static Set<UUID> visible(RenderedFrame frame) {
        return Set.copyOf(frame.getVisibleEntities().stream().map(VisibleEntity::uuid).toList());
    }

    @Test
    void snapshotFromALocationCarriesImageProvenanceCameraAndTimes() throws Exception {
        // Taken before the capture starts, so the camera timestamp must not be earlier. The three
        // frame timestamps must then rise from camera to world to publication.
        long before = System.nanoTime();
        RenderedFrame frame = snapshot(b -> b);
        assertEquals(128, frame.image().getWidth());
        assertEquals(1, frame.passes().size());
        assertEquals("world", frame.provenance().orElseThrow().worldName());
        // StandInServer sets the world time to 6000, and camera() places the camera at z -3.5.
        assertEquals(6000, frame.provenance().orElseThrow().timeOfDay());
        assertEquals(-3.5, frame.effectiveCamera().orElseThrow().z());
        assertTrue(before <= frame.cameraCapturedNanos() && frame.cameraCapturedNanos() <= frame.worldCapturedNanos()
                && frame.worldCapturedNanos() <= frame.publishedNanos());
        assertEquals(Set.of(s.pig.getUniqueId(), s.zombie.getUniqueId(), s.player.getUniqueId()), visible(frame));
    }

    @Test
    void snapshotFromAnEntityLeavesItOutAndFailsOnceItIsGone() throws Exception {
        // Snapshotting from the player puts the camera at its eye: y 64 plus the 1.62 player eye
        // height gives 65.62. The player leaves itself out of the visible set.
        RenderedFrame frame = s.await(() -> s.renderer.snapshot(s.player).capture());
        assertEquals(65.62, frame.effectiveCamera().orElseThrow().y(), 1e-9);
        assertEquals(Set.of(s.pig.getUniqueId(), s.zombie.getUniqueId()), visible(frame));
        // The entity is removed in the same server-thread task, before the snapshot is built, so
        // the capture must fail with INVALID_REQUEST rather than use a stale entity.
        assertEquals(RenderFailureCode.INVALID_REQUEST, s.failure(() -> {
            s.pig.remove();
            return s.renderer.snapshot(s.pig).capture();
        }));
        assertEquals(RenderFailureCode.INVALID_REQUEST, s.failure(() -> {
            s.player.kickPlayer("bye");
            return s.renderer.snapshot(s.player).capture();
        }));
    }

    @Test
    void callbacksRunOnceOnTheServerThread() throws Exception {
        CompletableFuture<Boolean> success = new CompletableFuture<>();
        CompletableFuture<Throwable> error = new CompletableFuture<>();
        // The success callback records whether it ran on the server thread.
        s.await(() -> s.renderer.snapshot(s.camera()).capture(frame -> success.complete(s.server.isPrimaryThread())));
        assertTrue(success.get(5, TimeUnit.SECONDS));
        s.sync(() -> { s.pig.remove(); return null; });
        assertEquals(RenderFailureCode.INVALID_REQUEST, s.failure(() -> s.renderer.snapshot(s.pig)
                .capture(frame -> success.obtrudeValue(false), error::complete)));
        assertEquals(RenderFailureCode.INVALID_REQUEST, ((RendererException) error.get(5, TimeUnit.SECONDS)).code());
        assertTrue(success.get());
    }

    @Test
    void mapItemsHoldThe128PaletteOfEachDither() throws Exception {
        // captureMap skips the frame and returns a map item directly; its palette must cover one
        // 128 by 128 map.
        ItemStack captured = s.await(() -> s.renderer.snapshot(s.camera()).captureMap());
        RenderedFrame frame = snapshot(b -> b.resolution(256, 128));
        // The undithered map must hold exactly what RendererImages.palette gives for the 256 by
        // 128 frame's final pixels at 128 by 128.
        ItemStack plain = s.await(() -> frame.toMapItem(new MapOutputOptions(MapDither.NONE)));
        ItemStack dithered = s.await(() -> frame.toMapItem(MapOutputOptions.defaults().dither(MapDither.FLOYD_STEINBERG)));
        assertArrayEquals(RendererImages.palette(frame.finalPixels(), 128, 128), StandInMaps.palette(plain));
        assertEquals(128 * 128, StandInMaps.palette(captured).length);
        // Each toMapItem call makes a new map, and dithering changes the palette bytes.
        assertNotEquals(StandInMaps.id(plain), StandInMaps.id(dithered));
        assertFalse(java.util.Arrays.equals(StandInMaps.palette(plain), StandInMaps.palette(dithered)));
    }

    @Test
    void savePngWritesTheFrameAndLeavesNoTemporaryFile(@TempDir Path folder) throws Exception {
        RenderedFrame frame = snapshot(b -> b);
        Path file = folder.resolve("photo.png");
        // A file that already exists must be replaced. The listing below then checks that nothing
        // else, such as a temporary file, is left in the folder.
        Files.writeString(file, "old");
        assertEquals(file, s.await(() -> frame.savePng(file)));
        BufferedImage written = ImageIO.read(file.toFile());
        BufferedImage expected = frame.image();
        // Samples every seventh pixel on each axis: 0, 7, up to 126, which is 19 by 19 points.
        for (int y = 0; y < 128; y += 7) for (int x = 0; x < 128; x += 7) assertEquals(expected.getRGB(x, y), written.getRGB(x, y));
        try (var files = Files.list(folder)) { assertEquals(List.of(file), files.toList()); }
    }

    @Test
    void visiblePlayersAndCoverage() throws Exception {
        RenderedFrame frame = snapshot(b -> b);
        List<VisibleEntity> players = frame.getVisiblePlayers();
        assertEquals(List.of(s.player.getUniqueId()), players.stream().map(VisibleEntity::uuid).toList());
        VisibleEntity alex = players.getFirst();
        assertEquals("Alex", alex.name());
        // Coverage is visible pixels over total pixels; for a 128 by 128 frame that is
        // visiblePixels / 16384.
        assertEquals(alex.visiblePixels() / 16384.0, alex.coverage(128 * 128));
    }

    @Test
    void layersRenderAPassEachAndEntityLayersPaintOnlyTheirSelection() throws Exception {
        // Two layers give two passes. The second pass carries the object ids and entity list used
        // to find the player.
        RenderedFrame frame = snapshot(b -> b.recipe(RenderRecipe.layers(RenderLayer.scene(),
                RenderLayer.entities(EntitySelector.players()).color(LayerColor.solid(0xFF0000)))));
        assertEquals(2, frame.passes().size());
        RenderResult scene = frame.passes().get(0).result();
        int[] ids = frame.passes().get(1).result().objectIds();
        int playerId = frame.passes().get(1).result().visibleEntities().stream()
                .filter(VisibleEntity::player).findFirst().orElseThrow().objectId();
        BufferedImage composed = frame.image(), plain = RendererImages.toBufferedImage(scene);
        int painted = 0;
        // Pixels are stored row by row in a 128-wide frame, so index i is at x = i % 128, y = i /
        // 128. For example, i = 300 is (44, 2). Player pixels must be opaque red and all others
        // must equal the scene pass.
        for (int i = 0; i < ids.length; i++) {
            int x = i % 128, y = i / 128;
            if (ids[i] == playerId) { assertEquals(0xFFFF0000, composed.getRGB(x, y)); painted++; }
            else assertEquals(plain.getRGB(x, y), composed.getRGB(x, y));
        }
        // Guards against the player not being seen at all, in which case the loop would prove
        // nothing.
        assertTrue(painted > 0);
    }

    @Test
    void sceneOptionsReachTheProvider() throws Exception {
        RenderedFrame plain = snapshot(b -> b);
        // Samples the sky near the top centre and the stone wall to the right of centre.
        int sky = plain.image().getRGB(64, 2);
        int wall = plain.image().getRGB(100, 64);
        assertEquals(Set.of(), visible(snapshot(b -> b.content(SceneContent.blocksOnly()))));
        // With blocks left out, the wall pixel shows the same colour as the sky.
        assertEquals(sky, snapshot(b -> b.content(SceneContent.entitiesOnly())).image().getRGB(100, 64));
        assertNotEquals(sky, snapshot(b -> b.environment(RenderEnvironment.captured().timeOfDay(18000))).image().getRGB(64, 2));
        assertNotEquals(sky, snapshot(b -> b.environment(RenderEnvironment.captured().weather(Weather.RAIN))).image().getRGB(64, 2));
        // Half exposure must lower the blue channel of the wall pixel.
        assertTrue((snapshot(b -> b.appearance(RenderAppearance.defaults().exposure(0.5))).image().getRGB(100, 64) & 0xFF)
                < (wall & 0xFF));
        RenderLighting lit = RenderLighting.studio()
                .add(new PointLight(LightSpace.CAMERA, 0xFF0000, 0, 0, 0, 4, 32, false));
        int red = snapshot(b -> b.lighting(lit)).image().getRGB(100, 64);
        // A red camera light under studio lighting must leave the wall with red only: the low 16
        // bits, green and blue, are zero.
        assertTrue((red >> 16 & 0xFF) > 0 && (red & 0xFFFF) == 0, Integer.toHexString(red));
        assertFalse(visible(snapshot(b -> b.excluding(s.pig))).contains(s.pig.getUniqueId()));
        Player viewer = s.player;
        // Hiding the zombie from the player must drop it from a snapshot rendered with visibleTo
        // for that player.
        s.sync(() -> { viewer.hideEntity(s.plugin, s.zombie); return null; });
        assertEquals(Set.of(s.pig.getUniqueId(), s.player.getUniqueId()), visible(snapshot(b -> b.visibleTo(viewer))));
        RenderedFrame framed = snapshot(b -> b.resolution(64, 32).fov(40).roll(10).profile(RenderSettings.Profile.FAST));
        assertEquals(64, framed.image().getWidth());
        assertEquals(32, framed.image().getHeight());
        assertEquals(Math.toRadians(40), framed.effectiveCamera().orElseThrow().fovRadians(), 1e-9);
        assertEquals(Math.toRadians(10), framed.effectiveCamera().orElseThrow().rollRadians(), 1e-9);
        // Under these settings, the pixels at (20, 20) and (21, 21) are expected to be identical.
        assertEquals(framed.image().getRGB(20, 20), framed.image().getRGB(21, 21));
        // Within two blocks there is nothing but sky.
        BufferedImage near = snapshot(b -> b.radius(2)).image();
        assertEquals(near.getRGB(64, 2), near.getRGB(100, 64));
    }

    @Test
    void progressReportsEachStageInOrder() throws Exception {
        // Progress may be delivered on another thread while the test reads the list, so the list
        // must tolerate concurrent use.
        List<FrameProgress> seen = new CopyOnWriteArrayList<>();
        s.await(() -> s.renderer.snapshot(s.camera()).onProgress(seen::add).recipe(RenderRecipe.layers(
                RenderLayer.scene(), RenderLayer.entities(EntitySelector.living()).opacity(0.5))).captureMap());
        // The last value reaches the observer at the tick after completion.
        for (int tick = 0; tick < 20 && !seen.getLast().equals(new FrameProgress(FrameProgress.Stage.SAVING, -1, 2, 10_000)); tick++) {
            Thread.sleep(50);
        }
        // The distinct stages seen, in order of first appearance, must equal every Stage value in
        // declaration order.
        assertEquals(List.of(FrameProgress.Stage.values()), seen.stream().map(FrameProgress::stage).distinct().toList());
    }

    @Test
    void missingChunkFailsTheCapture() throws Exception {
        // Chunk 0,0 holds part of the floor and wall and the entities in view, so unloading it
        // leaves the capture short of blocks.
        s.sync(() -> s.world.unloadChunk(0, 0));
        assertEquals(RenderFailureCode.MISSING_CHUNK, s.failure(() -> s.renderer.snapshot(s.camera()).capture()));
    }
}
