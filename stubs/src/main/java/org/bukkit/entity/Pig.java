// Stand-in for Bukkit's Pig: an ageable mob (Dead Body uses it as a seat).
package org.bukkit.entity;

public class Pig extends Ageable {

    public Pig() {
        super(EntityType.PIG);
    }
}
