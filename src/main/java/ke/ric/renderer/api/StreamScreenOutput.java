/*
 * Wall of item frames that shows a columns × rows map grid. open checks every tile position first,
 * allocates the maps, then spawns one tagged, fixed, persistent frame per tile, kept in the same
 * row-major order as the map indices. usable needs every frame to still exist and carry this
 * token. close removes only frames still tagged with it before freeing the maps.
 */
package ke.ric.renderer.api;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataType;

final class StreamScreenOutput extends StreamOutput {
    final Location anchor;
    final BlockFace face;
    final List<ItemFrame> frames = new ArrayList<>();

    StreamScreenOutput(Renderer renderer, String token, Location anchor, BlockFace face, int columns, int rows) {
        super(renderer, token, columns, rows);
        this.anchor = anchor.clone();
        this.face = face;
    }

    /**
     * The anchor is the backing block of column 0, row 0. Rows go downward, and columns run along
     * the wall in a direction that depends on the face. Example: NORTH, anchor (10, 64, 5), column
     * 2, row 1 gives (8, 63, 5).
     */
    static int[] backingPosition(int x, int y, int z, BlockFace face, int column, int row) {
        return switch (face) {
            case NORTH -> new int[] {x - column, y - row, z};
            case SOUTH -> new int[] {x + column, y - row, z};
            case EAST -> new int[] {x, y - row, z - column};
            case WEST -> new int[] {x, y - row, z + column};
            default -> throw new IllegalArgumentException("screen face must be NORTH, SOUTH, EAST or WEST");
        };
    }

    /**
     * Checks every tile before any map or frame is created. Each front block lies one step along
     * face from its backing block, so with NORTH the frame for (8, 63, 5) goes at (8, 63, 4). Both
     * chunks must already be loaded, the backing block must be solid, the front must be empty, and
     * no item frame may lie within 0.49 blocks of the front block's center.
     */
    List<Location> validate() {
        var world = anchor.getWorld();
        if (world == null) {
            throw new IllegalArgumentException("screen anchor requires a world");
        }
        var locations = new ArrayList<Location>();
        for (var row = 0; row < rows; row++) {
            for (var col = 0; col < columns; col++) {
                var p = backingPosition(anchor.getBlockX(), anchor.getBlockY(), anchor.getBlockZ(), face, col, row);
                var fx = p[0] + face.getModX();
                var fz = p[2] + face.getModZ();
                if (!world.isChunkLoaded(p[0] >> 4, p[2] >> 4) || !world.isChunkLoaded(fx >> 4, fz >> 4)) {
                    throw new IllegalArgumentException("screen chunks must already be loaded");
                }
                var backing = world.getBlockAt(p[0], p[1], p[2]);
                if (!backing.getType().isSolid() || !world.getBlockAt(fx, p[1], fz).isEmpty()) {
                    throw new IllegalArgumentException("screen requires a solid wall with empty space in front");
                }
                var front = new Location(world, fx + 0.5, p[1] + 0.5, fz + 0.5);
                if (world.getNearbyEntities(front, 0.49, 0.49, 0.49).stream()
                        .anyMatch(ItemFrame.class::isInstance)) {
                    throw new IllegalArgumentException("screen space already contains an item frame");
                }
                locations.add(front);
            }
        }
        return locations;
    }

    @Override
    void open() {
        var positions = validate();
        allocate(anchor.getWorld());
        for (var i = 0; i < positions.size(); i++) {
            var frame = (ItemFrame) anchor.getWorld().spawnEntity(positions.get(i), EntityType.ITEM_FRAME);
            // If tagging fails the frame is removed at once, because without the tag neither close
            // nor cleanup would find it.
            try {
                frame.getPersistentDataContainer().set(TAG, PersistentDataType.STRING, token);
                frame.getPersistentDataContainer().set(CREATED_AT, PersistentDataType.LONG, System.currentTimeMillis());
            } catch (Throwable failure) {
                frame.remove();
                throw failure;
            }
            // The frame is added before it is turned, so if turning fails it is still there for
            // close to remove.
            frames.add(frame);
            if (!frame.setFacingDirection(face, true)) {
                throw new IllegalStateException("could not face stream item frame");
            }
            // A fixed frame with zero drop chance keeps the frame and its map in place. setItem
            // with false places the map without playing a sound.
            frame.setFixed(true);
            frame.setPersistent(true);
            frame.setItemDropChance(0F);
            frame.setItem(item(i), false);
        }
    }

    @Override
    boolean usable() {
        // The size check catches an open that stopped partway. The tag check catches frames whose
        // token was changed or removed.
        return frames.size() == columns * rows && frames.stream().allMatch(frame -> frame.isValid()
                && token.equals(frame.getPersistentDataContainer().get(TAG, PersistentDataType.STRING)));
    }

    @Override
    public void close() {
        for (var frame : frames) {
            if (token.equals(frame.getPersistentDataContainer().get(TAG, PersistentDataType.STRING))) {
                frame.remove();
            }
        }
        frames.clear();
        super.close();
    }
}
