package co.norlera.combatbodies.listeners;

import co.norlera.combatbodies.session.CombatSession;
import co.norlera.combatbodies.session.CombatSessionManager;
import co.norlera.combatbodies.util.PDCKeys;

import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Cleanup stale proxies when chunks load.
 *
 * If a proxy belongs to a player whose combat session is not ACTIVE,
 * remove it immediately.
 */
public final class ProxyChunkLoadCleanupListener implements Listener {

    private final CombatSessionManager sessionManager;

    public ProxyChunkLoadCleanupListener(CombatSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();

        for (Entity e : chunk.getEntities()) {
            if (!(e instanceof LivingEntity)) continue;
            LivingEntity le = (LivingEntity) e;

            PersistentDataContainer pdc = le.getPersistentDataContainer();
            if (!PDCKeys.isProxy(pdc)) continue;

            UUID owner = PDCKeys.getOwnerId(pdc);
            CombatSession session = owner == null ? null : sessionManager.getSession(owner);

            boolean keep = session != null && session.getState() == CombatSession.State.ACTIVE;

            if (!keep) {
                // "Puff" effect, then remove.
                Location loc = le.getLocation().clone().add(0, 0.5, 0);
                if (loc.getWorld() != null) {
                    loc.getWorld().spawnParticle(Particle.CLOUD, loc, 20, 0.3, 0.3, 0.3, 0.02);
                }
                le.remove();
            }
        }
    }
}
