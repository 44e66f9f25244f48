// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {
    private final Player player;
    private final String joinMessage;

    public PlayerJoinEvent(Player player, String joinMessage) { this.player = player; this.joinMessage = joinMessage; }

    public Player getPlayer() { return player; }
    public String getJoinMessage() { return joinMessage; }
}
