/*
 * After a chunk loads, waits one tick, tells the storage manager about the chunk, and then
 * re-applies visuals to each tagged corpse armor stand in it. A stand whose visual mode is
 * PLAYER_MODEL goes to the player-model service. Any other stand with a stored mob type is reset
 * to an invisible, gravity-free, bare stand and passed to the mob visual service with a configured
 * pose. Most per-stand calls have their own try/catch, so a failure there does not end the loop.
 */
package co.norlera.corpses.listeners;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.util.CorpseKeys;
import co.norlera.corpses.util.PDCUtil;
import co.norlera.corpses.visual.mobmodel.MobCorpseVisuals;
import co.norlera.corpses.visual.playermodel.PlayerModelVisuals;

import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Repairs corpse visuals after chunks load.
 *
 * <p>This listener re-renders visuals for corpse entities as their chunks load.</p>
 */
public final class EntitiesLoadListener implements Listener {

    private final CorpsesPlugin plugin;

    public EntitiesLoadListener(CorpsesPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        final Chunk chunk = event.getChunk();

        // Run one tick after the chunk load.
        Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), () -> {
            try {
                // The chunk may unload again during the one-tick delay, and then nothing is done.
                if (!chunk.isLoaded()) return;

            	// Notify storage of the chunk load
            	try { plugin.getStorageManager().onChunkLoad(chunk); } catch (Throwable t) { plugin.getLogger().log(Level.WARNING, "Failed to load stored corpses for a chunk", t); }

                PlayerModelVisuals playerModel = plugin.getPlayerModelVisualService();
                MobCorpseVisuals mobVisuals = plugin.getMobCorpseVisualService();
                // Storage is still notified when neither visual service exists; only the visual
                // repair is skipped.
                if (playerModel == null && mobVisuals == null) return;

                for (Entity e : chunk.getEntities()) {
                    if (!(e instanceof ArmorStand)) continue;
                    ArmorStand as = (ArmorStand) e;

                    Byte isCorpse = as.getPersistentDataContainer().get(CorpseKeys.KEY_IS_CORPSE, PersistentDataType.BYTE);
                    // Only a stored byte of exactly 1 marks a corpse; a missing tag or any other
                    // value is skipped.
                    if (isCorpse == null || isCorpse.byteValue() != 1) continue;

                    UUID corpseId = PDCUtil.getUUID(as, CorpseKeys.KEY_CORPSE_ID);
                    // A stand with no stored corpse ID uses its own entity UUID as the render key.
                    if (corpseId == null) corpseId = as.getUniqueId();

                    String mode = as.getPersistentDataContainer().get(CorpseKeys.KEY_VISUAL_MODE, PersistentDataType.STRING);

                    // Player model corpse
                    if (playerModel != null && mode != null && mode.equalsIgnoreCase("PLAYER_MODEL")) {
                        try {
                            playerModel.ensureRendered(corpseId, as);
                        } catch (Throwable ignored) {
                        }
                        // A player-model corpse never falls through to the mob disguise path, even
                        // if rendering threw.
                        continue;
                    }

                    // Mob disguise (armor stand + pose)
                    if (mobVisuals == null) continue;
                    // A missing key counts as enabled, so disguises are repaired by default.
                    if (!plugin.getConfig().getBoolean("mob-corpses.disguise.enabled", true)) continue;

                    String mobType = as.getPersistentDataContainer().get(CorpseKeys.KEY_MOB_TYPE, PersistentDataType.STRING);
                    if (mobType == null || mobType.isEmpty()) continue;

                    // Make sure the stand is still configured as a corpse disguise.
                    try { as.setInvisible(true); } catch (Throwable ignored) {}
                    try { as.setGravity(false); } catch (Throwable ignored) {}
                    // Marker is turned off, so the stand keeps a normal hitbox instead of the
                    // near-zero one a marker stand has.
                    try { as.setMarker(false); } catch (Throwable ignored) {}
                    try { as.setBasePlate(false); } catch (Throwable ignored) {}
                    try { as.setArms(false); } catch (Throwable ignored) {}
                    try { as.setCustomNameVisible(false); } catch (Throwable ignored) {}
                    try { if (as.getEquipment() != null) as.getEquipment().clear(); } catch (Throwable ignored) {}

                    String pose = plugin.getConfig().getString("mob-corpses.disguise.pose", "SLEEPING");
                    try {
                        // Example: mobType zombie looks up
                        // mob-corpses.disguise.pose-overrides.ZOMBIE; a non-blank value with
                        // surrounding spaces is trimmed and replaces the default pose, while a
                        // missing or blank value keeps the default.
                        String override = plugin.getConfig().getString("mob-corpses.disguise.pose-overrides." + mobType.toUpperCase(Locale.ROOT));
                        if (override != null && !override.isBlank()) pose = override.trim();
                    } catch (Throwable ignored) {
                    }

                    try { mobVisuals.ensureRendered(corpseId, as, pose); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {
            }
        }, 1L);
    }
}
