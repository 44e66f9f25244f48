/*
 * A frame's total and entity pixel counts. It is valid only when the total is positive and the
 * entity count lies in 0..total, and empty still needs a positive total.
 */
package ke.ric.renderer.api;

/** How many of a frame's pixels show entities. */
public record VisibilityStatistics(int totalPixels, int entityPixels) {
    public VisibilityStatistics {
        if (totalPixels <= 0 || entityPixels < 0 || entityPixels > totalPixels)
            throw new IllegalArgumentException("entity pixels must be 0..totalPixels");
    }

    public static VisibilityStatistics empty(int totalPixels) {
        return new VisibilityStatistics(totalPixels, 0);
    }
}
