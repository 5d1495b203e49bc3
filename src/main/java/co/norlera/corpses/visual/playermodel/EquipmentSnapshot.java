/*
 * Captures copies of the six equipment slots, either from a live player's inventory or from an
 * armor stand's equipment, so later code holds items that stay fixed even if the source slots
 * change. Both capture paths read the same per-slot display-items config flags, each defaulting to
 * true. A slot that is switched off, empty or air is stored as null. The fields are public and
 * final and are set once by the private constructor, so instances come only from the two
 * factories.
 */
package co.norlera.corpses.visual.playermodel;

import co.norlera.corpses.CorpsesPlugin;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Immutable holder. Any field may be null, and callers must treat null as nothing to show in that
 * slot.
 */
public final class EquipmentSnapshot {
    public final ItemStack helmet;
    public final ItemStack chestplate;
    public final ItemStack leggings;
    public final ItemStack boots;
    public final ItemStack mainHand;
    public final ItemStack offhand;

    private EquipmentSnapshot(ItemStack helmet,
                              ItemStack chestplate,
                              ItemStack leggings,
                              ItemStack boots,
                              ItemStack mainHand,
                              ItemStack offhand) {
        this.helmet = helmet;
        this.chestplate = chestplate;
        this.leggings = leggings;
        this.boots = boots;
        this.mainHand = mainHand;
        this.offhand = offhand;
    }

    public static EquipmentSnapshot capture(Player p, CorpsesPlugin plugin) {
        PlayerInventory inv = p.getInventory();

        // Each slot reads its own key with a default of true, so a missing key shows the item. A
        // slot set to false yields null even when something is worn there.
        boolean showHelm = plugin.getConfig().getBoolean("display-items.helmet.enabled", true);
        boolean showChest = plugin.getConfig().getBoolean("display-items.chestplate", true);
        boolean showLegs = plugin.getConfig().getBoolean("display-items.leggings", true);
        boolean showBoots = plugin.getConfig().getBoolean("display-items.boots", true);
        boolean showMain = plugin.getConfig().getBoolean("display-items.right-hand.enabled", true);
        boolean showOff = plugin.getConfig().getBoolean("display-items.off-hand.enabled", true);

        return new EquipmentSnapshot(
                showHelm ? cloneOrNull(inv.getHelmet()) : null,
                showChest ? cloneOrNull(inv.getChestplate()) : null,
                showLegs ? cloneOrNull(inv.getLeggings()) : null,
                showBoots ? cloneOrNull(inv.getBoots()) : null,
                showMain ? cloneOrNull(inv.getItemInMainHand()) : null,
                showOff ? cloneOrNull(inv.getItemInOffHand()) : null
        );
    }
    public static EquipmentSnapshot captureFromAnchor(ArmorStand anchor, CorpsesPlugin plugin) {
        // A null anchor, or an anchor with no equipment, gives a snapshot with all six slots null
        // instead of failing.
        if (anchor == null) {
            return new EquipmentSnapshot(null, null, null, null, null, null);
        }
        EntityEquipment eq = anchor.getEquipment();
        if (eq == null) {
            return new EquipmentSnapshot(null, null, null, null, null, null);
        }

        // These are the same flags that capture reads. They are read again on every call, so a
        // reloaded config takes effect on the next capture.
        boolean showHelm = plugin.getConfig().getBoolean("display-items.helmet.enabled", true);
        boolean showChest = plugin.getConfig().getBoolean("display-items.chestplate", true);
        boolean showLegs = plugin.getConfig().getBoolean("display-items.leggings", true);
        boolean showBoots = plugin.getConfig().getBoolean("display-items.boots", true);
        boolean showMain = plugin.getConfig().getBoolean("display-items.right-hand.enabled", true);
        boolean showOff = plugin.getConfig().getBoolean("display-items.off-hand.enabled", true);

        return new EquipmentSnapshot(
                showHelm ? cloneOrNull(eq.getHelmet()) : null,
                showChest ? cloneOrNull(eq.getChestplate()) : null,
                showLegs ? cloneOrNull(eq.getLeggings()) : null,
                showBoots ? cloneOrNull(eq.getBoots()) : null,
                showMain ? cloneOrNull(eq.getItemInMainHand()) : null,
                showOff ? cloneOrNull(eq.getItemInOffHand()) : null
        );
    }

    /**
     * Returns null for a missing stack or any air type, so air never reaches the display. Any
     * other stack is cloned, so changing the snapshot's item does not alter the source slot.
     */
    private static ItemStack cloneOrNull(ItemStack it) {
        if (it == null) return null;
        if (it.getType().isAir()) return null;
        return it.clone();
    }
}
