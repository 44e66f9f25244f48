/*
 * Pairs one 128x128 map palette with its source frame, copying the array on construction and on
 * every read; the timing getters delegate to the source frame. The palette must hold exactly 16384
 * bytes.
 */
package ke.ric.renderer.api;

import java.util.Objects;

/** One 128x128 map color frame with the rendered frame it came from. */
public final class MapFrame {
    private final byte[] palette; private final RenderedFrame source;
    public MapFrame(byte[] palette, RenderedFrame source) {
        if (palette.length != 128*128) throw new IllegalArgumentException("palette must be 128x128");
        this.palette=palette.clone(); this.source=Objects.requireNonNull(source); }
    public byte[] palette() { return palette.clone(); }
    public RenderedFrame sourceFrame() { return source; }
    public long cameraCapturedNanos() { return source.cameraCapturedNanos(); }
    public long worldCapturedNanos() { return source.worldCapturedNanos(); }
    public long publishedNanos() { return source.publishedNanos(); }
}
