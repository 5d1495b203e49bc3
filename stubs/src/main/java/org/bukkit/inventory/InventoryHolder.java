// Stand-in for Bukkit's InventoryHolder: what owns an inventory (Dead Body's menus implement it).
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
