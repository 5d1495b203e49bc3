// Stand-in for Bukkit's ItemDisplay: a display entity showing one item.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {

    private ItemStack itemStack = new ItemStack(Material.AIR);
    private ItemDisplayTransform itemDisplayTransform = ItemDisplayTransform.NONE;

    public ItemDisplay() {
        super(EntityType.ITEM_DISPLAY);
    }

    /**
     * Keeps the given stack, not a copy as Bukkit stores, so later edits to it show here.
     */
    public void setItemStack(ItemStack item) { this.itemStack = item; }

    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.itemDisplayTransform = transform; }

    @Override
    public String describe() {
        return super.describe() + " item " + (itemStack == null ? "none" : itemStack.getType()) + " as " + itemDisplayTransform;
    }

    public enum ItemDisplayTransform {
        NONE,
        THIRDPERSON_LEFTHAND,
        THIRDPERSON_RIGHTHAND,
        FIRSTPERSON_LEFTHAND,
        FIRSTPERSON_RIGHTHAND,
        HEAD,
        GUI,
        GROUND,
        FIXED
    }
}
