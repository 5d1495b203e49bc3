// Stand-in for Bukkit's InventoryClickEvent: a click in an open inventory view (top inventory, then the player's).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots number the top inventory first, then the player's storage rows (slots 9-35), then
 * the hotbar (slots 0-8). A negative raw slot is a click outside the window.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private final HumanEntity who;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, Inventory top, int rawSlot, ClickType click) {
        super(top);
        this.who = who;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        int size = getInventory().getSize();
        if (rawSlot < size) return rawSlot;
        int slot = rawSlot - size;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    public Inventory getClickedInventory() {
        int size = getInventory().getSize();
        if (rawSlot < 0) return null;
        if (rawSlot < size) return getInventory();
        return rawSlot < size + 36 ? who.getInventory() : null;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    public void setCurrentItem(ItemStack item) {
        getClickedInventory().setItem(getSlot(), item);
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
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
