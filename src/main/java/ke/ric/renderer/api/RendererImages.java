/*
 * Turns finished RGBA render output into other host-side forms without touching provider state: an
 * AWT image, a letterboxed result of new dimensions, or map palette bytes. The palette path runs
 * fit first and then quantizes through MinecraftMapConverter with the dither setting from the map
 * options. Each loop checks the calling thread's interrupt flag once per row, so long conversions
 * stop early with a CancellationException.
 */
package ke.ric.renderer.api;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;

/** Host-side post-render image utilities that do not require renderer provider state. */
final class RendererImages {
    private RendererImages() {}

    /** Converts a stable RGBA byte buffer into AWT storage. */
    public static BufferedImage toBufferedImage(RenderResult source) {
        // Each pixel occupies four bytes in R, G, B, A order at offset (y * width + x) * 4, and
        // the loop repacks them into one ARGB int with alpha in the top byte.
        Objects.requireNonNull(source, "source");
        BufferedImage image = new BufferedImage(source.width(), source.height(), BufferedImage.TYPE_INT_ARGB);
        byte[] pixels = source.rgba8();
        for (int y = 0; y < source.height(); y++) {
            // isInterrupted does not clear the flag, so the interrupt stays visible to the caller
            // after the cancellation.
            checkpoint();
            for (int x = 0; x < source.width(); x++) {
                int i = (y * source.width() + x) * 4;
                image.setRGB(x, y, (pixels[i + 3] & 255) << 24 | (pixels[i] & 255) << 16
                        | (pixels[i + 1] & 255) << 8 | (pixels[i + 2] & 255));
            }
        }
        return image;
    }

    /** Letterboxes a result into the requested producer dimensions without mutating input storage. */
    public static RenderResult fit(RenderResult source, int width, int height) {
        Objects.requireNonNull(source, "source");
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("image dimensions must be positive");
        // An exact size match returns the same instance, not a copy.
        if (source.width() == width && source.height() == height) return source;

        byte[] output = new byte[Math.multiplyExact(Math.multiplyExact(width, height), 4)];
        // Every alpha byte is set opaque, so the bars left around the fitted image are opaque
        // black.
        for (int i = 3; i < output.length; i += 4) output[i] = (byte) 0xff;
        // One scale factor keeps the aspect ratio: a 200x100 source into 128x128 gives min(0.64,
        // 1.28) = 0.64, so fitted size 128x64, left 0, top 32.
        double scale = Math.min((double) width / source.width(), (double) height / source.height());
        int fittedWidth = Math.max(1, Math.min(width, (int) Math.round(source.width() * scale)));
        int fittedHeight = Math.max(1, Math.min(height, (int) Math.round(source.height() * scale)));
        int left = (width - fittedWidth) / 2;
        int top = (height - fittedHeight) / 2;
        byte[] input = source.rgba8();
        for (int y = 0; y < fittedHeight; y++) {
            checkpoint();
            // Nearest-neighbour sampling through a long product avoids int overflow; in the
            // 200x100 example, row y = 63 reads source row 63 * 100 / 64 = 98.
            int sourceY = (int) ((long) y * source.height() / fittedHeight);
            for (int x = 0; x < fittedWidth; x++) {
                int sourceX = (int) ((long) x * source.width() / fittedWidth);
                int from = (sourceY * source.width() + sourceX) * 4;
                int to = ((top + y) * width + left + x) * 4;
                System.arraycopy(input, from, output, to, 4);
            }
        }
        // The new result keeps the source timings and carries empty visibility statistics sized to
        // the new pixel count.
        return new RenderResult(width, height, output, null, null, null, null,
                VisibilityStatistics.empty(Math.multiplyExact(width, height)), source.timings());
    }

    /** Fits and quantizes a source into map palette bytes. */
    public static byte[] palette(RenderResult source, int width, int height) {
        return palette(source, width, height, MapOutputOptions.defaults());
    }

    static byte[] palette(RenderResult source, int width, int height, MapOutputOptions options) {
        // Checks before and after quantizing, since the quantizer itself has no checkpoint here.
        checkpoint();
        byte[] palette = MinecraftMapConverter.quantize(fit(source, width, height), options.dither());
        checkpoint();
        return palette;
    }

    private static void checkpoint() {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
    }
}
