/*
 * Holds the mutable state of one corpse: identity, owner, world and creation time are fixed at
 * construction, while position, expiry, unlock time, visual and pose settings, an equipment
 * snapshot and the UUIDs of linked entities are set afterwards through setters. Position is kept
 * as separate coordinates and rebuilt into a new Location on each read, always paired with the
 * world given at construction.
 */
package co.norlera.corpses.model;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Corpse {
    private final UUID corpseId;
    private final UUID playerId;
    private final String playerName;
    private final World world;
    private final long createdAtEpochMs;
    /**
     * Not final, so the expiry can be moved after construction through setExpiresAtEpochMs.
     */
    private long expiresAtEpochMs;
    /**
     * Stays null until setContainer is called.
     */
    private Inventory container;

    /**
     * Raw coordinates rather than a Location, so a Location handed out by getLocation can be
     * changed by callers without moving the corpse.
     */
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    // Mimic fields
    private String visualMode;
    private String poseName; // emulated pose
    private double poseYOffset; // y adjust for pose
    private String playerModelPose;
    /**
     * Defaults to 0 until set.
     */
    private long unlockAtEpochMs; // gate until this time
    private ItemStack helmet, chestplate, leggings, boots, mainHand, offHand;
    private UUID nameplateId; // entity id for overhead nameplate
    private UUID displayMarkerId; // Marker used to emulate pose for display corpses
    private UUID interactionId; // Interaction entity backing the hitbox
    /**
     * Defaults to 1.0, meaning no scaling, until setCorpseScale is called.
     */
    private double corpseScale = 1.0; // scale factor for display/marker
    private String mobType; // cached mob type

    public Corpse(UUID corpseId, UUID playerId, String playerName, World world, long createdAtEpochMs, long expiresAtEpochMs) {
        this.corpseId = corpseId;
        this.playerId = playerId;
        this.playerName = playerName;
        this.world = world;
        this.createdAtEpochMs = createdAtEpochMs;
        this.expiresAtEpochMs = expiresAtEpochMs;
        // Seeds the position from the world spawn point; if the world is null or the lookup
        // throws, the coordinates, yaw and pitch stay at 0.
        try {
            Location spawn = (world == null) ? null : world.getSpawnLocation();
            if (spawn != null) {
                setLocation(spawn);
            }
        } catch (Throwable ignored) {}
    }

    public UUID getCorpseId() { return corpseId; }
    public UUID getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public World getWorld() { return world; }
    public long getCreatedAtEpochMs() { return createdAtEpochMs; }
    public long getExpiresAtEpochMs() { return expiresAtEpochMs; }
    public void setExpiresAtEpochMs(long v) { this.expiresAtEpochMs = v; }

    public Inventory getContainer() { return container; }
    public void setContainer(Inventory container) { this.container = container; }

    /**
     * Builds a new Location on each call, so two calls never return the same object.
     */
    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * A null location is ignored, and the world of the given location is not stored, so a location
     * from another world still yields this corpse's world in getLocation.
     */
    public void setLocation(Location loc) {
        if (loc == null) return;
        this.x = loc.getX();
        this.y = loc.getY();
        this.z = loc.getZ();
        this.yaw = loc.getYaw();
        this.pitch = loc.getPitch();
    }

    public String getVisualMode() { return visualMode; }
    public void setVisualMode(String visualMode) { this.visualMode = visualMode; }
    public String getPoseName() { return poseName; }
    public void setPoseName(String poseName) { this.poseName = poseName; }
    public double getPoseYOffset() { return poseYOffset; }
    public void setPoseYOffset(double poseYOffset) { this.poseYOffset = poseYOffset; }
    public String getPlayerModelPose() { return playerModelPose; }
    public void setPlayerModelPose(String playerModelPose) { this.playerModelPose = playerModelPose; }
    public long getUnlockAtEpochMs() { return unlockAtEpochMs; }
    public void setUnlockAtEpochMs(long unlockAtEpochMs) { this.unlockAtEpochMs = unlockAtEpochMs; }

    public ItemStack getHelmet() { return helmet; }
    public ItemStack getChestplate() { return chestplate; }
    public ItemStack getLeggings() { return leggings; }
    public ItemStack getBoots() { return boots; }
    public ItemStack getMainHand() { return mainHand; }
    public ItemStack getOffHand() { return offHand; }
    /**
     * Replaces all six slots in one call, so passing null for a slot clears it.
     */
    public void setEquipmentSnapshot(ItemStack helmet, ItemStack chestplate, ItemStack leggings, ItemStack boots, ItemStack mainHand, ItemStack offHand) {
        this.helmet = helmet; this.chestplate = chestplate; this.leggings = leggings; this.boots = boots; this.mainHand = mainHand; this.offHand = offHand;
    }
    public UUID getNameplateId() { return nameplateId; }
    public void setNameplateId(UUID nameplateId) { this.nameplateId = nameplateId; }

    public UUID getDisplayMarkerId() { return displayMarkerId; }
    public void setDisplayMarkerId(UUID displayMarkerId) { this.displayMarkerId = displayMarkerId; }

    public UUID getInteractionId() { return interactionId; }
    public void setInteractionId(UUID interactionId) { this.interactionId = interactionId; }

    public double getCorpseScale() { return corpseScale; }
    public String getMobType() { return mobType; }
    public void setMobType(String mobType) { this.mobType = mobType; }
    public void setCorpseScale(double corpseScale) {
        this.corpseScale = corpseScale;
    }
}
