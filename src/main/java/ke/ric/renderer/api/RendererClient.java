package ke.ric.renderer.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Session-scoped client for a renderer provider.
 *
 * <p>A client is only valid while its enclosing {@link RendererService} context remains active.
 * Plugins must obtain a fresh client after the provider registration changes or is unregistered.
 */
public interface RendererClient extends AutoCloseable {
    /** Whether this client may be used. */
    boolean active();

    /** Capabilities advertised by the active provider. */
    RendererCapabilities capabilities();

    /** Optional lighting controls advertised by the active provider. */
    default LightingCapabilities lightingCapabilities() {
        // Returning an unsupported value instead of throwing lets callers query lighting on any
        // provider without guarding the call.
        return LightingCapabilities.unsupported();
    }

    /** Creates a staged scene builder for this client's provider. */
    SceneBuilder newSceneBuilder();

    /** Captures the world and constructs a staged scene. */
    CompletionStage<Scene> capture(CaptureRequest request);

    /** Captures the world with the requested field of view. */
    default CompletionStage<Scene> capture(CaptureRequest request, double fovDegrees) {
        // Rejects NaN, infinities and out-of-range values before any provider work; both bounds
        // are exclusive, so 0 and 180 fail.
        if (!Double.isFinite(fovDegrees) || fovDegrees <= 0.0D || fovDegrees >= 180.0D) {
            throw new IllegalArgumentException("field of view must be finite and between 0 and 180 degrees");
        }
        // Only exactly 70 degrees is forwarded to the single-argument capture, the same value
        // RendererSession passes by default; any other angle fails unless a provider overrides
        // this method.
        if (fovDegrees == 70.0D) return capture(request);
        throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
                "custom capture field of view requires an updated renderer provider");
    }

    /** Captures the world with camera roll and reports provider-owned phase progress. */
    default CompletionStage<Scene> capture(CaptureRequest request, double fovDegrees, double rollDegrees,
            Consumer<FrameProgress> progress) {
        // The finiteness check must come first: NaN != 0 is true, so without it NaN would be
        // reported as an unsupported capability instead of invalid input.
        if (!Double.isFinite(rollDegrees)) throw new IllegalArgumentException("roll must be finite");
        if (rollDegrees != 0.0D) {
            throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
                    "capture roll requires an updated renderer provider");
        }
        // This default never calls progress; zero roll still goes through the field-of-view
        // validation.
        return capture(request, fovDegrees);
    }

    /** Stores palette bytes in a new vanilla map item. */
    default CompletionStage<ItemStack> saveMap(World world, byte[] palette) {
        // Unlike the synchronous defaults below, this reports lack of support through the returned
        // future, so callers must inspect its completion rather than catch.
        return CompletableFuture.failedFuture(new RendererException(
                RenderFailureCode.UNSUPPORTED_CAPABILITY,
                "saved maps require an updated renderer provider"));
    }

    /**
     * Wraps current palette output in a temporary map owned by this provider. The returned map is
     * not inserted into the world and must be released when its viewers are destroyed.
     */
    default RenderedMap createTemporaryMap(World world, byte[] palette) {
        throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
                "temporary map outputs require an updated renderer provider");
    }

    /** Derives a cross-section without recapturing the world. */
    default Scene deriveScene(Scene source, SceneSelection selection) {
        throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
                "scene derivation is not supported by this provider");
    }

    /** Derives a content-filtered and optionally validated copy of a captured scene. */
    default Scene deriveScene(Scene source, SceneTransform transform) {
        throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
                "scene transforms are not supported by this provider");
    }

    /** Reserves provider-owned memory for a bounded consumer's retained state. */
    default CompositionLease reserveComposition(long bytes) {
        throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
                "composition memory is not supported by this provider");
    }

    /** Scene composition operations advertised by the active provider. */
    default Set<SceneOperation> supportedSceneOperations() {
        // An empty set means none of the optional scene operations are available; callers should
        // check it before using the composition methods, which throw by default.
        return Set.of();
    }

    /** Appends live entity nodes to an existing scene without rebuilding its blocks. */
    default Scene appendEntities(Scene source, List<SceneEntity> entities) {
        throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
                "entity composition is not supported by this provider");
    }

    /** Renders an existing scene from another validated camera when compatible. */
    default Scene reframeScene(Scene source, SceneCamera camera, SceneReusePolicy policy) {
        throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
                "camera reframing is not supported by this provider");
    }

    /** Registers a provider-native immutable asset pack before any render job references it. */
    AssetHandle registerAsset(AssetPack pack);

    /** Submits a render job to the provider. */
    RenderTask submit(RenderJob job);

    /** Invalidates this client and releases session-scoped provider state. */
    @Override void close();
}
