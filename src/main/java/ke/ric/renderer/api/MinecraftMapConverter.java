/*
 * Fills the COLORS table once, from BASE × SHADES. quantize then maps each opaque pixel to the
 * palette index whose RGB is nearest by squared distance, and it can spread the rounding error
 * with Floyd-Steinberg dithering. tiles quantizes the whole image first and only then cuts it into
 * 128 × 128 tiles, so the dithering error flows across tile edges.
 */
package ke.ric.renderer.api;

import java.util.Objects;

/**
 * Converts RGBA pixels to the vanilla map palette: colour index = base colour × 4 + shade, with
 * shades 180, 220, 255 and 135 out of 255 of the base colour. Base 0 is transparent.
 */
final class MinecraftMapConverter {
    private static final int[] BASE = {
            0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
            0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33,
            0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99,
            0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5,
            0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A,
            0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C,
            0x4C3223, 0x4C522A, 0x8E3C2E, 0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86,
            0x3A8E8C, 0x562C3E, 0x14B485, 0x646464, 0xD8AF93, 0x7FA796};
    /**
     * The position in this array is the shade, so a palette index modulo 4 selects it.
     */
    private static final int[] SHADES = {180, 220, 255, 135};
    /** RGB of every palette index; indexes 0..3 are transparent and never matched. */
    private static final int[] COLORS = new int[BASE.length * 4];

    static {
        // The loop starts at base 1, which leaves COLORS[0..3] at zero.
        for (int base = 1; base < BASE.length; base++) {
            for (int shade = 0; shade < 4; shade++) {
                // Integer division rounds down. For base 8 (white), shade 2 gives 255 · 255 / 255
                // = 255 at index 34, and shade 3 gives 135 at index 35.
                int r = (BASE[base] >> 16 & 255) * SHADES[shade] / 255;
                int g = (BASE[base] >> 8 & 255) * SHADES[shade] / 255;
                int b = (BASE[base] & 255) * SHADES[shade] / 255;
                COLORS[base * 4 + shade] = r << 16 | g << 8 | b;
            }
        }
    }

    private MinecraftMapConverter() {}

    /** One palette byte a pixel, row-major; pixels with alpha below 128 become 0. */
    static byte[] quantize(RenderResult result, MapDither dither) {
        Objects.requireNonNull(dither, "dither");
        byte[] pixels = result.rgba8();
        int width = result.width();
        // RenderResult has already checked that rgba8 holds exactly count · 4 bytes.
        int count = result.width() * result.height();
        byte[] output = new byte[count];
        // Floyd-Steinberg carries each pixel's error to its right and lower neighbours: 7, 3, 5
        // and 1 sixteenths.
        float[] error = dither == MapDither.FLOYD_STEINBERG ? new float[count * 3] : null;
        int[] rgb = new int[3];
        for (int i = 0; i < count; i++) {
            // The mask is zero when i is a multiple of 16384, i = 0 included, so the interrupt
            // flag is checked once every 16384 pixels.
            if ((i & 0x3fff) == 0 && Thread.currentThread().isInterrupted()) {
                throw new java.util.concurrent.CancellationException();
            }
            // A transparent pixel keeps the array's default 0, and any error carried into it is
            // dropped rather than passed on.
            if ((pixels[i * 4 + 3] & 255) < 128) continue;
            for (int c = 0; c < 3; c++) {
                float value = (pixels[i * 4 + c] & 255) + (error == null ? 0 : error[i * 3 + c]);
                // The value is clamped after the error is added, because the error can push a
                // channel below 0 or above 255.
                rgb[c] = Math.max(0, Math.min(255, Math.round(value)));
            }
            int index = nearest(rgb[0], rgb[1], rgb[2]);
            output[i] = (byte) index;
            if (error == null) continue;
            int x = i % width;
            for (int c = 0; c < 3; c++) {
                // The shift is 16, 8 and then 0 for red, green and blue. The error is measured
                // from the clamped value, not from the raw sum.
                float rest = rgb[c] - (COLORS[index] >> (16 - c * 8) & 255);
                // The right neighbour only gets error when the pixel is not in the last column, so
                // error never wraps onto the first pixel of the next row.
                if (x + 1 < width) error[(i + 1) * 3 + c] += rest * 7 / 16;
                // The lower neighbours exist only when there is a row below; the lower-left one
                // also needs x > 0.
                if (i + width < count) {
                    if (x > 0) error[(i + width - 1) * 3 + c] += rest * 3 / 16;
                    error[(i + width) * 3 + c] += rest * 5 / 16;
                    if (x + 1 < width) error[(i + width + 1) * 3 + c] += rest / 16;
                }
            }
        }
        return output;
    }

    /**
     * Splits an image whose sides are multiples of 128 into 128 × 128 palettes, row-major, after
     * quantizing (and dithering) the whole image at once.
     */
    static byte[][] tiles(RenderResult result, MapDither dither) {
        if (result.width() % 128 != 0 || result.height() % 128 != 0) {
            throw new IllegalArgumentException("map tiles need sides that are multiples of 128");
        }
        int columns = result.width() / 128;
        int rows = result.height() / 128;
        byte[] all = quantize(result, dither);
        byte[][] tiles = new byte[columns * rows][128 * 128];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                for (int y = 0; y < 128; y++) {
                    // Each copy moves one 128-byte row. For example, tile row 1, column 1 of a
                    // 256-wide image starts at (128 + 0) · 256 + 128 = 32896.
                    System.arraycopy(all, (row * 128 + y) * result.width() + col * 128,
                            tiles[row * columns + col], y * 128, 128);
                }
            }
        }
        return tiles;
    }

    private static int nearest(int r, int g, int b) {
        // The search starts at 4 so the transparent indexes are never chosen, and the strict <
        // keeps the lowest index on a tie. The largest possible distance is 3 · 255² = 195075,
        // which cannot overflow.
        int best = 4;
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 4; index < COLORS.length; index++) {
            int dr = r - (COLORS[index] >> 16 & 255);
            int dg = g - (COLORS[index] >> 8 & 255);
            int db = b - (COLORS[index] & 255);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = index;
            }
        }
        return best;
    }
}
