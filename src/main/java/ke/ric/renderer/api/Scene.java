package ke.ric.renderer.api;

import java.util.List;
import java.util.Optional;

/** Immutable bounded input accepted by the renderer contract. */
public interface Scene {
    /** Renderer-owned origin metadata, when the provider exposes it. */
    default Optional<CaptureProvenance> provenance() {
        // Empty means the provider does not expose the metadata, not that there is none.
        return Optional.empty();
    }

    /** Renderer-owned entity metadata stored beside the scene. */
    default Optional<List<CapturedEntity>> capturedEntities() {
        return Optional.empty();
    }

    /** Effective retained camera, when the producer and storage format preserve it. */
    default Optional<SceneCamera> effectiveCamera() {
        return Optional.empty();
    }

    /** Provider-defined scene-content version. */
    int version();

    /** Source capture width in pixels. */
    int width();

    /** Source capture height in pixels. */
    int height();

    /** Monotonic world capture time in nanoseconds. Zero means unknown. */
    default long worldCapturedNanos() {
        // Callers must treat 0 as missing rather than as a time; nonzero values compare only with
        // readings from the same monotonic clock.
        return 0L;
    }
}
