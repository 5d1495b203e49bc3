// Stand-in for Bukkit's Item: an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {

    /**
     * Fixed at creation: this stub has no setItemStack, unlike Bukkit's Item.
     */
    private final ItemStack itemStack;

    public Item() {
        this(new ItemStack(Material.AIR));
    }

    public Item(ItemStack itemStack) {
        super(EntityType.ITEM);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() { return itemStack; }

    @Override
    public String describe() {
        return super.describe() + " item " + itemStack.getType() + " x" + itemStack.getAmount();
    }
}
