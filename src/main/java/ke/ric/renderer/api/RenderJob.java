/*
 * A record that rejects a version below 1 and a null scene or settings at construction.
 */
package ke.ric.renderer.api;

import java.util.Objects;

/** One scene to render with its settings. */
public record RenderJob(int version, Scene scene, RenderSettings settings) {
    public RenderJob {
        if (version < 1) throw new IllegalArgumentException("job version must be positive");
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(settings, "settings");
    }
}
