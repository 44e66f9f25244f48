/*
 * Single-tile output that puts a live map into a player's first empty inventory slot. open refuses
 * offline players and full inventories, and usable stays true while the player is online. close
 * clears every slot that holds this token's map, even if the item was moved, before freeing the
 * maps.
 */
package ke.ric.renderer.api;

import org.bukkit.entity.Player;

final class StreamPlayerOutput extends StreamOutput {
    final Player player;

    StreamPlayerOutput(Renderer renderer, String token, Player player) {
        super(renderer, token, 1, 1);
        this.player = player;
    }

    @Override
    void open() {
        if (!player.isOnline()) {
            throw new IllegalArgumentException("stream player is disconnected");
        }
        var slot = player.getInventory().firstEmpty();
        if (slot < 0) {
            throw new IllegalArgumentException("stream player needs a free inventory slot");
        }
        allocate(player.getWorld());
        // The slot is read again after allocation and open throws if it has been filled, so no
        // item is overwritten. Maps allocated by then are freed by close.
        var current = player.getInventory().getItem(slot);
        if (current != null && !current.getType().isAir()) {
            throw new IllegalStateException("stream inventory slot is no longer free");
        }
        player.getInventory().setItem(slot, item(0));
    }

    @Override
    boolean usable() {
        return player.isOnline();
    }

    @Override
    public void close() {
        for (var slot = 0; slot < player.getInventory().getSize(); slot++) {
            if (token.equals(tag(player.getInventory().getItem(slot)))) {
                player.getInventory().setItem(slot, null);
            }
        }
        super.close();
    }
}
