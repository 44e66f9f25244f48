/*
 * Per-layer recolor: ORIGINAL keeps the source channel, TINT scales it by the target channel,
 * SOLID replaces it.
 */
package ke.ric.renderer.api;

import java.util.Objects;

/** Immutable recolor/filter applied during composition. */
public record LayerColor(Mode mode, int rgb) {
    public enum Mode { ORIGINAL, TINT, SOLID }
    public LayerColor { Objects.requireNonNull(mode, "mode"); if (rgb<0 || rgb>0xFFFFFF) throw new IllegalArgumentException("RGB must be 0..0xffffff"); }
    public static LayerColor original() { return new LayerColor(Mode.ORIGINAL, 0xFFFFFF); }
    public static LayerColor tint(int rgb) { return new LayerColor(Mode.TINT, rgb); }
    public static LayerColor solid(int rgb) { return new LayerColor(Mode.SOLID, rgb); }
    /**
     * Channels 0, 1 and 2 pick red, green and blue from rgb; TINT 0x804020 on source 200, channel
     * 0, gives 200*128/255 ≈ 100.4.
     */
    double channel(int source, int channel) { int target=(rgb>>>(16-channel*8))&0xff;
        return switch (mode) { case ORIGINAL -> source; case TINT -> source*target/255.0; case SOLID -> target; }; }
}
