package co.norlera.corpses.listeners;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.model.Corpse;
import co.norlera.corpses.util.ItemUtils;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Acts when any tracked corpse container is closed.
 */
public class InventoryListener implements Listener {
    private final CorpsesPlugin plugin;
    private final CorpseManager corpseManager;

    public InventoryListener(CorpsesPlugin plugin, CorpseManager corpseManager){
        this.plugin = plugin;
        this.corpseManager = corpseManager;
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e){
        Corpse c = corpseManager.byInventory(e.getInventory());
        if(c == null) return;

        // Each close of an empty corpse schedules the despawn again, after the empty grace. The
        // newer key wins, as on spawn.
        if(plugin.getConfig().getBoolean("despawn.empty-auto-remove", plugin.getConfig().getBoolean("despawn-on-empty", true)) && ItemUtils.isEmpty(e.getInventory())){
            // Despawn shortly after the corpse has been emptied, not instantly on close.
            corpseManager.scheduleEarlyDespawn(c, Math.max(1L, plugin.getConfig().getLong("despawn.empty-grace-seconds", 3L)) * 20L);
        }

        // Refreshes on every close, whether or not anything was taken, unless an early despawn
        // was just scheduled.
        else if(plugin.getConfig().getBoolean("refresh-timer-on-loot", true)){
            corpseManager.refreshLifetime(c);
        }
    }
}
