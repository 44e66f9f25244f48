/*
 * An immutable settings record whose compact constructor checks every instance. Each with-method
 * rebuilds the record with one component changed, so those methods throw on the same invalid
 * values.
 */
package ke.ric.renderer.api;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;

/** Output size, detail profile, time budget and attachments of one render. */
public record RenderSettings(int width, int height, Profile profile, Duration timeout,
        Set<Attachment> attachments) {
    public enum Profile { FAST, BALANCED, QUALITY }

    public RenderSettings {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("resolution must be positive");
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(timeout, "timeout");
        // Duration.ZERO and negative durations are rejected, while one nanosecond is accepted.
        if (timeout.isNegative() || timeout.isZero()) throw new IllegalArgumentException("timeout must be positive");
        // Set.copyOf throws on a null set or a null element and returns an unmodifiable copy, so
        // later changes to the caller's set do not reach these settings.
        attachments = Set.copyOf(attachments);
    }

    /** One map of pixels, the balanced profile, ten seconds and no attachments. */
    public static RenderSettings defaults() {
        // 128 × 128 is exactly one tile for MinecraftMapConverter.tiles.
        return new RenderSettings(128, 128, Profile.BALANCED, Duration.ofSeconds(10), Set.of());
    }

    public RenderSettings withResolution(int width, int height) {
        return new RenderSettings(width, height, profile, timeout, attachments);
    }

    public RenderSettings withProfile(Profile profile) {
        return new RenderSettings(width, height, profile, timeout, attachments);
    }

    public RenderSettings withTimeout(Duration timeout) {
        return new RenderSettings(width, height, profile, timeout, attachments);
    }

    public RenderSettings withAttachments(Set<Attachment> attachments) {
        return new RenderSettings(width, height, profile, timeout, attachments);
    }
}
