/*
 * Map-conversion settings holding only a dither mode, defaulting to MapDither.NONE; dither returns
 * a new instance.
 */
package ke.ric.renderer.api;

import java.util.Objects;

/** Reusable map-conversion policy. */
public record MapOutputOptions(MapDither dither) {
    public MapOutputOptions { Objects.requireNonNull(dither); }
    public static MapOutputOptions defaults() { return new MapOutputOptions(MapDither.NONE); }
    public MapOutputOptions dither(MapDither value) { return new MapOutputOptions(value); }
}
