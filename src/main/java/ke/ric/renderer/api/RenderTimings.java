/*
 * A record of eight phase durations; the constructor accepts a value only if it is -1 or at least
 * 0, so -2 or lower throws.
 */
package ke.ric.renderer.api;

/** Durations of a render's phases in nanoseconds; -1 means not measured. */
public record RenderTimings(long queueNanos, long prepareNanos, long uploadNanos, long renderNanos,
        long objectIdNanos, long readbackNanos, long conversionNanos, long totalNanos) {
    public RenderTimings {
        // The temporary array lets a single loop check all eight components.
        for (long value : new long[] {queueNanos, prepareNanos, uploadNanos, renderNanos,
                objectIdNanos, readbackNanos, conversionNanos, totalNanos}) {
            if (value < -1) throw new IllegalArgumentException("timings must be -1 or nonnegative");
        }
    }
}
