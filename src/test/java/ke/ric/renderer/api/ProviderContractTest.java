/*
 * Checks what a provider implementing only the required RendererClient members gets from the API's
 * default methods, and how the snapshot builder refuses recipes that such a provider cannot serve.
 * BareClient reports whatever attachments and scene operations it is given and refuses everything
 * else. Each test builds a fresh StandInServer in the constructor and shuts it down after the
 * test. The refusal helper registers a provider on the server thread, captures one snapshot
 * through the normal Renderer path, checks the failure code and then unregisters the provider.
 */
package ke.ric.renderer.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ProviderContractTest {
    /** A provider that implements only what RendererClient requires. */
    record BareClient(Set<Attachment> attachments, Set<SceneOperation> operations) implements RendererClient {
        @Override public boolean active() { return true; }
        @Override public RendererCapabilities capabilities() { return new RendererCapabilities(attachments); }
        @Override public Set<SceneOperation> supportedSceneOperations() { return operations; }
        @Override public SceneBuilder newSceneBuilder() { throw new UnsupportedOperationException(); }
        @Override public CompletionStage<Scene> capture(CaptureRequest request) {
            return CompletableFuture.failedFuture(new UnsupportedOperationException("no capture in this test"));
        }
        @Override public AssetHandle registerAsset(AssetPack pack) { throw new UnsupportedOperationException(); }
        @Override public RenderTask submit(RenderJob job) { throw new UnsupportedOperationException(); }
        @Override public void close() {}
    }

    final StandInServer s;

    ProviderContractTest() throws Exception { s = new StandInServer(); }

    @AfterEach void stop() throws Exception { s.close(); }

    /**
     * The call must throw a RendererException directly, not through a future, and carry
     * UNSUPPORTED_CAPABILITY.
     */
    static void assertUnsupported(Executable call) {
        assertEquals(RenderFailureCode.UNSUPPORTED_CAPABILITY, assertThrows(RendererException.class, call).code());
    }

    @Test
    void clientDefaultsRefuseWithUnsupportedCapability() throws Exception {
        RendererClient client = new BareClient(Set.of(), Set.of());
        CaptureRequest request = new CaptureRequest(s.camera(), 16, RenderSettings.defaults(), 1, Set.of());
        assertUnsupported(() -> client.capture(request, 50));
        assertUnsupported(() -> client.capture(request, 70, 5, p -> {}));
        // An argument of 180 fails with IllegalArgumentException instead of a refusal, so this
        // default validates its arguments before it checks capabilities.
        assertThrows(IllegalArgumentException.class, () -> client.capture(request, 180));
        // saveMap reports its refusal through the returned stage rather than by throwing. 16384 is
        // 128 × 128, the palette length the snapshot tests expect for one map.
        assertEquals(RenderFailureCode.UNSUPPORTED_CAPABILITY, StandInServer.code(client.saveMap(s.world, new byte[16384]).toCompletableFuture()));
        assertUnsupported(() -> client.createTemporaryMap(s.world, new byte[16384]));
        // Null arguments still produce a refusal and not a NullPointerException, so these defaults
        // refuse before touching their arguments.
        assertUnsupported(() -> client.deriveScene(null, SceneTransform.defaults()));
        assertUnsupported(() -> client.reserveComposition(1));
        assertUnsupported(() -> client.appendEntities(null, List.of()));
        assertUnsupported(() -> client.reframeScene(null, null, null));
        assertEquals(Set.of(), client.supportedSceneOperations());
        assertEquals(LightingCapabilities.unsupported(), client.lightingCapabilities());
    }

    RendererException refusal(BareClient client, Function<SnapshotBuilder, SnapshotBuilder> options) throws Exception {
        // The service ignores the owning plugin and hands out the same client every time.
        RendererService service = owner -> client;
        s.sync(() -> {
            // Registration has to run on the server thread. Highest priority makes the
            // ServicesManager return this provider ahead of any other registered for
            // RendererService.
            s.server.getServicesManager().register(RendererService.class, service, s.plugin, ServicePriority.Highest);
            return null;
        });
        // The snapshot is built and started on the server thread. The refusal reaches the caller
        // only as the cause of the ExecutionException thrown by get.
        CompletableFuture<RenderedFrame> frame = s.sync(() -> options.apply(s.renderer.snapshot(s.camera())).capture());
        RendererException failure = assertInstanceOf(RendererException.class,
                assertThrows(ExecutionException.class, frame::get).getCause());
        assertEquals(RenderFailureCode.UNSUPPORTED_CAPABILITY, failure.code());
        s.sync(() -> {
            // Unregistering restores the previous provider, so the next call to refusal in the
            // same test sees only its own client.
            s.server.getServicesManager().unregister(RendererService.class, service);
            return null;
        });
        return failure;
    }

    @Test
    void recipesNeedTheCapabilitiesTheyUse() throws Exception {
        Set<SceneOperation> transform = EnumSet.of(SceneOperation.TRANSFORM_SCENE);
        // Each case gives the client every need but one and checks the message names that need.
        // Here the client has OBJECT_ID but no TRANSFORM_SCENE, so limiting content to blocks is
        // refused as a transformation.
        assertTrue(refusal(new BareClient(Set.of(Attachment.OBJECT_ID), Set.of()),
                b -> b.content(SceneContent.blocksOnly())).getMessage().contains("transformation"));
        // TRANSFORM_SCENE is present but OBJECT_ID is not, and an entity layer needs object ids.
        assertTrue(refusal(new BareClient(Set.of(), transform),
                b -> b.recipe(RenderRecipe.layers(RenderLayer.entities(EntitySelector.all())))).getMessage().contains("OBJECT_ID"));
        // BareClient keeps the default lightingCapabilities, which the first test shows equals
        // LightingCapabilities.unsupported().
        assertTrue(refusal(new BareClient(Set.of(), transform),
                b -> b.lighting(RenderLighting.studio())).getMessage().contains("lighting"));
        // Even a single scene layer needs composition once its brightness changes.
        assertTrue(refusal(new BareClient(Set.of(), transform),
                b -> b.recipe(RenderRecipe.layers(RenderLayer.scene().brightness(0.5)))).getMessage().contains("composition"));
    }
}
