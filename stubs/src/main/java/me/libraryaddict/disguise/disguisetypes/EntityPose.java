// Stand-in for LibsDisguises' EntityPose: the poses a disguise can be shown in.
package me.libraryaddict.disguise.disguisetypes;

public enum EntityPose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    DYING
}
