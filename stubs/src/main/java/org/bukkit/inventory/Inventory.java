// Stand-in for Bukkit's Inventory: a titled row of item slots with a holder and the players viewing it.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return items.length; }

    /** The stack in the slot itself (changes to it show in the inventory), or null when empty. */
    public ItemStack getItem(int index) { return items[index]; }

    /** Stores a copy; null, air or an empty stack clears the slot. */
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() { return items.clone(); }

    public ItemStack[] getStorageContents() { return getContents(); }

    public void clear() {
        for (int i = 0; i < items.length; i++) items[i] = null;
    }

    /**
     * As Bukkit: fills stacks of the same item up to the stack size first, then empty storage slots.
     * Returns what did not fit, by the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        int storage = getStorageContents().length;
        for (int i = 0; i < add.length; i++) {
            ItemStack rest = add[i].clone();
            int max = Math.min(rest.getType().getMaxStackSize(), 64);
            for (int s = 0; s < storage && rest.getAmount() > 0; s++) {
                ItemStack in = items[s];
                if (in == null || !in.isSimilar(rest) || in.getAmount() >= max) continue;
                int moved = Math.min(max - in.getAmount(), rest.getAmount());
                in.setAmount(in.getAmount() + moved);
                rest.setAmount(rest.getAmount() - moved);
            }
            for (int s = 0; s < storage && rest.getAmount() > 0; s++) {
                if (items[s] != null) continue;
                int moved = Math.min(max, rest.getAmount());
                items[s] = rest.clone();
                items[s].setAmount(moved);
                rest.setAmount(rest.getAmount() - moved);
            }
            if (rest.getAmount() > 0) leftover.put(i, rest);
        }
        return leftover;
    }

    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    public String getTitle() { return title; }

    public void addViewer(HumanEntity viewer) {
        if (!viewers.contains(viewer)) viewers.add(viewer);
    }

    public void removeViewer(HumanEntity viewer) { viewers.remove(viewer); }
}
