/*
 * Static helpers that copy items out of player inventories: a full snapshot for a corpse
 * container, an emptiness test, and two ways of picking a single display item by a configured
 * source name. Every item returned is a clone, so later changes to the player's inventory do not
 * alter the snapshot or the display item, and the other way round. The array overload of
 * selectDisplayItem works on already-extracted contents and a separate offhand stack instead of a
 * live PlayerInventory.
 */
package co.norlera.corpses.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class ItemUtils {

    public static List<ItemStack> snapshotInventory(PlayerInventory inv, FileConfiguration cfg) {
        boolean includeArmor   = cfg.getBoolean("container.include-armor", true);
        boolean includeOffhand = cfg.getBoolean("container.include-offhand", true);

        List<ItemStack> list = new ArrayList<>();

        // Storage contents leave out armor and offhand, which are added separately below so the
        // config flags can skip them; the resulting list order is storage, then offhand, then
        // helmet to boots.
        for (ItemStack it : inv.getStorageContents()) {
            if (it != null && it.getType() != Material.AIR) {
                list.add(it.clone());
            }
        }

        if (includeOffhand) {
            ItemStack off = inv.getItemInOffHand();
            if (off != null && off.getType() != Material.AIR) {
                list.add(off.clone());
            }
        }

        if (includeArmor) {
            if (inv.getHelmet()     != null) list.add(inv.getHelmet().clone());
            if (inv.getChestplate() != null) list.add(inv.getChestplate().clone());
            if (inv.getLeggings()   != null) list.add(inv.getLeggings().clone());
            if (inv.getBoots()      != null) list.add(inv.getBoots().clone());
        }

        return list;
    }

    /**
     * Only storage slots are examined, so a player inventory holding nothing but armor or an
     * offhand item still counts as empty.
     */
    public static boolean isEmpty(Inventory inv) {
        for (ItemStack it : inv.getStorageContents()) {
            if (it != null && it.getType() != Material.AIR) return false;
        }
        return true;
    }

    public static ItemStack selectDisplayItem(PlayerInventory inv, String source) {
        // A null source defaults to "selecteditem" and matching ignores case; an unrecognized name
        // returns null rather than falling back to another source.
        source = source == null ? "selecteditem" : source.toLowerCase(Locale.ROOT);
        switch (source) {
            case "offhand": {
                ItemStack off = inv.getItemInOffHand();
                return (off != null && off.getType() != Material.AIR) ? off.clone() : null;
            }
            case "first-shears": {
                for (ItemStack it : inv.getStorageContents()) {
                    if (it != null && it.getType() == Material.SHEARS) {
                        return it.clone();
                    }
                }
                return null;
            }
            case "selecteditem": {
                ItemStack hand = inv.getItemInMainHand();
                return (hand != null && hand.getType() != Material.AIR) ? hand.clone() : null;
            }
            default:
                return null;
        }
    }

    public static ItemStack selectDisplayItem(ItemStack[] storageContents, ItemStack offhand, String source) {
        source = source == null ? "selecteditem" : source.toLowerCase(Locale.ROOT);
        switch (source) {
            case "offhand": {
                return (offhand != null && offhand.getType() != Material.AIR) ? offhand.clone() : null;
            }
            case "first-shears": {
                if (storageContents == null) return null;
                for (ItemStack it : storageContents) {
                    if (it != null && it.getType() == Material.SHEARS) return it.clone();
                }
                return null;
            }
            // Unlike the PlayerInventory overload, unknown source names fall through to this
            // branch. With no held-slot index available, it takes the first non-air item in the
            // first nine slots, then any non-air slot: contents with air in slots 0 to 8 and a
            // sword at 14 return a copy of the sword.
            case "selecteditem":
            default: {
                if (storageContents == null) return null;
                int maxHotbar = Math.min(9, storageContents.length);
                // Prefer hotbar non-air.
                for (int i = 0; i < maxHotbar; i++) {
                    ItemStack it = storageContents[i];
                    if (it != null && it.getType() != Material.AIR) return it.clone();
                }
                // Fallback: first non-air.
                for (ItemStack it : storageContents) {
                    if (it != null && it.getType() != Material.AIR) return it.clone();
                }
                return null;
            }
        }
    }
}
