// Stand-in for Bukkit's InventoryCloseEvent: a player closes an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends InventoryEvent {

    /** The player is taken for Bukkit's constructor shape; nothing reads it. */
    public InventoryCloseEvent(HumanEntity who, Inventory inventory) {
        super(inventory);
    }
}
