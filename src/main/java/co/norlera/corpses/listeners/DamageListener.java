/*
 * Cancels every damage event, including hits from other entities, on an entity that carries the
 * corpse tag. The explosion handler reads prevent-explosive-damage but leaves the explosion's
 * block list unchanged, so blocks still break.
 */
package co.norlera.corpses.listeners;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.util.PDCUtil;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Protects corpses from damage.
 *
 * 1) Cancels EntityDamageEvent for tagged corpses (armor stands/hitboxes).
 * 2) Handles explosions when prevent-explosive-damage is enabled; the block list is left unchanged.
 */
public class DamageListener implements Listener {

    private final CorpsesPlugin plugin;
    private final CorpseManager corpseManager;

    public DamageListener(CorpsesPlugin plugin, CorpseManager corpseManager) {
        this.plugin = plugin;
        this.corpseManager = corpseManager;
    }

    @EventHandler
    public void onAnyDamage(EntityDamageEvent e) {
        Entity ent = e.getEntity();
        // Entities without the corpse tag are not affected, so players and ordinary mobs take
        // damage as usual.
        if (PDCUtil.hasByte(ent, CorpsesPlugin.KEY_IS_CORPSE)) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onExplode(EntityExplodeEvent e) {
        // A missing key counts as true, so by default the handler goes on to the block list step.
        if (!plugin.getConfig().getBoolean("prevent-explosive-damage", true)) return;
        e.blockList().removeIf(b -> false); // blocks aren't corpses; keep list as-is
    }

    @EventHandler
    public void onEntityHit(EntityDamageByEntityEvent e) {
        Entity ent = e.getEntity();
        // Same tag check as the general handler, here for damage dealt by another entity.
        if (PDCUtil.hasByte(ent, CorpsesPlugin.KEY_IS_CORPSE)) e.setCancelled(true);
    }
}
