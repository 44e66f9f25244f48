package ke.ric.renderer.api;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

/** What a provider captures: the world around a camera, minus the excluded entities. */
public record CaptureRequest(Location camera, double radius, RenderSettings settings, int chunksPerTick,
        Set<UUID> excluded) {
    public CaptureRequest {
        // Location is mutable, so it is cloned in here and out in camera().
        camera = Objects.requireNonNull(camera, "camera").clone();
        Objects.requireNonNull(camera.getWorld(), "camera world");
        Objects.requireNonNull(settings, "settings");
        if (!Double.isFinite(radius) || radius <= 0.0D) throw new IllegalArgumentException("radius must be finite and positive");
        if (chunksPerTick < 1) throw new IllegalArgumentException("chunk budget must be positive");
        excluded = Set.copyOf(excluded);
    }

    @Override
    public Location camera() { return camera.clone(); }
}
