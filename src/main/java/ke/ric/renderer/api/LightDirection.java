package ke.ric.renderer.api;

/** Direction of a light; any finite vector but zero. */
public record LightDirection(double x, double y, double z) {
    public LightDirection {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            throw new IllegalArgumentException("direction must be finite");
        if (x == 0.0D && y == 0.0D && z == 0.0D) throw new IllegalArgumentException("direction must not be zero");
    }
}
