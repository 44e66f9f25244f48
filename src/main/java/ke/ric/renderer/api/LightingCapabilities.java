package ke.ric.renderer.api;

/**
 * Backend lighting limits.
 *
 * @param supported whether the backend supports virtual lighting
 * @param maxLights maximum active virtual lights
 * @param maxShadowLights maximum active shadowed virtual lights
 * @param maxRange maximum light range
 * @param maxIntensity maximum intensity or lighting factor
 */
public record LightingCapabilities(boolean supported, int maxLights, int maxShadowLights,
        double maxRange, double maxIntensity) {
    public LightingCapabilities {
        // Shadowed lights cannot exceed total lights; zero limits are valid.
        if (maxLights < 0 || maxShadowLights < 0 || maxShadowLights > maxLights
                || !Double.isFinite(maxRange) || maxRange < 0
                || !Double.isFinite(maxIntensity) || maxIntensity < 0)
            throw new IllegalArgumentException("invalid lighting limits");
    }

    public static LightingCapabilities unsupported() {
        return new LightingCapabilities(false, 0, 0, 0, 0);
    }
    public static LightingCapabilities standard() {
        // Range and intensity of 64 match the upper bounds LightValidation enforces.
        return new LightingCapabilities(true, 16, 8, 64, 64);
    }
}
