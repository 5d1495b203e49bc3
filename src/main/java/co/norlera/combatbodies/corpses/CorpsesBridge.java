package co.norlera.combatbodies.corpses;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.session.CombatSession;
import co.norlera.combatbodies.util.InventorySnapshot;
import co.norlera.corpses.CorpsesPlugin;

import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Corpses bridge.
 *
 * When Dead Body (co.norlera.corpses) is available, combat-log corpses are spawned through it.
 * Otherwise, or if spawning there fails, items are dropped naturally at the death location.
 */
public final class CorpsesBridge {

    private final CombatBodiesPlugin plugin;
    private final CorpsesPlugin corpses;

    public CorpsesBridge(CombatBodiesPlugin plugin, CorpsesPlugin corpses) {
        this.plugin = plugin;
        this.corpses = corpses;
    }

    public boolean isHooked() {
        return corpses != null;
    }

    /**
     * If Dead Body is available, spawn an offline corpse body.
     * Otherwise, drop items naturally so the logout has consequences.
     */
    public void spawnCombatLogCorpse(CombatSession session, InventorySnapshot snapshot, Location deathLocation) {
        if (snapshot == null || deathLocation == null || deathLocation.getWorld() == null) return;
        if (session == null) return;

        if (corpses != null) {
            try {
                boolean ok = corpses.spawnOfflineCorpse(
                        session.getPlayerId(),
                        session.getPlayerName(),
                        snapshot.getContents(),
                        snapshot.getArmor(),
                        snapshot.getOffhand(),
                        deathLocation
                );
                if (ok) {
                    return;
                }
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Failed spawning combat-log corpse via Dead Body module; falling back to ground drops.", t);
            }
        }

        // Fallback: drop items naturally in-world (standalone behavior)
        try {
            World world = deathLocation.getWorld();

            ItemStack[] contents = snapshot.getContents();
            ItemStack[] armor = snapshot.getArmor();
            ItemStack offhand = snapshot.getOffhand();

            dropArray(world, deathLocation, contents);
            dropArray(world, deathLocation, armor);

            if (offhand != null && offhand.getType() != Material.AIR && offhand.getAmount() > 0) {
                world.dropItemNaturally(deathLocation, offhand.clone());
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error while spawning combat log corpse drops.", t);
        }
    }

    private void dropArray(World world, Location loc, ItemStack[] items) {
        if (items == null) return;
        for (ItemStack it : items) {
            if (it == null) continue;
            if (it.getAmount() <= 0) continue;
            if (it.getType() == Material.AIR) continue;
            ItemStack drop = it.clone();
            world.dropItemNaturally(loc, drop);
        }
    }
}
