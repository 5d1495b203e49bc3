// Stand-in for Bukkit's PlayerJoinEvent: a player has joined the server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    /** The join message is taken for Bukkit's constructor shape; nothing reads it. */
    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        super(playerJoined);
    }
}
