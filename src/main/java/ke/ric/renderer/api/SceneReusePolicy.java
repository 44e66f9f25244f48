/*
 * Bounds when a captured scene may be reused from another camera: a positive world age that fits
 * in nanoseconds and a finite displacement that may be zero.
 */
package ke.ric.renderer.api;

import java.time.Duration;
import java.util.Objects;

/** Declared bounds within which a captured scene may be reused from another camera. */
public record SceneReusePolicy(Duration maxWorldAge, double maxCameraDisplacement) {
    public SceneReusePolicy {
        Objects.requireNonNull(maxWorldAge, "maxWorldAge");
        try {
            // toNanos throws ArithmeticException for durations too large for a long of
            // nanoseconds, which is rethrown as IllegalArgumentException.
            if (maxWorldAge.isNegative() || maxWorldAge.isZero() || maxWorldAge.toNanos() <= 0L) {
                throw new IllegalArgumentException("maximum world age must be positive");
            }
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("maximum world age must fit in nanoseconds", overflow);
        }
        if (!Double.isFinite(maxCameraDisplacement) || maxCameraDisplacement < 0.0D) {
            throw new IllegalArgumentException("maximum camera displacement must be finite and nonnegative");
        }
    }
}
