/*
 * Checks palette quantization, dithering, tile splitting, PNG encoding and RendererImages.fit on
 * small images, mostly of one colour, built by image.
 */
package ke.ric.renderer.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageConversionTest {
    /** An image of one colour, alpha included. */
    static RenderResult image(int width, int height, int argb) {
        // Reorders ARGB to RGBA bytes, and each byte cast keeps the low 8 bits. For example,
        // 0x80336699 becomes 0x33, 0x66, 0x99, 0x80.
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) (argb >> 16); rgba[i + 1] = (byte) (argb >> 8);
            rgba[i + 2] = (byte) argb; rgba[i + 3] = (byte) (argb >>> 24);
        }
        return new RenderResult(width, height, rgba, null, null, null, null,
                VisibilityStatistics.empty(width * height), new RenderTimings(-1, -1, -1, -1, -1, -1, -1, -1));
    }

    @Test
    void quantizeMatchesTheMapPaletteAndKeepsTransparency() {
        // White is base 8 at full shade (34); 0x191919 at shade 135 is 119: the no-signal colours.
        assertEquals(34, MinecraftMapConverter.quantize(image(2, 2, 0xFFFFFFFF), MapDither.NONE)[0]);
        assertEquals(119, MinecraftMapConverter.quantize(image(2, 2, 0xFF0D0D0D), MapDither.NONE)[0]);
        // Alpha 0x7F is 127, which is below 128, so the pixel becomes transparent index 0.
        assertEquals(0, MinecraftMapConverter.quantize(image(2, 2, 0x7FFFFFFF), MapDither.NONE)[0]);
    }

    @Test
    void floydSteinbergMixesPaletteColoursWhereNoneMatches() {
        // Every pixel is identical, so without dithering they all map to one index, while the
        // error that dithering accumulates pushes some pixels to other indexes.
        byte[] plain = MinecraftMapConverter.quantize(image(16, 16, 0xFF78A7FF), MapDither.NONE);
        byte[] dithered = MinecraftMapConverter.quantize(image(16, 16, 0xFF78A7FF), MapDither.FLOYD_STEINBERG);
        Set<Byte> plainColours = new HashSet<>(), ditheredColours = new HashSet<>();
        for (int i = 0; i < plain.length; i++) { plainColours.add(plain[i]); ditheredColours.add(dithered[i]); }
        assertEquals(1, plainColours.size());
        assertNotEquals(1, ditheredColours.size());
    }

    @Test
    void tilesSplitRowMajorAndNeedMultiplesOf128() {
        byte[] rgba = image(256, 256, 0xFFFFFFFF).rgba8();
        // The lower right quarter is black.
        for (int y = 128; y < 256; y++) Arrays.fill(rgba, (y * 256 + 128) * 4, (y * 256 + 256) * 4, (byte) 0x0D);
        for (int i = 3; i < rgba.length; i += 4) rgba[i] = (byte) 255;
        byte[][] tiles = MinecraftMapConverter.tiles(new RenderResult(256, 256, rgba, null, null, null, null,
                VisibilityStatistics.empty(65536), new RenderTimings(-1, -1, -1, -1, -1, -1, -1, -1)), MapDither.NONE);
        assertEquals(4, tiles.length);
        for (int t = 0; t < 4; t++) {
            byte[] expected = new byte[128 * 128];
            // In row-major order tile 3 is row 1, column 1, the black lower-right quarter.
            Arrays.fill(expected, (byte) (t == 3 ? 119 : 34));
            assertArrayEquals(expected, tiles[t], "tile " + t);
        }
        // A height of 100 is not a multiple of 128, and -1 is opaque white.
        assertThrows(IllegalArgumentException.class, () -> MinecraftMapConverter.tiles(image(128, 100, -1), MapDither.NONE));
    }

    @Test
    void pngRoundTripKeepsEveryPixel() throws Exception {
        RenderResult source = image(3, 2, 0x80336699);
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(PngConverter.encode(source)));
        assertEquals(3, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        // getRGB returns non-premultiplied ARGB, so this equality also shows that the alpha of
        // 0x80 survives encoding.
        for (int y = 0; y < 2; y++) for (int x = 0; x < 3; x++) assertEquals(0x80336699, decoded.getRGB(x, y));
    }

    @Test
    void fitLetterboxesInOpaqueBlackAndKeepsAnExactSize() {
        RenderResult wide = image(200, 100, 0xFFFF0000);
        // The scale is min(128/200, 128/100) = 0.64, giving 128 × 64. Rows 0..31 and 96..127 are
        // black and rows 32..95 are red.
        RenderResult fitted = RendererImages.fit(wide, 128, 128);
        BufferedImage pixels = RendererImages.toBufferedImage(fitted);
        // 200 × 100 scales to 128 × 64, centred: black bars of 32 rows above and below.
        for (int y : List.of(0, 31, 96, 127)) assertEquals(0xFF000000, pixels.getRGB(64, y), "row " + y);
        for (int y : List.of(32, 95)) assertEquals(0xFFFF0000, pixels.getRGB(0, y), "row " + y);
        // A target equal to the source size returns the same instance.
        assertSame(wide, RendererImages.fit(wide, 200, 100));
        assertThrows(IllegalArgumentException.class, () -> RendererImages.fit(wide, 0, 128));
    }
}
