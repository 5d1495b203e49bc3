package co.norlera.corpses.visual.mobmodel;

import java.util.UUID;

import org.bukkit.entity.ArmorStand;

/**
 * enable and disable bracket use. render and ensureRendered return whether a disguise was applied.
 */
public interface MobCorpseVisuals {
    void enable();
    void disable();

    boolean isAvailable();

    /** Render a disguise for an existing corpse anchor. Returns true if successful. */
    boolean render(UUID corpseId, ArmorStand anchor, String mobTypeName, String poseName);

    /** Ensure the rendered visual still exists. Returns true if it was rendered. */
    boolean ensureRendered(UUID corpseId, ArmorStand anchor, String poseName);
}
