package ke.ric.renderer.api;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable source snapshot for one entity included in a frame.
 *
 * @param uuid Bukkit entity UUID
 * @param type namespaced Bukkit type key
 * @param living whether the source entity is living
 * @param objectId nonzero object identifier
 */
public record CapturedEntity(UUID uuid, String type, boolean living, int objectId) {
    public CapturedEntity {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(type, "type");
        // Zero is rejected, so an object ID of zero never denotes a captured entity.
        if (objectId == 0) throw new IllegalArgumentException("object ID must be nonzero");
    }
}
