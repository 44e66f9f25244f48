/*
 * Base for map outputs that show a grid of columns × rows tiles, each 128 pixels square. A
 * subclass's open places the display and calls allocate, which creates one temporary map per tile
 * showing the noSignal image. item builds a map item tagged with the stream token and its creation
 * time. update pushes one palette tile per map, and close releases the maps. Tiles are indexed
 * row-major, index = row * columns + col, the same order that convert and noSignal produce.
 */
package ke.ric.renderer.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

abstract class StreamOutput implements AutoCloseable {
    /**
     * The TAG string on items and frames is what StreamOutputCleanup matches to find leftovers.
     */
    static final NamespacedKey TAG = new NamespacedKey("shutterbugrenderer", "temporary_stream");
    static final NamespacedKey CREATED_AT = new NamespacedKey("shutterbugrenderer", "temporary_stream_created_at");

    final Renderer renderer;
    final String token;
    final int columns;
    final int rows;
    final List<RenderedMap> maps = new ArrayList<>();
    World world;

    StreamOutput(Renderer renderer, String token, int columns, int rows) {
        this.renderer = renderer;
        this.token = token;
        this.columns = columns;
        this.rows = rows;
    }

    abstract void open();

    abstract boolean usable();

    void allocate(World world) {
        this.world = world;
        var blank = noSignal(columns, rows);
        for (var i = 0; i < columns * rows; i++) {
            maps.add(renderer.client().createTemporaryMap(world, blank[i]));
        }
    }

    ItemStack item(int index) {
        var item = maps.get(index).item("Live camera");
        var meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(TAG, PersistentDataType.STRING, token);
        // The creation time is stored in epoch milliseconds.
        meta.getPersistentDataContainer().set(CREATED_AT, PersistentDataType.LONG, System.currentTimeMillis());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Gives null for a null item, an item without meta or an item without the tag; otherwise it
     * gives the stored token.
     */
    static String tag(ItemStack item) {
        return item == null || !item.hasItemMeta()
                ? null
                : item.getItemMeta().getPersistentDataContainer().get(TAG, PersistentDataType.STRING);
    }

    /**
     * palette needs at least maps.size() entries, each a 128 * 128 tile in row-major order.
     */
    void update(byte[][] palette) {
        for (var i = 0; i < maps.size(); i++) {
            maps.get(i).update(palette[i]);
        }
    }

    void noSignal() {
        update(noSignal(columns, rows));
    }

    @Override
    public void close() {
        for (var map : maps) {
            map.close();
        }
        maps.clear();
    }

    static byte[][] convert(RenderResult result, int columns, int rows) {
        // Scales the result to the full grid size, columns * 128 by rows * 128, before splitting
        // it into tiles, with no dithering.
        return MinecraftMapConverter.tiles(
                RendererImages.fit(result, columns * 128, rows * 128), MapDither.NONE);
    }

    /**
     * Draws into one buffer for the whole grid, then slices it into tiles. Each glyph is a 5x5
     * bitmap read row by row and drawn at scale 2, with one blank column between glyphs. For a 1x1
     * grid, startX = (128 - (9*6 - 1)*2)/2 = 11 and startY = (128 - 10)/2 = 59, so the glyph line
     * is centered.
     */
    static byte[][] noSignal(int columns, int rows) {
        var width = columns * 128;
        var height = rows * 128;
        var all = new byte[width * height];
        Arrays.fill(all, (byte) 119);
        var glyphs = new String[] {
                "1000111001101011000110001",
                "0111010001100011000101110",
                "0000000000000000000000000",
                "0111110000011100000111110",
                "1111100100001000010011111",
                "0111110000101111000101110",
                "1000111001101011001110001",
                "0111010001100011111110001",
                "1000010000100001000011111"};
        var scale = 2;
        var startX = (width - (glyphs.length * 6 - 1) * scale) / 2;
        var startY = (height - 5 * scale) / 2;
        for (var g = 0; g < glyphs.length; g++) {
            for (var y = 0; y < 5; y++) {
                for (var x = 0; x < 5; x++) {
                    if (glyphs[g].charAt(y * 5 + x) == '1') {
                        for (var dy = 0; dy < scale; dy++) {
                            for (var dx = 0; dx < scale; dx++) {
                                all[(startY + y * scale + dy) * width
                                        + startX + (g * 6 + x) * scale + dx] = (byte) 34;
                            }
                        }
                    }
                }
            }
        }
        // Each tile copies 128 rows of 128 bytes. For example, tile (row 1, col 0) of a 2x2 grid
        // starts at buffer offset 128 * 256 = 32768.
        var tiles = new byte[columns * rows][128 * 128];
        for (var row = 0; row < rows; row++) {
            for (var col = 0; col < columns; col++) {
                for (var y = 0; y < 128; y++) {
                    System.arraycopy(all, (row * 128 + y) * width + col * 128,
                            tiles[row * columns + col], y * 128, 128);
                }
            }
        }
        return tiles;
    }
}
