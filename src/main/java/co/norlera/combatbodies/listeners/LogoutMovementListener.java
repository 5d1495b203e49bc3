/*
 * Watches player movement and cancels a pending safe logout through LogoutManager once the
 * player's position changes. A move that only turns the head keeps x, y and z equal, so it is
 * ignored.
 */
package co.norlera.combatbodies.listeners;

import co.norlera.combatbodies.logout.LogoutManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Cancels a safe logout when the player moves. Turning the head alone does not count.
 */
public final class LogoutMovementListener implements Listener {

    private final LogoutManager logoutManager;

    public LogoutMovementListener(LogoutManager logoutManager) {
        this.logoutManager = logoutManager;
    }

    /**
     * MONITOR with ignoreCancelled means this runs after other listeners and only sees moves they
     * let through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!logoutManager.isLoggingOut(player.getUniqueId())) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        // The comparison is exact, so even a tiny shift cancels; yaw and pitch are never compared.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;

        logoutManager.cancelLogoutForMovement(player);
    }
}
