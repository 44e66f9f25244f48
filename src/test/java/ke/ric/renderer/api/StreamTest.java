/*
 * Tests the RenderStream API against a StandInServer by building streams from s.renderer and
 * starting them through s.sync. Each test then polls with waitFor until the stream reaches a
 * status or its outputs reach a count, and usually stops it and waits on completion() before
 * checking what is left behind. The outputs checked are the player's map, wall screens of item
 * frames, map sinks and onFrame callbacks. Failures are read both from statuses and errors and
 * from the failure code that completion carries.
 */
package ke.ric.renderer.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.StandInMaps;

class StreamTest {
    /**
     * JUnit builds a new instance for each test method by default, so every test gets its own
     * server, and stop closes it afterwards.
     */
    final StandInServer s;

    StreamTest() throws Exception { s = new StandInServer(); }

    @AfterEach void stop() throws Exception { s.close(); }

    /**
     * Polls every 20 ms and fails with "timed out" once 15 seconds pass. A condition that is
     * already true on entry returns at once without sleeping.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** Records what a sink is given. */
    static final class RecordingSink implements MapSink {
        /**
         * Copy-on-write lists let the test thread read them while stream callbacks append from
         * another thread.
         */
        final List<MapFrame> frames = new CopyOnWriteArrayList<>();
        final List<RenderStream.Status> statuses = new CopyOnWriteArrayList<>();
        final AtomicBoolean closed = new AtomicBoolean();
        @Override public void accept(MapFrame frame) { frames.add(frame); }
        @Override public void status(RenderStream.Status status) { statuses.add(status); }
        @Override public void close() { closed.set(true); }
    }

    /** Asserts that starting the stream on the server thread is refused as an illegal argument. */
    void assertRefused(java.util.concurrent.Callable<RenderStream> start) {
        // The refusal must surface from s.sync as an ExecutionException whose cause is an
        // IllegalArgumentException. A start that succeeds, or any other exception type, fails the
        // test.
        assertInstanceOf(IllegalArgumentException.class,
                assertThrows(java.util.concurrent.ExecutionException.class, () -> s.sync(start)).getCause());
    }

    /**
     * Returns the first inventory item that StreamOutput.tag recognises, or null. The tests read
     * null as "the stream's map was taken back".
     */
    ItemStack streamedMap() {
        for (int slot = 0; slot < s.player.getInventory().getSize(); slot++) {
            if (StreamOutput.tag(s.player.getInventory().getItem(slot)) != null) return s.player.getInventory().getItem(slot);
        }
        return null;
    }

    @Test
    void playerMapGoesLiveAndIsRemovedOnStop() throws Exception {
        RenderStream stream = s.sync(() -> s.renderer.stream(s.camera()).toPlayer(s.player).start());
        // This is the palette of the single tile of a 1 × 1 no-signal image, so a LIVE map must
        // differ from it.
        byte[] noSignal = StreamOutput.noSignal(1, 1)[0];
        waitFor(() -> stream.status() == RenderStream.Status.LIVE);
        assertFalse(java.util.Arrays.equals(noSignal, StandInMaps.palette(streamedMap())));
        stream.stop();
        // Completion is awaited before the inventory check so that removal of the map has
        // finished.
        stream.completion().get(5, TimeUnit.SECONDS);
        assertNull(streamedMap());
        s.sync(() -> {
            // Slots 0 to 35 are filled with stone, so the next start, with no slot for a map, must
            // be refused.
            for (int slot = 0; slot < 36; slot++) s.player.getInventory().setItem(slot, new ItemStack(Material.STONE));
            return null;
        });
        assertRefused(() -> s.renderer.stream(s.camera()).toPlayer(s.player).start());
        // Once the player is kicked and offline, a player stream must be refused as well.
        s.sync(() -> { s.player.kickPlayer("bye"); return null; });
        assertRefused(() -> s.renderer.stream(s.camera()).toPlayer(s.player).start());
    }

    @Test
    void screenFillsItsFramesWithTilesAndStopRemovesThem() throws Exception {
        RenderStream stream = s.sync(() -> s.renderer.stream(s.camera())
                .toScreen(new Location(s.world, 1, 66, 8), BlockFace.NORTH, 2, 1).start());
        waitFor(() -> stream.status() == RenderStream.Status.LIVE);
        List<ItemFrame> frames = s.world.getEntities().stream().filter(ItemFrame.class::isInstance).map(ItemFrame.class::cast).toList();
        // A screen 2 wide and 1 high gives exactly two item frames.
        assertEquals(2, frames.size());
        for (ItemFrame frame : frames) {
            assertTrue(frame.isFixed());
            assertEquals(BlockFace.NORTH, frame.getFacing());
            // The screen was asked for at z 8 facing NORTH, and each frame sits at z 7.5, on the
            // north side of that position.
            assertEquals(7.5, frame.getLocation().getZ());
            assertFalse(java.util.Arrays.equals(StreamOutput.noSignal(1, 1)[0], StandInMaps.palette(frame.getItem())));
        }
        stream.stop();
        stream.completion().get(5, TimeUnit.SECONDS);
        assertEquals(RenderStream.Status.STOPPED, stream.status());
        assertTrue(s.world.getEntities().stream().noneMatch(ItemFrame.class::isInstance));
        // A screen needs a solid wall with room in front.
        assertRefused(() -> s.renderer.stream(s.camera())
                .toScreen(new Location(s.world, 1, 70, 8), BlockFace.NORTH, 1, 1).start());
    }

