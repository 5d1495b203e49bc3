// Stand-in for Bukkit's PotionEffectType: a named kind of potion effect.
package org.bukkit.potion;

public class PotionEffectType {

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
