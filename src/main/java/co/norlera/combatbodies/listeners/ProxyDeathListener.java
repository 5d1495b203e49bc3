package co.norlera.combatbodies.listeners;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.corpses.CorpsesBridge;
import co.norlera.combatbodies.proxy.ProxyService;
import co.norlera.combatbodies.session.CombatSession;
import co.norlera.combatbodies.session.CombatSessionManager;
import co.norlera.combatbodies.util.PDCKeys;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A killed proxy counts as the owner's death: the session turns DEAD and the items taken at
 * logout are left as a corpse (or dropped). The join handling then applies the death rules.
 */
public final class ProxyDeathListener implements Listener {

    private final CombatBodiesPlugin plugin;
    private final CombatSessionManager sessionManager;
    private final CorpsesBridge corpsesBridge;

    public ProxyDeathListener(CombatBodiesPlugin plugin, CombatSessionManager sessionManager, ProxyService proxyService, CorpsesBridge corpsesBridge) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
        this.corpsesBridge = corpsesBridge;
    }

    // HIGH, so the drops are already cleared when the mob-corpse listener (HIGHEST) reads them.
    @EventHandler(priority = EventPriority.HIGH)
    public void onProxyDeath(EntityDeathEvent event) {
        Entity proxy = event.getEntity();
        PersistentDataContainer pdc = proxy.getPersistentDataContainer();
        if (!PDCKeys.isProxy(pdc)) return;

        // The proxy's own drops never fall; the player's items come from the session snapshot.
        event.getDrops().clear();
        event.setDroppedExp(0);

        UUID ownerId = PDCKeys.getOwnerId(pdc);
        UUID sessionId = PDCKeys.getSessionId(pdc);
        if (ownerId == null || sessionId == null) return;

        CombatSession session = sessionManager.getSessionBySessionId(sessionId);
        if (session == null || !session.getPlayerId().equals(ownerId)) return;
        if (session.getState() != CombatSession.State.ACTIVE) return;

        session.setState(CombatSession.State.DEAD);

        Location loc = proxy.getLocation();
        corpsesBridge.spawnCombatLogCorpse(session, session.getSnapshot(), loc);

        if (plugin.getConfig().getBoolean("debug.log-proxy-deaths", true)) {
            plugin.getLogger().info("[CombatBodies] Proxy of " + session.getPlayerName() + " died at "
                    + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + "; offline death recorded.");
        }
    }
}
