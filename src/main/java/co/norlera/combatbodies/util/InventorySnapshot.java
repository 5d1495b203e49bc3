package co.norlera.combatbodies.util;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Cloned copy of a player's items, taken when they log out in combat. Contents are the 36
 * storage slots only; armour (boots first) and the off-hand are kept apart.
 */
public final class InventorySnapshot {

    private final ItemStack[] contents;
    private final ItemStack[] armor;
    private final ItemStack offhand;

    private InventorySnapshot(ItemStack[] contents, ItemStack[] armor, ItemStack offhand) {
        this.contents = contents;
        this.armor = armor;
        this.offhand = offhand;
    }

    public static InventorySnapshot fromPlayer(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack offhand = inv.getItemInOffHand();
        return new InventorySnapshot(
                cloneAll(inv.getStorageContents()),
                cloneAll(inv.getArmorContents()),
                offhand == null ? null : offhand.clone()
        );
    }

    private static ItemStack[] cloneAll(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = (items[i] == null) ? null : items[i].clone();
        }
        return copy;
    }

    public ItemStack[] getContents() {
        return contents;
    }

    public ItemStack[] getArmor() {
        return armor;
    }

    public ItemStack getOffhand() {
        return offhand;
    }
}
