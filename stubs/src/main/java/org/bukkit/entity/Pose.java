// Stand-in for Bukkit's Pose: the entity poses Dead Body names.
package org.bukkit.entity;

public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    SNEAKING,
    DYING
}
