/*
 * JUnit creates a new instance for each test, so each test gets its own StandInServer, which is
 * closed after that test. The tests check that closing the renderer, disabling its owner,
 * unregistering the provider or unloading the world ends a capture already in flight with a given
 * failure code. The last test checks the limit of the conversion queue.
 */
package ke.ric.renderer.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LifecycleTest {
    final StandInServer s;

    LifecycleTest() throws Exception { s = new StandInServer(); }

    @AfterEach void stop() throws Exception { s.close(); }

    /**
     * Each test calls this and then the lifecycle event inside the same lambda, so the capture is
     * already pending when the event happens.
     */
    CompletableFuture<RenderedFrame> pending() { return s.renderer.snapshot(s.camera()).capture(); }

    @Test
    void clientAndSessionStayUntilClose() throws Exception {
        RendererClient client = s.sync(s.renderer::client);
        assertSame(client, s.sync(s.renderer::client));
        assertSame(s.renderer.session(), s.renderer.session());
        assertTrue(client.active());
        assertEquals(RenderFailureCode.CLIENT_CLOSED, s.failure(() -> {
            CompletableFuture<RenderedFrame> frame = pending();
            s.renderer.close();
            return frame;
        }));
        assertFalse(client.active());
        // Once the renderer is closed, snapshot throws at the call itself rather than returning a
        // failed future.
        assertEquals(RenderFailureCode.CLIENT_CLOSED,
                assertThrows(RendererException.class, () -> s.renderer.snapshot(s.camera())).code());
    }

    @Test
    void ownerDisableClosesTheRenderer() throws Exception {
        assertEquals(RenderFailureCode.CLIENT_CLOSED, s.failure(() -> {
            CompletableFuture<RenderedFrame> frame = pending();
            s.server.getPluginManager().disablePlugin(s.plugin);
            return frame;
        }));
        assertEquals(RenderFailureCode.CLIENT_CLOSED,
                assertThrows(RendererException.class, () -> s.renderer.session()).code());
    }

    @Test
    void providerUnregisteringFailsPendingWorkAndLaterClients() throws Exception {
        assertEquals(RenderFailureCode.PROVIDER_DISABLED, s.failure(() -> {
            CompletableFuture<RenderedFrame> frame = pending();
            s.server.getServicesManager().unregister(RendererService.class, s.provider);
            return frame;
        }));
        // The same code applies to a capture started after unregistering, not only to the pending
        // one.
        assertEquals(RenderFailureCode.PROVIDER_DISABLED, s.failure(this::pending));
    }

    @Test
    void worldUnloadFailsWorkInThatWorld() throws Exception {
        assertEquals(RenderFailureCode.INVALID_REQUEST, s.failure(() -> {
            CompletableFuture<RenderedFrame> frame = pending();
            s.server.unloadWorld(s.world, false);
            return frame;
        }));
        assertEquals(RenderFailureCode.INVALID_REQUEST, s.failure(this::pending));
    }

    @Test
    void conversionsQueueUpToThirtyTwoBehindTheRunningOne() throws Exception {
        s.sync(s.renderer::client);
        RendererService generation = s.renderer.generation();
        CountDownLatch running = new CountDownLatch(1), release = new CountDownLatch(1);
        // The first conversion blocks on release for up to five seconds and holds the running
        // slot. Awaiting running ensures it has really started, so the next 32 conversions queue
        // behind it rather than run.
        s.renderer.convert(generation, () -> { running.countDown(); return release.await(5, TimeUnit.SECONDS); });
        running.await(5, TimeUnit.SECONDS);
        // All 32 are accepted and stay unfinished, and the 33rd is rejected with QUEUE_FULL.
        for (int n = 0; n < 32; n++) assertFalse(s.renderer.convert(generation, () -> 0).isDone());
        StandInServer.assertCode(RenderFailureCode.QUEUE_FULL, s.renderer.convert(generation, () -> 0));
        // Without this countdown, the blocked conversion would wait out its full five seconds.
        release.countDown();
    }
}
