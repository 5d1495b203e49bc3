package co.norlera.combatbodies.listeners;

import co.norlera.combatbodies.util.PDCKeys;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Stops proxies from catching fire on their own (e.g. in sunlight).
 *
 * Combustion caused by a block or an entity is left alone.
 */
public final class ProxyCombustListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        // Block- and entity-caused combustion is not handled here.
        if (event instanceof EntityCombustByBlockEvent) return;
        if (event instanceof EntityCombustByEntityEvent) return;

        Entity ent = event.getEntity();
        if (!(ent instanceof LivingEntity)) return;

        LivingEntity le = (LivingEntity) ent;
        PersistentDataContainer pdc = le.getPersistentDataContainer();
        if (!PDCKeys.isProxy(pdc)) return;

        event.setCancelled(true);
        // Also make sure we don't start burning if something else set it.
        le.setFireTicks(0);
    }
}
