// Stand-in for Bukkit's Ageable: a mob that is an adult or a baby.
package org.bukkit.entity;

public class Ageable extends LivingEntity {

    private boolean adult = true;

    public Ageable() {
        this(EntityType.UNKNOWN);
    }

    Ageable(EntityType type) {
        super(type);
    }

    public boolean isAdult() { return adult; }

    public void setBaby() { this.adult = false; }

    @Override
    public String describe() {
        return super.describe() + (adult ? "" : " baby");
    }
}
