// Stand-in for Bukkit's AsyncPlayerChatEvent: a player sends a chat message.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private final String message;
    private boolean cancelled;

    /**
     * The async flag and the recipients are taken for Bukkit's constructor shape; the stand-in
     * runs every event on one thread and nothing reads the recipients.
     */
    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
