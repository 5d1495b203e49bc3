package co.norlera.combatbodies.listeners;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.combat.CombatMessageService;
import co.norlera.combatbodies.logout.LogoutManager;
import co.norlera.combatbodies.tag.TagService;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Watches for PvP and PvE damage and tags players accordingly.
 */
public final class CombatDamageListener implements Listener {

    private final CombatBodiesPlugin plugin;
    private final TagService tagService;
    private final LogoutManager logoutManager;
    private final CombatMessageService combatMessages;

    public CombatDamageListener(CombatBodiesPlugin plugin, TagService tagService, LogoutManager logoutManager, CombatMessageService combatMessages) {
        this.plugin = plugin;
        this.tagService = tagService;
        this.logoutManager = logoutManager;
        this.combatMessages = combatMessages;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity victimEntity = event.getEntity();
        Entity damagerEntity = event.getDamager();

        Player victim = (victimEntity instanceof Player) ? (Player) victimEntity : null;

        Player attacker = null;
        if (damagerEntity instanceof Player) {
            attacker = (Player) damagerEntity;
        } else if (damagerEntity instanceof Projectile) {
            Projectile proj = (Projectile) damagerEntity;
            ProjectileSource shooter = proj.getShooter();
            if (shooter instanceof Player) attacker = (Player) shooter;
        }

        // PvP
        if (victim != null && attacker != null) {
            if (tagService.shouldTagPvp()) {
                tagService.tagPlayer(victim);
                tagService.tagPlayer(attacker);
                if (combatMessages != null) {
                    combatMessages.onCombatTagged(victim);
                    combatMessages.onCombatTagged(attacker);
                }

                // Cancel any pending logout timers for combat
                logoutManager.cancelLogout(victim.getUniqueId(), "combat");
                logoutManager.cancelLogout(attacker.getUniqueId(), "combat");
            }
            return;
        }

        // PvE (player <-> any other entity)
        if (attacker != null && victim == null && tagService.shouldTagPve()) {
            tagService.tagPlayer(attacker);
            if (combatMessages != null) combatMessages.onCombatTagged(attacker);
            logoutManager.cancelLogout(attacker.getUniqueId(), "combat");
        } else if (victim != null && attacker == null && tagService.shouldTagPve()) {
            tagService.tagPlayer(victim);
            if (combatMessages != null) combatMessages.onCombatTagged(victim);
            logoutManager.cancelLogout(victim.getUniqueId(), "combat");
        }
    }
}
