// Stand-in for Bukkit's Villager: an ageable mob with a profession, a biome type and a level.
package org.bukkit.entity;

public class Villager extends Ageable {

    private final Profession profession = Profession.NONE;
    private final Type villagerType = Type.PLAINS;
    private final int villagerLevel = 1;

    public Villager() {
        super(EntityType.VILLAGER);
    }

    public Profession getProfession() { return profession; }

    public Type getVillagerType() { return villagerType; }

    public int getVillagerLevel() { return villagerLevel; }

    public enum Profession {
        NONE
    }

    public enum Type {
        PLAINS
    }
}
