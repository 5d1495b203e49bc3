// Stand-in for Bukkit's PlayerAnimationType: the arm swing a PlayerAnimationEvent reports.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING
}
