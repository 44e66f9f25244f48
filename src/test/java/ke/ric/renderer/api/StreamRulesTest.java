/*
 * Tests the streaming rules. StreamCaptureQueue lets captures take turns, and StreamSource applies
 * SceneReusePolicy, converts locations to cameras and samples its location. Other tests cover
 * where StreamScreenOutput places screen tiles, how the no-signal image is laid out across tiles,
 * and which StreamBuilder settings are rejected. Two tests start their own StandInServer in
 * try-with-resources, so each is shut down even when an assertion fails.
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

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;

class StreamRulesTest {
    @Test
    void captureQueueLetsOneCaptureAtATimeInRotation() {
        StreamCaptureQueue<String> queue = new StreamCaptureQueue<>();
        List.of("a", "b", "c").forEach(queue::add);
        // begin takes the ready candidates and grants the single slot to the first one in rotation
        // order, here "a".
        assertEquals("a", queue.begin(List.of("a", "c")));
        // While "a" holds the slot, no other source may begin, even one that is ready.
        assertNull(queue.begin(List.of("b")));
        // Releasing a source that does not hold the slot leaves the queue busy.
        queue.release("b");
        assertFalse(queue.idle());
        queue.release("a");
        // Rotation moves on from "a" and skips "b", which is not ready, so "c" goes next; after
        // "c" the order wraps back to "a".
        assertEquals("c", queue.begin(List.of("a", "c")));
        queue.release("c");
        assertEquals("a", queue.begin(List.of("a", "c")));
        queue.release("a");
        queue.remove("b");
        // Once "b" is removed it no longer gets a turn, even when listed as ready.
        assertEquals("c", queue.begin(List.of("b", "c")));
    }

    @Test
    void reuseNeedsSameWorldChunkAgeAndDisplacement() throws Exception {
        try (StandInServer s = new StandInServer()) {
            // Reuse is allowed for scenes at most 500 ms old whose viewpoint has moved at most 2
            // blocks.
            SceneReusePolicy policy = new SceneReusePolicy(Duration.ofMillis(500), 2.0);
            Location at = new Location(s.world, 15.9, 64, 0);
            // The fourth and fifth arguments are the start and current times in nanoseconds. Here
            // x 15.9 and 14.5 lie in the same chunk, and the move is sqrt(1.4² + 1²) ≈ 1.72
            // blocks. An age of exactly 500 ms still counts.
            assertTrue(StreamSource.reusable(at, new Location(s.world, 14.5, 65, 0), 0, 500_000_000L, policy));
            // Only 0.2 blocks away, but x 16.1 falls in the next chunk.
            assertFalse(StreamSource.reusable(at, new Location(s.world, 16.1, 64, 0), 0, 1, policy));
            // Same chunk, but 2.1 blocks away, which is over the 2.0 limit.
            assertFalse(StreamSource.reusable(at, new Location(s.world, 13.8, 64, 0), 0, 1, policy));
            assertFalse(StreamSource.reusable(at, at, 0, 500_000_001L, policy));
            // A current time earlier than the start time is not reusable.
            assertFalse(StreamSource.reusable(at, at, 10, 5, policy));
            World other = s.sync(() -> s.server.createWorld("other"));
            assertFalse(StreamSource.reusable(at, new Location(other, 15.9, 64, 0), 0, 1, policy));
            // A yaw of 90 degrees comes out as -90 in radians, while pitch keeps its sign and the
            // third value becomes the roll.
            SceneCamera camera = StreamSource.camera(new Location(s.world, 1, 2, 3, 90, -30), 70, 15);
            assertEquals(Math.toRadians(-90), camera.yawRadians(), 1e-12);
            assertEquals(Math.toRadians(-30), camera.pitchRadians(), 1e-12);
            assertEquals(Math.toRadians(15), camera.rollRadians(), 1e-12);
            // A NaN coordinate is rejected, while a null location samples as null.
            assertThrows(IllegalArgumentException.class,
                    () -> new StreamSource(() -> new Location(s.world, Double.NaN, 0, 0)).sample());
            assertNull(new StreamSource(() -> null).sample());
        }
    }

    @Test
    void screenGridRunsRightAndDownFromTheViewersSide() {
        // At 10, 64, 0, column 2 and row 1 move the backing block two steps along the screen and
        // one block down to y 63. Facing NORTH that is x - 2, SOUTH x + 2, EAST z - 2 and WEST z +
        // 2.
        assertArrayEquals(new int[] {8, 63, 0}, StreamScreenOutput.backingPosition(10, 64, 0, BlockFace.NORTH, 2, 1));
        assertArrayEquals(new int[] {12, 63, 0}, StreamScreenOutput.backingPosition(10, 64, 0, BlockFace.SOUTH, 2, 1));
        assertArrayEquals(new int[] {10, 63, -2}, StreamScreenOutput.backingPosition(10, 64, 0, BlockFace.EAST, 2, 1));
        assertArrayEquals(new int[] {10, 63, 2}, StreamScreenOutput.backingPosition(10, 64, 0, BlockFace.WEST, 2, 1));
        // Faces other than the four horizontal ones are rejected.
        assertThrows(IllegalArgumentException.class, () -> StreamScreenOutput.backingPosition(0, 0, 0, BlockFace.UP, 0, 0));
    }

    @Test
    void noSignalImageIsCentredAcrossTiles() {
        byte[][] tiles = StreamOutput.noSignal(2, 1);
        assertEquals(2, tiles.length);
        // The text is 106 pixels wide at (128 * 2 - 106) / 2 = 75; its first glyph starts with a
        // lit pixel at row 59.
        assertEquals(119, tiles[0][59 * 128 + 74]);
        assertEquals(34, tiles[0][59 * 128 + 75]);
        // The second tile starts with the background value.
        assertEquals(119, tiles[1][0]);
    }

    @Test
    void builderRejectsOutOfRangeSettings() throws Exception {
        try (StandInServer s = new StandInServer()) {
            StreamBuilder builder = s.renderer.stream(s.camera());
            // 21 and 0 frames a second are both out of range.
            assertThrows(IllegalArgumentException.class, () -> builder.fps(21));
            assertThrows(IllegalArgumentException.class, () -> builder.fps(0));
            // A screen 17 tiles wide is rejected, and so is a DOWN-facing screen.
            assertThrows(IllegalArgumentException.class, () -> builder.toScreen(s.camera(), BlockFace.NORTH, 17, 1));
            assertThrows(IllegalArgumentException.class, () -> builder.toScreen(s.camera(), BlockFace.DOWN, 1, 1));
            // By default the width follows the screen, 4 tiles × 128 = 512, while an explicit
            // resolution of 64 overrides it.
            assertEquals(512, builder.toScreen(s.camera(), BlockFace.NORTH, 4, 3).settings.width());
            assertEquals(64, builder.resolution(64, 64).toScreen(s.camera(), BlockFace.NORTH, 4, 3).settings.width());
            // Asking for 10 chunks a tick comes back as 4, so the value is limited.
            assertEquals(4, builder.chunksPerTick(10).frameOptions().chunks());
            // start on this builder throws IllegalStateException on the server thread. The sync
            // helper delivers it as the cause of an ExecutionException.
            assertInstanceOf(IllegalStateException.class,
                    assertThrows(java.util.concurrent.ExecutionException.class, () -> s.sync(builder::start)).getCause());
        }
    }
}
