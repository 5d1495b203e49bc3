// Stand-in for Bukkit's LivingEntity: an entity with health, equipment, attributes, potion effects and mob flags.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {

    private final EntityEquipment equipment = new EntityEquipment();
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new LinkedHashMap<>();
    /**
     * Twenty for every type and never changed; in Bukkit the max health follows the type's max
     * health attribute.
     */
    private final double maxHealth = 20;
    private double health = maxHealth;
    private boolean invisible;
    private boolean ai = true;
    private boolean collidable = true;
    private boolean canPickupItems;
    private boolean removeWhenFarAway = true;

    public LivingEntity() {
        this(EntityType.UNKNOWN);
    }

    public LivingEntity(EntityType type) {
        super(type);
    }

    LivingEntity(EntityType type, UUID uuid) {
        super(type, uuid);
    }

    public EntityEquipment getEquipment() { return equipment; }

    public Location getEyeLocation() {
        return getLocation().add(0, getType() == EntityType.PLAYER ? 1.62 : getType().height * 0.85, 0);
    }

    /** Every living entity has each attribute, at its default of 1. */
    public AttributeInstance getAttribute(Attribute attribute) {
        // Bukkit returns null for an attribute the type lacks and uses the type's own base values.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(1));
    }

    public double getHealth() { return health; }

    /**
     * Takes any value, where Bukkit throws for one below zero or above the max, and zero here does
     * not make the entity dead.
     */
    public void setHealth(double health) { this.health = health; }

    public double getMaxHealth() { return maxHealth; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public void setAI(boolean ai) { this.ai = ai; }

    public void setCollidable(boolean collidable) { this.collidable = collidable; }

    public void setCanPickupItems(boolean pickup) { this.canPickupItems = pickup; }

    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }

    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(potionEffects.values()); }

    public boolean addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { potionEffects.remove(type); }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        if (health < maxHealth) sb.append(" health ").append(health);
        if (invisible) sb.append(" invisible");
        if (!ai) sb.append(" no-ai");
        if (!collidable) sb.append(" not-collidable");
        if (canPickupItems) sb.append(" picks-up");
        if (!removeWhenFarAway) sb.append(" kept");
        if (!potionEffects.isEmpty()) sb.append(" effects ").append(potionEffects.values());
        EntityEquipment eq = getEquipment();
        List<String> gear = new ArrayList<>();
        for (ItemStack it : new ItemStack[] {eq.getHelmet(), eq.getChestplate(), eq.getLeggings(), eq.getBoots(),
                eq.getItemInMainHand(), eq.getItemInOffHand()}) {
            if (it != null && !it.getType().isAir()) gear.add(it.getType().name());
        }
        if (!gear.isEmpty()) sb.append(" gear ").append(gear);
        return sb.toString();
    }
}
