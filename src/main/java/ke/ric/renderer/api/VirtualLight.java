/*
 * Read-only light description: space, colour, position, intensity, range and shadow flag.
 */
package ke.ric.renderer.api;

public interface VirtualLight {
    LightSpace space();
    int rgb();
    double x();
    double y();
    double z();
    double intensity();
    double range();
    boolean shadows();
}
