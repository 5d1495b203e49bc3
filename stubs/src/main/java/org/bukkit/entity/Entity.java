// Stand-in for Bukkit's Entity: an entity of the stand-in world that keeps its place, name, flags, tags and data in fields.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Entity {

    private final int id = Bukkit.getServer().nextEntityId();
    private final UUID uuid;
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private final Map<String, MetadataValue> metadata = new HashMap<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private Location location;
    private boolean removed;
    private String customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean gravity = true;
    private boolean persistent = true;
    private int fireTicks;
    private Vector velocity = new Vector(0, 0, 0);
    private EntityDamageEvent lastDamageCause;

    public Entity() {
        this(EntityType.UNKNOWN);
    }

    Entity(EntityType type) {
        this(type, UUID.randomUUID());
    }

    Entity(EntityType type, UUID uuid) {
        this.type = type;
        this.uuid = uuid;
    }

    public int getEntityId() { return id; }

    public UUID getUniqueId() { return uuid; }

    public EntityType getType() { return type; }

    /** A copy, as Bukkit gives; null before the entity was placed. */
    public Location getLocation() { return location == null ? null : location.clone(); }

    public World getWorld() { return location == null ? null : location.getWorld(); }

    /**
     * Always moves and returns true; Bukkit refuses, returning false, for an entity that carries
     * passengers or was removed.
     */
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /**
     * Only kept for describe: nothing here ever moves the entity, whereas Bukkit applies the
     * velocity over the next ticks.
     */
    public void setVelocity(Vector velocity) { this.velocity = velocity; }

    /** No physics here: on the ground when the block just below the feet is solid. */
    public boolean isOnGround() {
        return location.clone().subtract(0, 0.05, 0).getBlock().getType().isSolid();
    }

    public BoundingBox getBoundingBox() {
        double w = type.width / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
                location.getX() + w, location.getY() + type.height, location.getZ() + w);
    }

    /**
     * Only remove() sets this; in Bukkit a living entity with no health left is also dead.
     */
    public boolean isDead() { return removed; }

    public boolean isValid() { return !removed; }

    public void remove() {
        removed = true;
        leaveVehicle();
        for (Entity passenger : getPassengers()) passenger.leaveVehicle();
        getWorld().removeEntity(this);
    }

    /** The custom name, else the type's name ("Wither skeleton"). */
    public String getName() {
        if (customName != null) return customName;
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    public String getCustomName() { return customName; }

    public void setCustomName(String name) { this.customName = name; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean hasGravity() { return gravity; }

    public void setGravity(boolean gravity) { this.gravity = gravity; }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    /**
     * Never counts down, unlike Bukkit, where fire ticks fall each tick.
     */
    public void setFireTicks(int ticks) { this.fireTicks = ticks; }

    public Entity getVehicle() { return vehicle; }

    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    /**
     * Calls no mount or dismount event, unlike Bukkit, whose listeners can cancel the ride.
     */
    public boolean addPassenger(Entity passenger) {
        passenger.leaveVehicle();
        passenger.vehicle = this;
        return passengers.add(passenger);
    }

    public Set<String> getScoreboardTags() { return scoreboardTags; }

    public boolean addScoreboardTag(String tag) { return scoreboardTags.add(tag); }

    public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    public List<MetadataValue> getMetadata(String key) {
        return metadata.containsKey(key) ? List.of(metadata.get(key)) : List.of();
    }

    /**
     * One value per key, replacing any earlier one; Bukkit keeps one value per plugin under each
     * key.
     */
    public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    public void setLastDamageCause(EntityDamageEvent event) { this.lastDamageCause = event; }

    /** Stand-in only: the console's line for this entity. */
    public String describe() {
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "#%d %s at %s %.1f %.1f %.1f yaw %.1f pitch %.1f",
                id, type, getWorld() == null ? "-" : getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch()));
        if (customName != null) sb.append(" name '").append(customName).append(customNameVisible ? "' (shown)" : "'");
        if (vehicle != null) sb.append(" riding #").append(vehicle.getEntityId());
        if (!gravity) sb.append(" no-gravity");
        if (invulnerable) sb.append(" invulnerable");
        if (silent) sb.append(" silent");
        if (!persistent) sb.append(" not-persistent");
        if (fireTicks > 0) sb.append(" burning");
        if (velocity.lengthSquared() > 0) sb.append(" moving");
        if (!scoreboardTags.isEmpty()) sb.append(" tags ").append(scoreboardTags);
        return sb.toString();
    }
}
