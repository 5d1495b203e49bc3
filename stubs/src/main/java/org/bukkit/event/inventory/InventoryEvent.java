// Stand-in for Bukkit's InventoryEvent: the base of the events about an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {

    private final Inventory inventory;

    public InventoryEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return inventory;
    }
}
