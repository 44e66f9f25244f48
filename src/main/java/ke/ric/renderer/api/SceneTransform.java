/*
 * Declares how a whole scene is derived: content, environment and appearance are required, while
 * lighting, occlusion and primary entities may be null.
 */
package ke.ric.renderer.api;

import java.util.Objects;

/** Whole-scene derivation declaration. */
public record SceneTransform(SceneContent content, RenderEnvironment environment,
        RenderAppearance appearance, RenderLighting lighting, Occlusion occlusion,
        EntitySelector primaryEntities) {
    public SceneTransform {
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(environment, "environment");
        Objects.requireNonNull(appearance, "appearance");
        // Occlusion and primary entities must be both null or both set; lighting may be null on
        // its own.
        if ((occlusion == null) != (primaryEntities == null)) {
            throw new IllegalArgumentException("occlusion and primaryEntities must both be omitted or both supplied");
        }
    }

    /** Constructor without lighting, occlusion or primary entities. */
    public SceneTransform(SceneContent content, RenderEnvironment environment,
            RenderAppearance appearance) {
        this(content, environment, appearance, null, null, null);
    }

    /** Shares the original content with no delivery or appearance changes. */
    public static SceneTransform defaults() {
        return new SceneTransform(SceneContent.all(), RenderEnvironment.captured(),
                RenderAppearance.defaults());
    }

    /**
     * True only for all content, the captured environment, default appearance and none of the
     * three optional parts, which is what defaults() builds.
     */
    public boolean isIdentity() {
        return content.isAll() && environment.isCaptured() && appearance.isDefault()
                && lighting == null && occlusion == null && primaryEntities == null;
    }
}
