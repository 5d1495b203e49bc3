/*
 * Checks corpse-tagged entities and settles each one through the manager. Armor stands are checked
 * against the manager's records and their expiry, while other tagged entities are removed when
 * their linked corpse is unknown. run registers the chunk-load listener first and then sweeps
 * every loaded world, so entities in chunks that load later go through the same checks.
 */
package co.norlera.corpses.tasks;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.model.Corpse;
import co.norlera.corpses.util.PDCUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;

/*
 * Removes orphaned or expired corpse entities at startup and on chunk load, and reschedules despawn for the rest.
 */
public final class StartupSweeper implements Listener {
    private final CorpsesPlugin plugin;
    private final CorpseManager mgr;

    public StartupSweeper(CorpsesPlugin plugin, CorpseManager mgr) {
        this.plugin = plugin;
        this.mgr = mgr;
    }

    public static void run(CorpsesPlugin plugin, CorpseManager mgr) {
        Bukkit.getPluginManager().registerEvents(new StartupSweeper(plugin, mgr), plugin.owningPlugin());

        for (World w : Bukkit.getWorlds()) {
            for (Entity ent : w.getEntities()) {
                processAny(plugin, mgr, ent);
            }
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent e) {
        // Sweep entities in newly loaded chunks as well.
        for (Entity ent : e.getChunk().getEntities()) {
            processAny(plugin, mgr, ent);
        }
    }

    /**
     * Untagged entities are ignored. A tagged part that is not an armor stand survives only if it
     * carries a corpse id the manager still resolves; a missing or stale link removes it.
     */
    private static void processAny(CorpsesPlugin plugin, CorpseManager mgr, Entity ent) {
        if (!PDCUtil.hasByte(ent, CorpsesPlugin.KEY_IS_CORPSE))
            return;

        if (ent instanceof ArmorStand as) {
            process(plugin, mgr, as);
            return;
        }

        UUID rootId = PDCUtil.getUUID(ent, CorpsesPlugin.KEY_CORPSE_ID);
        if (rootId == null || mgr.byId(rootId) == null) {
            ent.remove();
            plugin.getLogger().info("[CLEANUP] removed orphan corpse attachment " + ent.getUniqueId());
        }
    }

    private static void process(CorpsesPlugin plugin, CorpseManager mgr, ArmorStand as) {
        if (!PDCUtil.hasByte(as, CorpsesPlugin.KEY_IS_CORPSE))
            return;

        Corpse c = mgr.byEntity(as);
        if (c == null) {
            as.remove();
            plugin.getLogger().info("[CLEANUP] removed orphan corpse " + as.getUniqueId());
            return;
        }

        // The earlier of the two expiry times wins. Example: the record says 1000, the entity's
        // stored value is 900 and now is 950, so 900 <= 950 and the corpse is despawned at once
        // instead of rescheduled.
        long now = System.currentTimeMillis();
        long expires = c.getExpiresAtEpochMs();
        try {
            // If reading the stored value throws, the record's own expiry is used alone.
            Long pdcExp = as.getPersistentDataContainer().get(CorpsesPlugin.KEY_EXPIRES_AT, PersistentDataType.LONG);
            if (pdcExp != null)
                expires = Math.min(expires, pdcExp);
        } catch (Throwable ignored) {
        }

        if (expires <= now) {
            mgr.despawnNow(c);
            plugin.getLogger().info("[CLEANUP] removed expired corpse " + as.getUniqueId());
        } else {
            mgr.scheduleDespawn(c);
        }
    }
}
