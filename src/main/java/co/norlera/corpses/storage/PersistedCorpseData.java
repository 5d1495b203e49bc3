/*
 * Holds one stored corpse as immutable data: its owner, position, timing, how it is drawn, and the
 * items it keeps. Every field is public and final and set once by the constructor, in declaration
 * order. Only the world's name is stored, so toLocation takes a World that the caller resolves
 * from it.
 */
package co.norlera.corpses.storage;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * One corpse record as read from dead-body.db.yml. Times are epoch milliseconds.
 */
public final class PersistedCorpseData {
    public final UUID ownerId;
    public final String ownerName;
    public final String worldName;
    /**
     * Exact coordinates, not block coordinates, so fractions survive.
     */
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float pitch;
    /**
     * All three times use the same epoch-millisecond scale, so they compare directly with each
     * other and with System.currentTimeMillis().
     */
    public final long createdAtEpochMs;
    public final long expiresAtEpochMs;
    public final long unlockAtEpochMs;
    /**
     * Kept as plain strings; nothing here checks them against known modes or poses.
     */
    public final String visualMode;
    public final String poseName;
    public final double poseYOffset;
    public final String playerModelPose;
    public final double corpseScale;
    /**
     * The worn and held items are kept apart from the inventory map.
     */
    public final ItemStack helmet;
    public final ItemStack chestplate;
    public final ItemStack leggings;
    public final ItemStack boots;
    public final ItemStack mainHand;
    public final ItemStack offHand;
    /** Container slot to item. */
    public final Map<Integer, ItemStack> inventory;
    public final String mobType;

    public PersistedCorpseData(UUID ownerId,
                               String ownerName,
                               String worldName,
                               double x,
                               double y,
                               double z,
                               float yaw,
                               float pitch,
                               long createdAtEpochMs,
                               long expiresAtEpochMs,
                               long unlockAtEpochMs,
                               String visualMode,
                               String poseName,
                               double poseYOffset,
                               String playerModelPose,
                               double corpseScale,
                               ItemStack helmet,
                               ItemStack chestplate,
                               ItemStack leggings,
                               ItemStack boots,
                               ItemStack mainHand,
                               ItemStack offHand,
                               Map<Integer, ItemStack> inventory,
                               String mobType) {
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.createdAtEpochMs = createdAtEpochMs;
        this.expiresAtEpochMs = expiresAtEpochMs;
        this.unlockAtEpochMs = unlockAtEpochMs;
        this.visualMode = visualMode;
        this.poseName = poseName;
        this.poseYOffset = poseYOffset;
        this.playerModelPose = playerModelPose;
        this.corpseScale = corpseScale;
        this.helmet = helmet;
        this.chestplate = chestplate;
        this.leggings = leggings;
        this.boots = boots;
        this.mainHand = mainHand;
        this.offHand = offHand;
        // Stored as given, without a copy, so later changes to the caller's map show through here.
        this.inventory = inventory;
        this.mobType = mobType;
    }

    /**
     * Builds a new Location on each call from the stored position and angles.
     */
    public Location toLocation(World world) {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
