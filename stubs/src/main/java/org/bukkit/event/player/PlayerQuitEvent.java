// Stand-in for Bukkit's PlayerQuitEvent: a player is leaving the server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    /** The quit message is taken for Bukkit's constructor shape; nothing reads it. */
    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
    }
}
