package co.norlera.combatbodies.listeners;

import co.norlera.combatbodies.combat.CombatMessageService;
import co.norlera.combatbodies.logout.LogoutManager;
import co.norlera.combatbodies.session.CombatSessionManager;

import org.bukkit.GameMode;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

/**
 * Clear combat when:
 *  - player dies
 *  - player goes to spectator
 *  - player enters creative
 */
public final class DeathAndGamemodeExemptListener implements Listener {

    private final CombatSessionManager sessionManager;
    private final LogoutManager logoutManager;
    private final CombatMessageService combatMessages;

    public DeathAndGamemodeExemptListener(CombatSessionManager sessionManager, LogoutManager logoutManager, CombatMessageService combatMessages) {
        this.sessionManager = sessionManager;
        this.logoutManager = logoutManager;
        this.combatMessages = combatMessages;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (event.getEntity() == null) return;
        sessionManager.clearCombat(event.getEntity());
        logoutManager.cancelLogout(event.getEntity().getUniqueId(), null);
        if (combatMessages != null) combatMessages.clearState(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGamemodeChange(PlayerGameModeChangeEvent event) {
        GameMode mode = event.getNewGameMode();
        if (mode == GameMode.SPECTATOR || mode == GameMode.CREATIVE) {
            sessionManager.clearCombat(event.getPlayer());
            logoutManager.cancelLogout(event.getPlayer().getUniqueId(), null);
            if (combatMessages != null) combatMessages.clearState(event.getPlayer().getUniqueId());
        }
    }
}
