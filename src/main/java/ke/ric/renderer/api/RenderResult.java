package ke.ric.renderer.api;

import java.util.List;
import java.util.Objects;

/**
 * Pixels of one render: RGBA bytes and the optional attachments. Arrays are copied in and out, so
 * a result never changes after construction.
 */
public final class RenderResult {
    private final int width;
    private final int height;
    private final byte[] rgba8;
    private final float[] depth;
    private final float[] normals;
    private final int[] objectIds;
    private final List<VisibleEntity> visibleEntities;
    private final VisibilityStatistics visibility;
    private final RenderTimings timings;
    private final long worldCapturedNanos;

    /**
     * depth holds one value a pixel, normals three and objectIds one (0 for no object). Any of
     * them, and visibleEntities, may be null when the provider did not produce it.
     */
    public RenderResult(int width, int height, byte[] rgba8, float[] depth, float[] normals,
                        int[] objectIds, List<VisibleEntity> visibleEntities,
                        VisibilityStatistics visibility, RenderTimings timings) {
        this(width, height, rgba8.clone(), depth == null ? null : depth.clone(),
                normals == null ? null : normals.clone(), objectIds == null ? null : objectIds.clone(),
                visibleEntities == null ? null : List.copyOf(visibleEntities), visibility, timings, 0L);
    }

    /** Keeps the given buffers as they are: callers pass copies or buffers this class owns. */
    private RenderResult(int width, int height, byte[] rgba8, float[] depth, float[] normals,
                         int[] objectIds, List<VisibleEntity> visibleEntities,
                         VisibilityStatistics visibility, RenderTimings timings, long worldCapturedNanos) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("image dimensions must be positive");
        int pixels = Math.multiplyExact(width, height);
        if (rgba8.length != Math.multiplyExact(pixels, 4)
                || depth != null && depth.length != pixels
                || normals != null && normals.length != Math.multiplyExact(pixels, 3)
                || objectIds != null && objectIds.length != pixels) {
            throw new IllegalArgumentException("buffer sizes must match the image dimensions");
        }
        this.width = width;
        this.height = height;
        this.rgba8 = rgba8;
        this.depth = depth;
        this.normals = normals;
        this.objectIds = objectIds;
        this.visibleEntities = visibleEntities;
        this.visibility = Objects.requireNonNull(visibility, "visibility");
        this.timings = Objects.requireNonNull(timings, "timings");
        this.worldCapturedNanos = worldCapturedNanos;
    }

    public int width() { return width; }
    public int height() { return height; }
    public byte[] rgba8() { return rgba8.clone(); }
    public float[] depth() { return depth == null ? null : depth.clone(); }
    public float[] normals() { return normals == null ? null : normals.clone(); }
    public int[] objectIds() { return objectIds == null ? null : objectIds.clone(); }

    /** Whether the provider reported which entities the frame shows. */
    public boolean hasEntityIdentities() { return visibleEntities != null; }

    /** The visible entities, or an empty list when the provider reported none. */
    public List<VisibleEntity> visibleEntities() { return visibleEntities == null ? List.of() : visibleEntities; }

    public VisibilityStatistics visibility() { return visibility; }
    public RenderTimings timings() { return timings; }

    /** Monotonic time the world was sampled; zero means unknown. */
    public long worldCapturedNanos() { return worldCapturedNanos; }

    public RenderResult withWorldCapturedNanos(long nanos) {
        return new RenderResult(width, height, rgba8, depth, normals, objectIds, visibleEntities,
                visibility, timings, nanos);
    }
}
