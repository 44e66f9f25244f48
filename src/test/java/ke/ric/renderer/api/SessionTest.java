/*
 * Runs RendererSession against a StandInServer built fresh for each test. It checks
 * capture-and-render in one call, with and without a second argument or extra entities, and that
 * one timeout covers both steps. It also checks that the session's main-thread executor runs tasks
 * on the server thread and refuses them once the renderer is closed.
 */
package ke.ric.renderer.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.StandInEntity;

class SessionTest {
    final StandInServer s;

    SessionTest() throws Exception { s = new StandInServer(); }

    @AfterEach void stop() throws Exception { s.close(); }

    /**
     * excluded lists the UUIDs of entities to leave out of the capture.
     */
    CaptureRequest request(RenderSettings settings, Set<java.util.UUID> excluded) {
        return new CaptureRequest(s.camera(), 16, settings, 2, excluded);
    }

    @Test
    void captureAndRenderWithFieldOfViewAndEntities() throws Exception {
        RendererSession session = s.renderer.session();
        RenderResult plain = s.await(() -> session.captureAndRender(request(RenderSettings.defaults(), Set.of())));
        assertEquals(128, plain.width());
        assertNotEquals(0L, plain.worldCapturedNanos());
        // A second argument of 30 must change the set of visible entities compared with the
        // default call.
        RenderResult narrow = s.await(() -> session.captureAndRender(request(RenderSettings.defaults(), Set.of()), 30));
        assertNotEquals(plain.visibleEntities().size(), narrow.visibleEntities().size());
        // The pig is excluded from the capture but passed in again as an extra entity, and it
        // still shows up as visible. So entities given here are rendered even when the capture
        // left them out.
        RenderResult composed = s.await(() -> session.captureAndRender(
                request(RenderSettings.defaults(), Set.of(s.pig.getUniqueId())), List.of(StandInEntity.of(s.pig))));
        assertTrue(composed.visibleEntities().stream().anyMatch(e -> e.uuid().equals(s.pig.getUniqueId())));
    }

    @Test
    void oneDeadlineCoversCaptureAndRender() throws Exception {
        // A 30 ms timeout is set once in the settings and must fail the combined call with
        // TIMEOUT.
        assertEquals(RenderFailureCode.TIMEOUT, s.failure(() -> s.renderer.session().captureAndRender(
                request(RenderSettings.defaults().withTimeout(Duration.ofMillis(30)), Set.of()))));
    }

    @Test
    void mainThreadExecutorRunsOnTheServerThreadUntilClosed() throws Exception {
        RendererSession session = s.renderer.session();
        CompletableFuture<Boolean> ranOnMain = new CompletableFuture<>();
        session.mainThreadExecutor().execute(() -> ranOnMain.complete(s.server.isPrimaryThread()));
        assertTrue(ranOnMain.get(5, TimeUnit.SECONDS));
        // The renderer has to be closed on the server thread. After that, the session's executor
        // throws RejectedExecutionException instead of queueing work.
        s.sync(() -> { s.renderer.close(); return null; });
        assertThrows(RejectedExecutionException.class, () -> session.mainThreadExecutor().execute(() -> {}));
    }
}
