// Stand-in for Bukkit's PlayerInventory: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * This is a class here, unlike Bukkit, where PlayerInventory is an interface.
 */
public class PlayerInventory extends Inventory {

    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, 41, "Player");
    }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }

    public void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < 36; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }

    /** Boots, leggings, chestplate, helmet; null clears all four. */
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(36 + i, items != null && i < items.length ? items[i] : null);
    }

    public ItemStack getHelmet() { return getItem(39); }

    public ItemStack getChestplate() { return getItem(38); }

    public ItemStack getLeggings() { return getItem(37); }

    public ItemStack getBoots() { return getItem(36); }

    /** Never null: an empty hand holds air. */
    public ItemStack getItemInMainHand() { return orAir(getItem(heldItemSlot)); }

    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }

    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }

    public void setItemInOffHand(ItemStack item) { setItem(40, item); }

    public int getHeldItemSlot() { return heldItemSlot; }

    /**
     * This stores any value, unlike Bukkit, which throws IllegalArgumentException for a slot
     * outside 0-8.
     */
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
}
