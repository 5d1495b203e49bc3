/*
 * Runs once: if the plugin is still enabled, it can first drop the corpse's remaining items on the
 * ground, then asks the manager to despawn the corpse.
 */
package co.norlera.corpses.tasks;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.model.Corpse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class DespawnTask implements Runnable {
    private final CorpsesPlugin plugin;
    private final CorpseManager mgr;
    private final Corpse corpse;

    public DespawnTask(CorpsesPlugin plugin, CorpseManager mgr, Corpse corpse) {
        this.plugin = plugin;
        this.mgr = mgr;
        this.corpse = corpse;
    }

    @Override
    public void run() {
        if (corpse == null)
            return;
        // When the plugin is disabled the corpse is left untouched, items included.
        if (!plugin.owningPlugin().isEnabled())
            return;
        // With despawn.drop-items-on-despawn, what is left in the corpse falls where it lies.
        Inventory inv = corpse.getContainer();
        if (inv != null && plugin.getConfig().getBoolean("despawn.drop-items-on-despawn", false)) {
            Entity anchor = Bukkit.getEntity(corpse.getCorpseId());
            // Items drop at the live root entity if it still exists, otherwise at the corpse's
            // stored location. Null and air slots are skipped, and nothing drops when the location
            // has no world.
            Location at = (anchor != null) ? anchor.getLocation() : corpse.getLocation();
            for (ItemStack it : inv.getContents()) {
                if (it != null && !it.getType().isAir() && at.getWorld() != null) at.getWorld().dropItemNaturally(at, it);
            }
            // Clearing afterwards keeps the dropped items from also staying in the container.
            inv.clear();
        }
        mgr.despawn(corpse);
    }
}
