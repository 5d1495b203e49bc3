// Stand-in for ProtocolLib's EnumWrappers: the protocol enums Dead Body writes into packets.
package com.comphenix.protocol.wrappers;

import com.comphenix.protocol.reflect.EquivalentConverter;

public final class EnumWrappers {

    public enum PlayerInfoAction {
        ADD_PLAYER
    }

    public enum NativeGameMode {
        SURVIVAL
    }

    public enum ItemSlot {
        MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
    }

    public enum EntityPose {
        STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING
    }

    /** The stand-in has no server enum behind the pose, so a packet carries the pose itself. */
    public static EquivalentConverter<EntityPose> getEntityPoseConverter() {
        return pose -> pose;
    }

    public static Class<?> getEntityPoseClass() {
        return EntityPose.class;
    }
}
