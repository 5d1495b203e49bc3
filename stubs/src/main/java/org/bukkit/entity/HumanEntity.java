// Stand-in for Bukkit's HumanEntity: a living entity with a player inventory and at most one other inventory open.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {

    private final PlayerInventory inventory = new PlayerInventory(this);
    private Inventory open;

    public HumanEntity() {
        this(UUID.randomUUID());
    }

    HumanEntity(UUID uuid) {
        super(EntityType.PLAYER, uuid);
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    /** Closes the inventory open before, then shows this one. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        open = inventory;
        inventory.addViewer(this);
    }

    public void closeInventory() {
        Inventory inv = open;
        if (inv == null) return;
        open = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, inv));
        inv.removeViewer(this);
    }

    /** Stand-in only: the inventory shown besides the player's own, or null. */
    public Inventory getOpenTop() { return open; }
}
