// Stand-in for Bukkit's EntityEquipment: what an entity wears and holds, read and written as copies.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * This is a class that can be built directly, unlike Bukkit, where EntityEquipment is an interface
 * got from an entity.
 */
public class EntityEquipment {

    // A mob's own equipment lives in the same slots as a player's: held slot, 36-39 armour, 40 off hand.
    private final PlayerInventory inventory;
    /**
     * Drop chances are only written here: there are no getters such as getHelmetDropChance, unlike
     * Bukkit, and nothing in this class applies them.
     */
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    public EntityEquipment() {
        this(new PlayerInventory(null));
    }

    public EntityEquipment(PlayerInventory inventory) {
        this.inventory = inventory;
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> inventory.getHeldItemSlot();
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    /** A copy, never null: an empty slot gives air. */
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = inventory.getItem(index(slot));
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    public void setItem(EquipmentSlot slot, ItemStack item) { inventory.setItem(index(slot), item); }

    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }

    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }

    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }

    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }

    public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }

    public ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }

    public void setChestplate(ItemStack item) { setItem(EquipmentSlot.CHEST, item); }

    public ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }

    public void setLeggings(ItemStack item) { setItem(EquipmentSlot.LEGS, item); }

    public ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }

    public void setBoots(ItemStack item) { setItem(EquipmentSlot.FEET, item); }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getBoots(), getLeggings(), getChestplate(), getHelmet()};
    }

    public void setArmorContents(ItemStack[] items) { inventory.setArmorContents(items); }

    public void clear() {
        for (EquipmentSlot slot : EquipmentSlot.values()) setItem(slot, null);
    }

    public void setItemInMainHandDropChance(float chance) { dropChances.put(EquipmentSlot.HAND, chance); }

    public void setItemInOffHandDropChance(float chance) { dropChances.put(EquipmentSlot.OFF_HAND, chance); }

    public void setHelmetDropChance(float chance) { dropChances.put(EquipmentSlot.HEAD, chance); }

    public void setChestplateDropChance(float chance) { dropChances.put(EquipmentSlot.CHEST, chance); }

    public void setLeggingsDropChance(float chance) { dropChances.put(EquipmentSlot.LEGS, chance); }

    public void setBootsDropChance(float chance) { dropChances.put(EquipmentSlot.FEET, chance); }
}
