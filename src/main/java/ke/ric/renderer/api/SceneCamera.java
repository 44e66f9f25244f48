/*
 * Holds a camera pose with position, yaw, pitch, roll and field of view in radians, and rejects
 * any non-finite value or a field of view outside the open range zero to pi.
 */
package ke.ric.renderer.api;

/** Finite world-space camera state with angles in radians. */
public record SceneCamera(double x, double y, double z, double yawRadians, double pitchRadians,
        double rollRadians, double fovRadians) {
    public SceneCamera {
        // The 70 degree field of view used elsewhere is about 1.2217 radians here.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(yawRadians) || !Double.isFinite(pitchRadians)
                || !Double.isFinite(rollRadians) || !Double.isFinite(fovRadians)
                || fovRadians <= 0.0D || fovRadians >= Math.PI) {
            throw new IllegalArgumentException(
                    "camera coordinates and angles must be finite; field of view must be in (0, pi)");
        }
    }
}