    @Test
    void mapSinkGetsFramesStatusesAndClose() throws Exception {
        RecordingSink sink = new RecordingSink();
        List<RenderedFrame> seen = new CopyOnWriteArrayList<>();
        RenderStream stream = s.sync(() -> s.renderer.stream(s.camera()).toMapSink(sink).onFrame(seen::add).fps(5).start());
        waitFor(() -> sink.frames.size() >= 2);
        stream.stop();
        stream.completion().get(5, TimeUnit.SECONDS);
        // The sink must see exactly STARTING, LIVE, STOPPED in that order, with nothing in
        // between, and close must have been called.
        assertEquals(List.of(RenderStream.Status.STARTING, RenderStream.Status.LIVE, RenderStream.Status.STOPPED), sink.statuses);
        assertTrue(sink.closed.get());
        // 128 × 128 = 16384 bytes, one palette byte per map pixel.
        assertEquals(128 * 128, sink.frames.getFirst().palette().length);
        // The sink's frame wraps a RenderedFrame that onFrame also received, so both outputs share
        // the same rendered frames.
        assertTrue(seen.contains(sink.frames.getFirst().sourceFrame()));
    }

    @Test
    void noSignalWhenFramesStopAndFailedOnAnErrorThatIsNotRetried() throws Exception {
        RecordingSink sink = new RecordingSink();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        RenderStream stream = s.sync(() -> s.renderer.stream(s.camera()).toPlayer(s.player).toMapSink(sink)
                .onError(errors::add).start());
        waitFor(() -> stream.status() == RenderStream.Status.LIVE);
        // Unloading chunk 0, -1 makes captures fail with MISSING_CHUNK, as asserted below. The
        // stream goes to NO_SIGNAL rather than FAILED, and the player's map shows the no-signal
        // palette.
        s.sync(() -> s.world.unloadChunk(0, -1));
        waitFor(() -> stream.status() == RenderStream.Status.NO_SIGNAL);
        assertEquals(RenderStream.Status.NO_SIGNAL, sink.statuses.getLast());
        assertArrayEquals(StreamOutput.noSignal(1, 1)[0], StandInMaps.palette(streamedMap()));
        assertTrue(errors.stream().anyMatch(e -> ((RendererException) e).code() == RenderFailureCode.MISSING_CHUNK));
        // Unregistering the provider gives PROVIDER_DISABLED, which is not retried, so completion
        // fails with that code and the status ends at FAILED.
        s.sync(() -> { s.server.getServicesManager().unregister(RendererService.class, s.provider); return null; });
        StandInServer.assertCode(RenderFailureCode.PROVIDER_DISABLED, stream.completion());
        waitFor(() -> stream.status() == RenderStream.Status.FAILED);
    }

    @Test
    void failedCapturesOfALayeredStreamGiveTheirCompositionBudgetBack() throws Exception {
        // Reflection reads the provider's private reserved counter, which holds composition budget
        // still held by frames.
        java.lang.reflect.Field field = standin.StandInRenderer.class.getDeclaredField("reserved");
        field.setAccessible(true);
        java.util.concurrent.atomic.AtomicLong reserved = (java.util.concurrent.atomic.AtomicLong) field.get(s.provider);
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // The chunk is unloaded before the start, so every capture of this stream fails.
        s.sync(() -> s.world.unloadChunk(0, -1));
        // Two scene layers, the second at 0.5 opacity, make this a layered recipe that needs
        // composition budget.
        RenderStream stream = s.sync(() -> s.renderer.stream(s.camera()).onFrame(frame -> {}).onError(errors::add)
                .recipe(RenderRecipe.layers(RenderLayer.scene(), RenderLayer.scene().opacity(0.5))).start());
        waitFor(() -> errors.size() >= 4);
        stream.stop();
        stream.completion().get(15, TimeUnit.SECONDS);
        // After four or more failed captures and a stop, the counter must be back to 0, meaning
        // each failure returned its reservation.
        assertEquals(0L, reserved.get());
    }

