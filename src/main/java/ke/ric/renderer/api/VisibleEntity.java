/*
 * Immutable record of an entity seen in a frame, with its pixel count. The constructor rejects a
 * null uuid or type, a blank type, object ID 0 and negative pixels.
 */
package ke.ric.renderer.api;

import java.util.Objects;
import java.util.UUID;

/** Entity visible in the rendered frame. */
public record VisibleEntity(UUID uuid, int objectId, String type, String name, int visiblePixels) {
    public VisibleEntity {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(type, "type");
        if (type.isBlank() || objectId == 0 || visiblePixels < 0) {
            throw new IllegalArgumentException("visible entity requires a type, nonzero object ID and nonnegative pixels");
        }
    }

    public boolean player() {
        // Exact, case-sensitive match on the namespaced type.
        return type.equals("minecraft:player");
    }

    /** Fraction of all frame pixels occupied by this entity. */
    public double coverage(int totalPixels) {
        // Example: 500 visible pixels out of 16384 gives about 0.0305. A total of zero or less, or
        // one smaller than the visible count, throws.
        if (totalPixels <= 0 || visiblePixels > totalPixels) {
            throw new IllegalArgumentException("total pixels must include all visible entity pixels");
        }
        return (double) visiblePixels / totalPixels;
    }
}
