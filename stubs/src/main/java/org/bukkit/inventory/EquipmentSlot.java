// Stand-in for Bukkit's EquipmentSlot: the hands and the four armour slots.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
