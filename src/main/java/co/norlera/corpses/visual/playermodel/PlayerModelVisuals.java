package co.norlera.corpses.visual.playermodel;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;

/**
 * Contract for a corpse player-model backend. The router spawns on one backend but sends despawn
 * and updates to all, so an implementation can receive ids it never spawned.
 */
public interface PlayerModelVisuals {

    void enable();
    void disable();

    /** True if this backend can be used on this server right now. */
    boolean isAvailable();

    /**
     * Defaults to true. Only a backend that depends on packet layouts needs to override it.
     */
    default boolean isPacketStructuresOk() {
        return true;
    }

    /**
     * Spawns the player-like visual once the anchor has landed.
     */
    void spawnWhenGrounded(UUID corpseId, ArmorStand anchor, Player deadPlayer);

    /** Removes the visual for this corpse (best-effort). */
    void despawn(UUID corpseId);

    /**
     * Optional: Called before the corpse anchor is removed so a renderer can animate
     * without being deleted instantly.
     */
    default void prepareAnimatedDespawn(UUID corpseId, ArmorStand anchor) {
        // no-op by default
    }

    /**
     * Optional: Ensure a renderable representation exists for this corpse.
     *
     * @param corpseId corpse UUID
     * @param anchor   the invisible corpse anchor
     */
    default void ensureRendered(UUID corpseId, ArmorStand anchor) {
        // no-op by default
    }

    /**
     * Optional: Move the rendered entity to match the corpse anchor position.
     */
    default void moveRendered(UUID corpseId, Location location) {
        // no-op by default
    }
}
