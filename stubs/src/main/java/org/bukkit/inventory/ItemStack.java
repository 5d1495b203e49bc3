// Stand-in for Bukkit's ItemStack: a material, an amount and item meta, saved as plain maps.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** A copy to edit and hand back through setItemMeta; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? blankMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        // This always returns true, unlike Bukkit, which returns false when the meta does not fit
        // the material.
        return true;
    }

    /** True when the meta holds anything beyond a blank one. */
    public boolean hasItemMeta() { return meta != null && !meta.equals(blankMeta()); }

    private ItemMeta blankMeta() {
        return type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(hasItemMeta() ? meta : null, other.hasItemMeta() ? other.meta : null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.serialize() : "") + "}";
    }

    /** type, amount (when not 1) and meta, in plain YAML values. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        Object amount = map.get("amount");
        ItemStack stack = new ItemStack(Material.valueOf((String) map.get("type")), amount == null ? 1 : ((Number) amount).intValue());
        if (map.get("meta") instanceof Map<?, ?> raw) {
            ItemMeta meta = stack.getItemMeta();
            meta.load((Map<String, Object>) raw);
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
