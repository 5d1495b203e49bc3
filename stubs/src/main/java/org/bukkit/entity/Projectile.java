// Stand-in for Bukkit's Projectile: an arrow and whoever shot it.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/**
 * Unlike Bukkit's interface, a class, always of type ARROW.
 */
public class Projectile extends Entity {

    private ProjectileSource shooter;

    public Projectile() {
        super(EntityType.ARROW);
    }

    public ProjectileSource getShooter() { return shooter; }

    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }

    @Override
    public String describe() {
        return super.describe() + (shooter instanceof Entity e ? " shot by #" + e.getEntityId() : "");
    }
}
