/*
 * Immutable spot light definition whose constructor checks the shared light fields through
 * LightValidation.check, plus a non-null direction and a valid cone pair.
 */
package ke.ric.renderer.api;

import java.util.Objects;

public record SpotLight(LightSpace space, int rgb, double x, double y, double z, LightDirection direction,
                        double intensity, double range, double innerConeDegrees,
                        double outerConeDegrees, boolean shadows)
        implements VirtualLight{
    public SpotLight(LightSpace space, int rgb, double x, double y, double z,
                     LightDirection direction, double intensity, double range,
                     double innerConeDegrees, double outerConeDegrees, boolean shadows) {
        LightValidation.check(space, rgb, x, y, z, intensity, range);
        Objects.requireNonNull(direction, "direction");
        // The cones must be finite and satisfy 0 <= inner < outer <= 180. Inner 30 with outer 30
        // is rejected, while inner 0 with outer 180 is accepted.
        if (!Double.isFinite(innerConeDegrees) || !Double.isFinite(outerConeDegrees)
                || innerConeDegrees < 0.0D || innerConeDegrees >= outerConeDegrees
                || outerConeDegrees > 180.0D)
            throw new IllegalArgumentException("cones require 0 <= inner < outer <= 180 degrees");
        this.space = space; this.rgb = rgb; this.x = x; this.y = y; this.z = z;
        this.direction = direction; this.intensity = intensity; this.range = range;
        this.innerConeDegrees = innerConeDegrees; this.outerConeDegrees = outerConeDegrees;
        this.shadows = shadows;
    }
}
