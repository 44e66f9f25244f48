/*
 * Turns a RenderResult into a BufferedImage through RendererImages and writes it as PNG into
 * memory, returning the bytes. If ImageIO has no PNG writer, it throws an IOException.
 */
package ke.ric.renderer.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Encodes render results as PNG. */
final class PngConverter {
    private PngConverter() {}

    static byte[] encode(RenderResult result) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(RendererImages.toBufferedImage(result), "png", bytes)) {
            throw new IOException("no PNG writer available");
        }
        return bytes.toByteArray();
    }
}
