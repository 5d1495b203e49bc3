// Stand-in for Bukkit's InventoryDragEvent: a player drags items across slots of an open view.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {

    private final HumanEntity who;
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    /**
     * Unlike Bukkit's, built from raw slots alone, without new items, cursor or drag type.
     */
    public InventoryDragEvent(HumanEntity who, Inventory top, Set<Integer> rawSlots) {
        super(top);
        this.who = who;
        this.rawSlots = rawSlots;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