    @Test
    void providerDisabledWhileAFrameRendersFailsTheStreamWithProviderDisabled() throws Exception {
        AtomicBoolean disabled = new AtomicBoolean();
        // The first time a frame reports the RENDER stage, the provider plugin is disabled
        // mid-frame. getAndSet lets that happen only once even if later frames report RENDER too.
        RenderStream stream = s.sync(() -> s.renderer.stream(s.camera()).resolution(480, 360).fps(10).onFrame(frame -> {})
                .onProgress(progress -> {
                    if (progress.stage() == FrameProgress.Stage.RENDER && !disabled.getAndSet(true)) {
                        s.server.getPluginManager().disablePlugin(s.provider);
                    }
                }).start());
        StandInServer.assertCode(RenderFailureCode.PROVIDER_DISABLED, stream.completion());
        waitFor(() -> stream.status() == RenderStream.Status.FAILED);
    }

    /**
     * Collects worldCapturedNanos from at least four frames, then stops without waiting on
     * completion.
     */
    List<Long> worldTimes(StreamBuilder builder) throws Exception {
        List<Long> times = new CopyOnWriteArrayList<>();
        RenderStream stream = s.sync(() -> builder.onFrame(frame -> times.add(frame.worldCapturedNanos())).start());
        waitFor(() -> times.size() >= 4);
        stream.stop();
        return times;
    }

    @Test
    void reuseReframesTheCapturedSceneAndFreshCapturesEachFrame() throws Exception {
        // The stream gets the supplier s::camera and may reuse a capture for up to 5 seconds with
        // factor 2.0. Repeated capture times show that frames were reframed from an earlier
        // capture.
        List<Long> reused = worldTimes(s.renderer.stream(s::camera).reuse(Duration.ofSeconds(5), 2.0));
        assertTrue(reused.stream().distinct().count() < reused.size(), reused.toString());
        List<Long> fresh = worldTimes(s.renderer.stream(s.camera()).fresh());
        // With fresh(), each frame has its own capture time.
        assertEquals(fresh.size(), fresh.stream().distinct().count());
    }

    @Test
    void twoStreamsTakeTurnsAndBothPublish() throws Exception {
        List<RenderedFrame> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
        s.sync(() -> s.renderer.stream(s.camera()).fresh().onFrame(first::add).start());
        // One stream follows the camera and one the player. Both must deliver three frames, so
        // neither starves the other.
        s.sync(() -> s.renderer.stream(s.player).fresh().onFrame(second::add).start());
        waitFor(() -> first.size() >= 3 && second.size() >= 3);
    }

    /**
     * Builds a filled map carrying StreamOutput.TAG with the given token, the same way the
     * stream's own maps are tagged.
     */
    static ItemStack tagged(String token) {
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(StreamOutput.TAG, PersistentDataType.STRING, token);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void cleanupRemovesLeftoversOfDeadStreams() throws Exception {
        // A token of the form "plugin name/UUID" whose stream does not exist, so its leftovers
        // count as dead.
        String dead = s.plugin.getName() + "/" + UUID.randomUUID();
        ItemFrame loaded = s.sync(() -> {
            // This frame is at block 3, 3, which is chunk 0, 0.
            ItemFrame frame = (ItemFrame) s.world.spawnEntity(new Location(s.world, 3.5, 64.5, 3.5), EntityType.ITEM_FRAME);
            frame.getPersistentDataContainer().set(StreamOutput.TAG, PersistentDataType.STRING, dead);
            return frame;
        });
        ItemFrame unloaded = s.sync(() -> {
            // This frame is at block 40, 40, which is chunk 2, 2 (40 >> 4 = 2). That chunk is only
            // loaded further down.
            ItemFrame frame = (ItemFrame) s.world.spawnEntity(new Location(s.world, 40.5, 64.5, 40.5), EntityType.ITEM_FRAME);
            frame.getPersistentDataContainer().set(StreamOutput.TAG, PersistentDataType.STRING, dead);
            // The player is kicked before the tagged items are placed, so starting a stream cannot
            // reach this inventory. Only the later join can.
            s.player.kickPlayer("bye");
            s.player.getInventory().setItem(4, tagged(dead));
            // A token of another plugin, which cleanup must leave alone.
            s.player.getInventory().setItem(5, tagged("OtherPlugin/" + UUID.randomUUID()));
            return frame;
        });
        RecordingSink sink = new RecordingSink();
        s.sync(() -> s.renderer.stream(s.camera()).toMapSink(sink).start());
        // Starting any stream removes dead frames in loaded chunks at once, but the frame in the
        // unloaded chunk survives until its ChunkLoadEvent.
        assertFalse(loaded.isValid());
        assertTrue(unloaded.isValid());
        s.sync(() -> { s.world.loadChunk(2, 2); return null; });
        assertFalse(unloaded.isValid());
        s.sync(() -> { s.server.join(s.player); return null; });
        // Rejoining removes this plugin's dead map from slot 4 but keeps the other plugin's map in
        // slot 5.
        assertNull(s.player.getInventory().getItem(4));
        assertTrue(s.player.getInventory().getItem(5) != null);
    }
}
