package ke.ric.renderer.api;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Bukkit state captured for one frame.
 *
 * @param worldId source world UUID
 * @param worldName source world name
 * @param worldEnvironment source world environment
 * @param sourceCamera source camera pose
 * @param capturedAt wall-clock instant
 * @param startedNanos nanotime before capture
 * @param completedNanos nanotime after capture
 * @param fullTime Bukkit full world time
 * @param timeOfDay Bukkit day time, 0..23999
 * @param weather source weather
 * @param thundering source thundering state
 * @param cameraBiome biome at the camera
 */
public record CaptureProvenance(
    UUID worldId,
    String worldName,
    String worldEnvironment,
    SceneCamera sourceCamera,
    Instant capturedAt,
    long startedNanos,
    long completedNanos,
    long fullTime,
    long timeOfDay,
    Weather weather,
    boolean thundering,
    String cameraBiome
) {
    public CaptureProvenance {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(worldEnvironment, "worldEnvironment");
        Objects.requireNonNull(sourceCamera, "sourceCamera");
        Objects.requireNonNull(capturedAt, "capturedAt");
        Objects.requireNonNull(weather, "weather");
        Objects.requireNonNull(cameraBiome, "cameraBiome");
        // Subtracts instead of comparing, as nanoTime values must be, so wraparound is handled:
        // started Long.MAX_VALUE - 1 and completed Long.MIN_VALUE + 1 give an interval of 3.
        if (completedNanos - startedNanos < 0) throw new IllegalArgumentException("capture interval must be nonnegative");
        // Day time must fall within the 24000-tick day, so 24000 itself is rejected; fullTime has
        // no range check.
        if (timeOfDay < 0 || timeOfDay >= 24_000) throw new IllegalArgumentException("time of day must be 0..23999");
    }
}
