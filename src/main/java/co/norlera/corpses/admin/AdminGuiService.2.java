package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds the admin settings menus. Each menu reads its current values from the plugin config when
 * it opens and tags its inventory with a Holder that names the Menu. Opening a menu never writes
 * config; the defaults passed to the getters are only displayed when a key is missing.
 */
public final class AdminGuiService implements Listener {
    private final CorpsesPlugin plugin;
    private final NamespacedKey stringItemKey;
    private final NamespacedKey worldItemKey;

    private void openInteraction(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.INTERACTION), 27, title("Dead Body • Interaction"));
        // The border is filled first so the buttons placed after it replace border items in any
        // slot they share. Reversing the order would hide those buttons.
        fillBorder(inv);

        // Basic interaction settings
        inv.setItem(10, valueButton(Material.CLOCK, "Open delay (seconds)", String.valueOf(c.getInt("interaction.open-delay-seconds", 3)), "§7Left: +1  Right: -1", "§7Shift: ±5"));
        inv.setItem(11, valueButton(Material.ENDER_EYE, "Require grounded", bool(c.getBoolean("interaction.require-grounded", true)), "§7Click to toggle"));
        inv.setItem(12, valueButton(Material.FEATHER, "Post-landing extra (seconds)", String.valueOf(c.getInt("interaction.post-landing-extra-seconds", 1)), "§7Left: +1  Right: -1", "§7Shift: ±5"));

        // Loot access rules - master toggle
        boolean lootRulesEnabled = c.getBoolean("interaction.loot-access.enabled", true);
        // The three permission-related buttons below (slots 23–25) describe themselves as
        // depending on this master toggle. This method only displays each value separately.
        inv.setItem(13, valueButton(Material.CHEST, "Loot access rules", bool(lootRulesEnabled), "§7Master toggle for corpse loot checks", "§7When OFF: anyone can loot interactable corpses"));
        
        // Auto-remove empty corpses
        inv.setItem(14, valueButton(Material.HOPPER, "Empty auto-remove", bool(c.getBoolean("despawn.empty-auto-remove", true)), "§7Click to toggle"));
        inv.setItem(15, valueButton(Material.SAND, "Empty grace (seconds)", String.valueOf(c.getInt("despawn.empty-grace-seconds", 3)), "§7Left: +1  Right: -1", "§7Shift: ±5"));
        inv.setItem(16, valueButton(Material.DROPPER, "Drop items on despawn", bool(c.getBoolean("despawn.drop-items-on-despawn", false)), "§7Click to toggle"));
        
        // Startup cleanup toggle
        inv.setItem(17, valueButton(Material.BOOK, "Cleanup on startup", bool(c.getBoolean("despawn.cleanup-on-startup", true)), "§7Click to toggle"));

        // Owner always allowed
        boolean ownerAllowed = c.getBoolean("interaction.loot-access.owner-always-allowed", true);
        // In a 27-slot menu, slot 18 is the left edge of the bottom row. That is a border
        // position, and this button takes its place.
        inv.setItem(18, valueButton(Material.PLAYER_HEAD, "Owner can loot own body", bool(ownerAllowed), "§7Applies to player corpses only"));
        
        // Only interact flagged stands
        inv.setItem(19, valueButton(Material.NAME_TAG, "Only interact flagged stands", bool(c.getBoolean("only-interact-flagged-stands", true)), "§7Click to toggle"));
        
        // Prevent explosive damage
        inv.setItem(20, valueButton(Material.TNT, "Prevent explosive damage", bool(c.getBoolean("prevent-explosive-damage", true)), "§7Click to toggle"));
        
        // Prevent physics
        inv.setItem(21, valueButton(Material.PISTON, "Prevent physics", bool(c.getBoolean("prevent-physics", true)), "§7Click to toggle"));

        // Admin bypass permission
        boolean adminBypass = c.getBoolean("interaction.loot-access.admin-bypass-enabled", true);
        // Slot 22 is left for Back, so the settings row skips from 21 to 23.
        inv.setItem(23, valueButton(Material.NETHER_STAR, "Admin bypass permission", bool(adminBypass), "§7When ON: deadbody.loot.bypass can bypass loot checks", "§7Only checked when loot rules are ON"));

        // Permission guards (all require lootRulesEnabled)
        boolean playerPermReq = c.getBoolean("interaction.loot-access.player-corpses-require-permission", false);
        inv.setItem(24, valueButton(Material.SKELETON_SKULL, "Player corpse permission", bool(playerPermReq), 
            "§7Requires: deadbody.loot OR deadbody.loot.player", "§7Only checked when loot rules are ON"));
        
        boolean mobPermReq = c.getBoolean("interaction.loot-access.mob-corpses-require-permission", false);
        inv.setItem(25, valueButton(Material.ZOMBIE_HEAD, "Mob corpse permission", bool(mobPermReq), 
            "§7Requires: deadbody.loot OR deadbody.loot.mob", "§7Only checked when loot rules are ON"));

        // 27-slot menus keep Back at 22 and Close at 26, the middle and right of the bottom row.
        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

    /**
     * Marker holder. It carries which Menu an inventory belongs to, so an open inventory can be
     * recognised through its holder instead of its title. A new instance is made for every open.
     */
    private static final class Holder implements InventoryHolder {
        private final Menu menu;

        private Holder(Menu menu) {
            this.menu = menu;
        }

        @Override
        public Inventory getInventory() {
            // The holder keeps no reference back to its inventory, so this returns null.
            return null;
        }
    }
    private void openVisuals(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.VISUALS), 27, title("Dead Body - Visuals"));
        fillBorder(inv);

        String mode = String.valueOf(c.getString("visuals.mode", "ARMOR_STAND"));
        inv.setItem(10, valueButton(Material.ITEM_FRAME, "Renderer", mode, "§7Click: cycle (ArmorStand / ItemDisplay / PlayerModel)", "§7PlayerModel requires LibsDisguises or ProtocolLib"));

        double scale = c.getDouble("visuals.item-display.scale", 0.75D);
        inv.setItem(11, valueButton(Material.SLIME_BALL, "ItemDisplay scale", fmt(scale), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25", "§7Scale is uniform (X/Y/Z)"));

        String mat = String.valueOf(c.getString("visuals.item-display.item.material", "CHEST"));
        // The label shows the raw configured string, while the icon goes through safeMaterial with
        // CHEST as the fallback. The two can therefore differ when the configured name is not a
        // usable Material.
        inv.setItem(12, valueButton(Material.valueOf(safeMaterial(mat, "CHEST")), "ItemDisplay material", mat, "§7Click: set to your held item", "§7Also pulls CustomModelData from the held item"));

        int cmd = c.getInt("visuals.item-display.item.custom-model-data", 0);
        inv.setItem(13, valueButton(Material.NAME_TAG, "CustomModelData", String.valueOf(cmd), "§7Left: +1  Right: -1", "§7Shift: +/-10"));

        String transform = String.valueOf(c.getString("visuals.item-display.transform", "GROUND"));
        inv.setItem(14, valueButton(Material.ITEM_FRAME, "ItemDisplay transform", transform, "§7Click: cycle"));

        boolean hitboxEnabled = c.getBoolean("visuals.item-display.interaction.enabled", true);
        inv.setItem(15, valueButton(Material.TRIPWIRE_HOOK, "Interaction hitbox", bool(hitboxEnabled), "§7Click to toggle"));

        double w = c.getDouble("visuals.item-display.interaction.width", 1.1D);
        double h = c.getDouble("visuals.item-display.interaction.height", 0.6D);
        // Both dimensions share one button, shown as width then height. With the defaults that is
        // 1.1 by 0.6, each passed through fmt.
        inv.setItem(16, valueButton(Material.STRUCTURE_BLOCK, "Hitbox size", fmt(w) + " x " + fmt(h), "§7Left: +0.1 width  Right: -0.1 width", "§7Shift: adjusts height"));

        inv.setItem(19, valueButton(Material.REDSTONE, "Offset X", fmt(c.getDouble("visuals.item-display.offset.x", 0.0D)), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));
        inv.setItem(20, valueButton(Material.LIME_DYE, "Offset Y", fmt(c.getDouble("visuals.item-display.offset.y", 0.5D)), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));
        inv.setItem(21, valueButton(Material.LIGHT_BLUE_DYE, "Offset Z", fmt(c.getDouble("visuals.item-display.offset.z", 0.0D)), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));

        boolean randRot = c.getBoolean("visuals.item-display.random-rotation.enabled", false);
        inv.setItem(23, valueButton(Material.FIREWORK_STAR, "Random rotation", bool(randRot), "§7Click: toggle (ON/OFF)", "§7When ON, the ItemDisplay gets a random yaw/pitch on spawn"));

        inv.setItem(24, button(
                Material.TURTLE_HELMET,
                "§bPlayer Model settings",
                List.of(
                        "§7Configure the player-body renderer:",
                        "§7- pose selection (fixed/random pool)",
                        "§7- crouch/sleep/swim/ride poses",
                        "§7- optional TextDisplay timer nameplate",
                        "§7- safety marker options",
                        "§8Click to open"
                )
        ));

        // Nameplate settings button
        inv.setItem(17, button(
                Material.OAK_SIGN,
                "§dNameplate settings",
                List.of(
                        "§7Text nameplates for all corpse modes",
                        "§7Works on: ArmorStand / ItemDisplay / PlayerModel",
                        "§7Styles: FLAT (fixed) or BILLBOARD (auto-rotate)",
                        "§8Click to open"
                )
        ));

        // Open Display Studio button
        inv.setItem(25, button(
                Material.CRAFTING_TABLE,
                "§eOpen Display Studio",
                List.of(
                        "§7In-world ItemDisplay editor for:",
                        "§7- offset X/Y/Z",
                        "§7- scale",
                        "§7- fixed rotation (yaw/pitch)",
                        "§8Left-click: cancel, Right-click: save"
                )
        ));

        // Slots 17 and 18 are edge positions of a 27-slot grid. Placing these buttons after
        // fillBorder makes them replace the border there.
        inv.setItem(18, button(
                Material.BOOKSHELF,
                "§eManage Poses",
                List.of(
                        "§7Create + edit corpse poses:",
                        "§7- ArmorStand poses",
                        "§7- ItemDisplay body models (3D items)",
                        "§7- PlayerModel pose pools",
                        "§8Click to open Pose List"
                )
        ));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

    private void openDisplay(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DISPLAY), 27, title("Dead Body - Equipment"));
        fillBorder(inv);

        boolean rhEnabled = c.getBoolean("display-items.right-hand.enabled", true);
        String rhSource = String.valueOf(c.getString("display-items.right-hand.source", "selecteditem"));

        boolean ohEnabled = c.getBoolean("display-items.off-hand.enabled", true);
        String ohSource = String.valueOf(c.getString("display-items.off-hand.source", "offhand"));

        inv.setItem(10, valueButton(Material.IRON_SWORD, "Right-hand enabled", bool(rhEnabled), "§7Click to toggle"));
        inv.setItem(11, valueButton(Material.ITEM_FRAME, "Right-hand source", rhSource, "§7Click to cycle"));

        inv.setItem(12, valueButton(Material.DIAMOND_PICKAXE, "Off-hand enabled", bool(ohEnabled), "§7Click to toggle"));
        inv.setItem(13, valueButton(Material.ITEM_FRAME, "Off-hand source", ohSource, "§7Click to cycle"));

        inv.setItem(14, valueButton(Material.CHAINMAIL_CHESTPLATE, "Show chestplate", bool(c.getBoolean("display-items.chestplate", true)), "§7Click to toggle"));
        inv.setItem(15, valueButton(Material.CHAINMAIL_LEGGINGS, "Show leggings", bool(c.getBoolean("display-items.leggings", true)), "§7Click to toggle"));
        inv.setItem(16, valueButton(Material.CHAINMAIL_BOOTS, "Show boots", bool(c.getBoolean("display-items.boots", true)), "§7Click to toggle"));

        inv.setItem(19, valueButton(Material.CHEST, "Store armor in container", bool(c.getBoolean("container.include-armor", true)), "§7Click to toggle"));
        inv.setItem(20, valueButton(Material.SHIELD, "Store offhand in container", bool(c.getBoolean("container.include-offhand", true)), "§7Click to toggle"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }


    /**
     * Entry menu for the three filter lists. It only shows navigation buttons and reads no config.
     */
    private void openFiltersMain(Player p) {
        Inventory inv = Bukkit.createInventory(new Holder(Menu.FILTERS_MAIN), 27, title("Dead Body - Filters"));
        fillBorder(inv);

        inv.setItem(11, button(Material.HOPPER, "§eMaterials blacklist", List.of("§7filters.materials", "§7Click to edit")));
        inv.setItem(13, button(Material.NAME_TAG, "§ePDC keys blacklist", List.of("§7filters.pdc-keys", "§7Click to edit")));
        inv.setItem(15, button(Material.PAPER, "§eLore contains blacklist", List.of("§7filters.lore-contains", "§7Click to edit")));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

    private void openFilters(Player p) {
        FileConfiguration c = plugin.getConfig();
        // getStringList gives an empty list when the path is absent, which leaves the menu with
        // only its border and controls. The copy keeps edits to this list away from the config's
        // own list.
        List<String> mats = new ArrayList<>(c.getStringList("filters.materials"));

        Inventory inv = Bukkit.createInventory(new Holder(Menu.FILTERS_MATERIALS), 54, title("Dead Body - Filters - Materials"));
        fillBorder(inv);

        // Entries fill slots from 0 upward over the border, because 54-slot list menus use the top
        // five rows for entries.
        int slot = 0;
        for (String m : mats) {
            Material type;
            // An unknown name makes Material.valueOf throw. The entry is then shown as a BARRIER
            // but keeps its raw text as the name, so a bad config value still appears and can be
            // removed.
            try {
                type = Material.valueOf(m);
            } catch (Exception ex) {
                type = Material.BARRIER;
            }
            inv.setItem(slot++, valueButton(type, "§e" + m, "", "§7Click to remove"));
            // The check runs after the increment, so at most 45 entries (slots 0–44) are placed.
            // The rest are not shown, and the bottom row 45–53 stays free for controls.
            if (slot >= 45) break;
        }

        // 54-slot menus keep Back at 49 and Close at 53. 45, 46 and 48 hold the list actions.
        inv.setItem(45, button(Material.LIME_DYE, "§aAdd held item", List.of("§7Adds your main-hand material", "§7to filters.materials")));
        inv.setItem(46, button(Material.RED_DYE, "§cClear list", List.of("§7Shift-click to clear")));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }


    private void openFiltersPdc(Player p) {
        FileConfiguration c = plugin.getConfig();
        List<String> keys = new ArrayList<>(c.getStringList("filters.pdc-keys"));

        Inventory inv = Bukkit.createInventory(new Holder(Menu.FILTERS_PDC), 54, title("Dead Body - Filters - PDC Keys"));
        fillBorder(inv);

        // Same layout and 45-entry cap as the materials list.
        int slot = 0;
        for (String k : keys) {
            ItemStack it = valueButton(Material.NAME_TAG, "§e" + k, "", "§7Click to remove");
            ItemMeta meta = it.getItemMeta();
            // The raw key is stored on the button itself. The display name carries a colour
            // prefix, so the stored value is the exact list entry without formatting.
            meta.getPersistentDataContainer().set(stringItemKey, PersistentDataType.STRING, k);
            it.setItemMeta(meta);
            inv.setItem(slot++, it);
            if (slot >= 45) break;
        }

        inv.setItem(45, button(Material.LIME_DYE, "§aAdd key", List.of("§7Click then type a key in chat", "§7Example: §fmyplugin:soulbound", "§7Type §fcancel §7to abort")));
        inv.setItem(46, button(Material.RED_DYE, "§cClear list", List.of("§7Shift-click to clear")));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }


    /**
     * Same layout and cap as the other list menus. Tokens are stored under the same key as PDC
     * entries, so the open Menu is what tells the two kinds apart.
     */
    private void openFiltersLore(Player p) {
        FileConfiguration c = plugin.getConfig();
        List<String> tokens = new ArrayList<>(c.getStringList("filters.lore-contains"));

        Inventory inv = Bukkit.createInventory(new Holder(Menu.FILTERS_LORE), 54, title("Dead Body - Filters - Lore Tokens"));
        fillBorder(inv);

        int slot = 0;
        for (String t : tokens) {
            ItemStack it = valueButton(Material.PAPER, "§e" + t, "", "§7Click to remove");
            ItemMeta meta = it.getItemMeta();
            meta.getPersistentDataContainer().set(stringItemKey, PersistentDataType.STRING, t);
            it.setItemMeta(meta);
            inv.setItem(slot++, it);
            if (slot >= 45) break;
        }

        inv.setItem(45, button(Material.LIME_DYE, "§aAdd token", List.of("§7Click then type a substring in chat", "§7Type §fcancel §7to abort")));
        inv.setItem(46, button(Material.RED_DYE, "§cClear list", List.of("§7Shift-click to clear")));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }


    /**
     * Lists config worlds-enabled, using the same 45-entry layout as the filter lists.
     */
    private void openWorlds(Player p) {
        FileConfiguration c = plugin.getConfig();
        List<String> worlds = new ArrayList<>(c.getStringList("worlds-enabled"));

        Inventory inv = Bukkit.createInventory(new Holder(Menu.WORLDS), 54, title("Dead Body - Worlds Enabled"));
        fillBorder(inv);

        int slot = 0;
        for (String w : worlds) {
            ItemStack it = valueButton(Material.MAP, "§e" + w, "", "§7Click to remove");
            ItemMeta meta = it.getItemMeta();
            // World entries use their own key, separate from the one used by the filter lists.
            meta.getPersistentDataContainer().set(worldItemKey, PersistentDataType.STRING, w);
            it.setItemMeta(meta);
            inv.setItem(slot++, it);
            if (slot >= 45) break;
        }

        inv.setItem(45, button(Material.COMPASS, "§aAdd current world", List.of("§7Adds your current world", "§7to §eworlds-enabled")));
        inv.setItem(46, button(Material.NAME_TAG, "§aAdd by name", List.of("§7Click then type a world name in chat", "§7Type §fcancel §7to abort")));
        // Clear sits at 48 here because 46 holds "Add by name".
        inv.setItem(48, button(Material.RED_DYE, "§cClear list", List.of("§7Shift-click to clear")));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }


    /**
     * Each button shows one boolean debug flag, with false as the default.
     */
    private void openDebug(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEBUG), 27, title("Dead Body - Debug"));
        fillBorder(inv);

        inv.setItem(10, valueButton(Material.REDSTONE_TORCH, "Log spawns", bool(c.getBoolean("debug.log-spawns", false)), "§7Click to toggle"));
        inv.setItem(11, valueButton(Material.REDSTONE_TORCH, "Log despawns", bool(c.getBoolean("debug.log-despawns", false)), "§7Click to toggle"));
        inv.setItem(12, valueButton(Material.REDSTONE_TORCH, "Log interactions", bool(c.getBoolean("debug.log-interactions", false)), "§7Click to toggle"));
        inv.setItem(13, valueButton(Material.SPYGLASS, "Debug placement Y", bool(c.getBoolean("debug.y-placement", false)), "§7Click to toggle"));
        inv.setItem(14, valueButton(Material.BOOK, "Pose log", bool(c.getBoolean("debug.pose-log", false)), "§7Click to toggle"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

}
