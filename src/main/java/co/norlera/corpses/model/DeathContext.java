/*
 * Records why a death happened: the damage cause, the type of entity responsible and, for
 * projectile hits, the projectile type. Instances are immutable and are normally built by from,
 * which reads these values off a damage event.
 */
package co.norlera.corpses.model;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public final class DeathContext {
    private final EntityDamageEvent.DamageCause cause;
    private final EntityType damagerType; // null for non-entity damage
    private final EntityType projectileType; // null if not projectile

    public DeathContext(EntityDamageEvent.DamageCause cause, EntityType damagerType, EntityType projectileType) {
        this.cause = cause;
        this.damagerType = damagerType;
        this.projectileType = projectileType;
    }

    public EntityDamageEvent.DamageCause cause() { return cause; }
    public EntityType damagerType() { return damagerType; }
    public EntityType projectileType() { return projectileType; }

    /**
     * True whenever a projectile type was recorded, even when the damager type is null.
     */
    public boolean isProjectileKill() { return projectileType != null; }

    /**
     * A null event gives CUSTOM with both types null. For a projectile, the damager is the
     * shooter: an arrow fired by a skeleton gives damager SKELETON and projectile ARROW, while a
     * shooter that is not an Entity leaves the damager null. Damage not caused by an entity leaves
     * both null.
     */
    public static DeathContext from(EntityDamageEvent damageEvent) {
        if (damageEvent == null)
            return new DeathContext(EntityDamageEvent.DamageCause.CUSTOM, null, null);
        EntityDamageEvent.DamageCause cause = damageEvent.getCause();
        EntityType damagerType = null;
        EntityType projectileType = null;
        if (damageEvent instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            if (damager instanceof Projectile projectile) {
                projectileType = projectile.getType();
                Object shooter = projectile.getShooter();
                if (shooter instanceof Entity shooterEnt) {
                    damagerType = shooterEnt.getType();
                }
            } else if (damager != null) {
                damagerType = damager.getType();
            }
        }
        return new DeathContext(cause, damagerType, projectileType);
    }
}
