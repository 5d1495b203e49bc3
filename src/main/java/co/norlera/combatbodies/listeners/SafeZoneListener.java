package co.norlera.combatbodies.listeners;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.combat.CombatMessageService;
import co.norlera.combatbodies.logout.LogoutManager;
import co.norlera.combatbodies.session.CombatSessionManager;
import co.norlera.combatbodies.util.SafeZoneUtil;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Clears combat tags when teleporting into the spawn safe zone.
 */
public final class SafeZoneListener implements Listener {

    private final CombatSessionManager sessionManager;
    private final LogoutManager logoutManager;
    private final CombatMessageService combatMessages;
    private final CombatBodiesPlugin plugin;

    public SafeZoneListener(CombatBodiesPlugin plugin, CombatSessionManager sessionManager, LogoutManager logoutManager, CombatMessageService combatMessages) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
        this.logoutManager = logoutManager;
        this.combatMessages = combatMessages;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("safe-zones.enabled", true)) return;
        if (!cfg.getBoolean("safe-zones.clear-combat-on-teleport", true)) return;

        Location to = event.getTo();
        if (to == null) return;

        if (SafeZoneUtil.isInSpawnSafeZone(cfg, to)) {
            sessionManager.clearCombat(event.getPlayer());
            logoutManager.cancelLogout(event.getPlayer().getUniqueId(), null);
            if (combatMessages != null) combatMessages.clearState(event.getPlayer().getUniqueId());
        }
    }
}
