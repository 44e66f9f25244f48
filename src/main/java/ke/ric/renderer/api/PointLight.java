/*
 * A virtual point light whose fields are all validated by LightValidation.check on construction.
 */
package ke.ric.renderer.api;

public record PointLight(LightSpace space, int rgb, double x, double y, double z, double intensity,
        double range, boolean shadows) implements VirtualLight {
    public PointLight { LightValidation.check(space, rgb, x, y, z, intensity, range); }
}
