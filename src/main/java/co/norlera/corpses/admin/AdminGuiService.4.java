package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Listens for events; the shown methods only build and open the chest menus that edit corpse and
 * pose settings in the plugin config.
 */
public final class AdminGuiService implements Listener {

    private final CorpsesPlugin plugin;
    /**
     * Last pool editor opened per player, keyed by UUID; opening another pool editor replaces the
     * entry rather than stacking it.
     */
    private final Map<UUID, RuleEditContext> ruleEditing = new HashMap<>();

    private enum RuleType {CAUSE, MOB, DEFAULT}

    private record RuleEditContext(RuleType type, String key) {
    }

    /**
     * Tags each created inventory with the Menu it was built for. getInventory returns null, so
     * the holder carries only that tag, not a reference back to the inventory.
     */
    private static final class Holder implements InventoryHolder {
        private final Menu menu;

        private Holder(Menu menu) {
            this.menu = menu;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private void openMobCorpseAllowedTypes(Player p) {
        openMobCorpseTypeList(p, true);
    }

    private void openMobCorpseDenyTypes(Player p) {
        openMobCorpseTypeList(p, false);
    }

    /**
     * Every exit path, whether rejected, added or already present, reopens the same allow or deny
     * list so the admin lands back in the menu.
     */
    private void handleMobCorpseTypeAddPrompt(Player p, String msg, boolean allowList) {
        String raw = msg.trim();
        if (raw.isEmpty()) {
            plugin.msg(p, "§cType an entity type (example: ZOMBIE). Use /minecraft: wiki names."
                    .replace("/minecraft:", ""));
            if (allowList) openMobCorpseAllowedTypes(p);
            else openMobCorpseDenyTypes(p);
            return;
        }

        // Accepts chat input in any case and with spaces, e.g. "wither skeleton" becomes
        // "WITHER_SKELETON" before the enum lookup.
        String normalized = raw.toUpperCase(Locale.ROOT).replace(' ', '_');
        EntityType type;
        try {
            type = EntityType.valueOf(normalized);
        } catch (IllegalArgumentException ex) {
            plugin.msg(p, "§cUnknown entity type: §f" + raw);
            if (allowList) openMobCorpseAllowedTypes(p);
            else openMobCorpseDenyTypes(p);
            return;
        }

        // Only living entities, excluding players, armor stands and interaction/display entities.
        if (!type.isAlive()
                || type == EntityType.PLAYER
                || type == EntityType.ARMOR_STAND
                || type == EntityType.INTERACTION
                || type == EntityType.ITEM_DISPLAY
                || type == EntityType.TEXT_DISPLAY) {
            plugin.msg(p, "§cThat entity type is not valid for mob corpses: §f" + type.name());
            if (allowList) openMobCorpseAllowedTypes(p);
            else openMobCorpseDenyTypes(p);
            return;
        }

        FileConfiguration c = plugin.getConfig();
        String path = allowList ? "mob-corpses.allowed-types" : "mob-corpses.deny-types";
        // Edits a copy of the stored list and writes it back with set().
        List<String> list = new ArrayList<>(c.getStringList(path));

        String key = type.name();
        // Only a new key saves the file and reloads; a duplicate leaves the config untouched.
        if (!list.contains(key)) {
            list.add(key);
            c.set(path, list);
            plugin.saveConfigFile();
            plugin.reload();
            plugin.msg(p, "§aAdded: §f" + key);
        } else {
            plugin.msg(p, "§eAlready present: §f" + key);
        }

        if (allowList) openMobCorpseAllowedTypes(p);
        else openMobCorpseDenyTypes(p);
    }

    private void openMobCorpseTypeList(Player p, boolean allowed) {
        FileConfiguration c = plugin.getConfig();
        String path = allowed ? "mob-corpses.allowed-types" : "mob-corpses.deny-types";
        List<String> types = new ArrayList<>(c.getStringList(path));
        // Entries are uppercased and sorted only for display, so a slot index here does not match
        // the entry's position in the config list.
        types.replaceAll(s -> String.valueOf(s).toUpperCase(Locale.ROOT));
        types.sort(String::compareToIgnoreCase);

        Menu menu = allowed ? Menu.MOB_CORPSE_ALLOWED_TYPES : Menu.MOB_CORPSE_DENY_TYPES;

        // Six rows.
        int size = 54;
        String title = allowed ? "Dead Body §8- §aMob Types (Allow)" : "Dead Body §8- §cMob Types (Deny)";

        Inventory inv = Bukkit.createInventory(new Holder(menu), size, title);
        // The border is drawn first, so entries and controls placed afterwards replace any border
        // item in their slots.
        fillBorder(inv);

        // Show up to 45 entries (slots 0..44). Click to remove.
        int max = Math.min(types.size(), 45);
        for (int i = 0; i < max; i++) {
            String t = types.get(i);
            inv.setItem(i, button(Material.PAPER, "§f" + t, List.of("§7Click to remove.")));
        }

        // The "More..." item overwrites slot 44, so with more than 45 types only 44 are shown.
        // With 50 types, slots 0–43 hold entries and the remaining 6 are reachable only by editing
        // the file.
        if (types.size() > 45) {
            inv.setItem(44, button(Material.MAP, "§eMore...", List.of(
                    "§7List too long for GUI.",
                    "§7Edit §f" + path + " §7in dead-body.yml",
                    "§7to see / change additional entries."
            )));
        }

        // Slots 45–53 are the control row below the five entry rows.
        inv.setItem(45, button(
                Material.ANVIL,
                allowed ? "§aAdd allowed type" : "§cAdd denied type",
                List.of(
                        "§7Type an entity type in chat.",
                        "§7Example: §fZOMBIE",
                        "§7Type §fcancel §7to abort."
                )
        ));

        inv.setItem(46, button(Material.LAVA_BUCKET, "§cClear list", List.of(
                "§7Clears §f" + path,
                "§7Shift-click to confirm."
        )));

        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openDeathCauseList(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_CAUSE_LIST), 54, title("Dead Body - Cause Pools"));
        int i = 0;
        // Causes appear in enum declaration order, and only the first 45 fit. The raw cause name
        // is passed as the item key apart from the coloured display name.
        for (EntityDamageEvent.DamageCause cause : EntityDamageEvent.DamageCause.values()) {
            if (i >= 45) break;
            // A cause with no configured pool shows "Poses: 0" because getStringList yields an
            // empty list for a missing path.
            List<String> pool = c.getStringList("death-poses.cause-pools." + cause.name());
            inv.setItem(i++, stringItem(Material.PAPER, "§e" + cause.name(), cause.name(), List.of(
                    "§7Poses: §f" + pool.size(),
                    "§7Click to edit"
            )));
        }
        for (int r = 45; r < 54; r++) inv.setItem(r, button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openDeathCauseEdit(Player p, String causeName) {
        FileConfiguration c = plugin.getConfig();
        // Records which pool the following add, remove and clear clicks apply to before the menu
        // opens.
        ruleEditing.put(p.getUniqueId(), new RuleEditContext(RuleType.CAUSE, causeName));

        List<String> pool = c.getStringList("death-poses.cause-pools." + causeName);
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_CAUSE_EDIT), 54, title("Dead Body - Cause: " + causeName));

        int i = 0;
        for (String pose : pool) {
            // Pools longer than 45 poses show only their first 45.
            if (i >= 45) break;
            inv.setItem(i++, poseItemWithLore(pose, List.of("§7Click: remove from this pool")));
        }

        for (int r = 45; r < 54; r++) inv.setItem(r, button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));

        inv.setItem(45, button(Material.EMERALD, "§aAdd pose", List.of("§7Pick a pose to add")));
        inv.setItem(46, button(Material.LAVA_BUCKET, "§cClear pool", List.of("§7Remove all poses from this pool")));

        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openDeathMobList(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_MOB_LIST), 54, title("Dead Body - Mob Pools"));

        // We show existing pools + some common mob keys.
        int i = 0;
        // Existing pools come first in config order, then the common keys that have no pool yet.
        // Both share the same 45-slot cap.
        ConfigurationSection sec = c.getConfigurationSection("death-poses.mob-pools");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                if (i >= 45) break;
                List<String> pool = c.getStringList("death-poses.mob-pools." + key);
                inv.setItem(i++, stringItem(Material.SPAWNER, "§e" + key, key, List.of(
                        "§7Poses: §f" + pool.size(),
                        "§7Click to edit"
                )));
            }
        }

        List<String> common = List.of("PLAYER", "ZOMBIE", "SKELETON", "CREEPER", "SPIDER", "ENDERMAN", "DROWNED", "WITHER_SKELETON", "PILLAGER");
        for (String key : common) {
            if (i >= 45) break;
            // Skips common keys already listed from the config section, so no key appears twice.
            if (sec != null && sec.getKeys(false).contains(key)) continue;
            List<String> pool = c.getStringList("death-poses.mob-pools." + key);
            inv.setItem(i++, stringItem(Material.SPAWNER, "§e" + key, key, List.of(
                    "§7Poses: §f" + pool.size(),
                    "§7Click to edit"
            )));
        }

        for (int r = 45; r < 54; r++) inv.setItem(r, button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));

        inv.setItem(45, button(Material.ANVIL, "§aAdd/Edit by typing", List.of("§7Type an EntityType in chat", "§7Example: ZOMBIE")));

        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openDeathMobEdit(Player p, String mobTypeName) {
        FileConfiguration c = plugin.getConfig();
        ruleEditing.put(p.getUniqueId(), new RuleEditContext(RuleType.MOB, mobTypeName));

        List<String> pool = c.getStringList("death-poses.mob-pools." + mobTypeName);
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_MOB_EDIT), 54, title("Dead Body - Mob: " + mobTypeName));

        int i = 0;
        for (String pose : pool) {
            if (i >= 45) break;
            inv.setItem(i++, poseItemWithLore(pose, List.of("§7Click: remove from this pool")));
        }

        for (int r = 45; r < 54; r++) inv.setItem(r, button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));

        inv.setItem(45, button(Material.EMERALD, "§aAdd pose", List.of("§7Pick a pose to add")));
        inv.setItem(46, button(Material.LAVA_BUCKET, "§cClear pool", List.of("§7Remove all poses from this pool")));

        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openDefaultPosePoolEdit(Player p) {
        FileConfiguration c = plugin.getConfig();
        // The default pool reuses the DEATH_CAUSE_EDIT menu tag; the DEFAULT rule type stored here
        // is what tells it apart from a cause pool.
        ruleEditing.put(p.getUniqueId(), new RuleEditContext(RuleType.DEFAULT, "DEFAULT"));

        List<String> pool = c.getStringList("death-poses.default-poses");
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_CAUSE_EDIT), 54, title("Dead Body - Default Pose Pool"));

        int i = 0;
        for (String pose : pool) {
            if (i >= 45) break;
            inv.setItem(i++, poseItemWithLore(pose, List.of("§7Click: remove from this pool")));
        }
        for (int r = 45; r < 54; r++) inv.setItem(r, button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));

        inv.setItem(45, button(Material.EMERALD, "§aAdd pose", List.of("§7Pick a pose to add")));
        inv.setItem(46, button(Material.LAVA_BUCKET, "§cClear pool", List.of("§7Remove all poses from this pool")));

        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }


    private void openPosePicker(Player p) {
        FileConfiguration cfg = plugin.getConfig();
        List<?> rawList = cfg.getMapList("poses");

        Inventory inv = Bukkit.createInventory(new Holder(Menu.POSE_PICKER), 54, title("Dead Body - Pick a Pose"));

        int i = 0;
        if (rawList != null) {
            for (Object o : rawList) {
                // Each "poses" entry must be a map with a non-blank "name". Other entries are
                // skipped before the 45-slot check, so they take no slot.
                if (!(o instanceof Map<?, ?> m)) continue;
                Object n = m.get("name");
                if (n == null) continue;
                String name = String.valueOf(n);
                if (name.isBlank()) continue;
                if (i >= 45) break;
                inv.setItem(i++, poseItemWithLore(name, List.of("§7Click: add to pool")));
            }
        }
        for (int r = 45; r < 54; r++) inv.setItem(r, button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openPose(Player p) {
        // Three rows (27 slots); slot 22 is bottom-centre and 26 is bottom-right.
        Inventory inv = Bukkit.createInventory(new Holder(Menu.POSE), 27, title("Dead Body - Pose Studio"));
        fillBorder(inv);

        // Defaults to empty, and an empty or blank value is shown as OFF.
        String forced = plugin.getConfig().getString("poses-force-name", "");
        inv.setItem(10, valueButton(Material.NAME_TAG, "Forced pose",
                (forced != null && !forced.isBlank()) ? "§a" + forced : "§cOFF",
                "§7Optional: force one pose for all corpses.",
                "§7Click: set via chat", "§7Shift-click: clear"
        ));

        inv.setItem(11, button(Material.ARMOR_STAND, "§eStart Pose Studio", List.of(
                "§7Click, then type the pose name in chat."
        )));

        inv.setItem(12, button(Material.ITEM_FRAME, "§eStart ItemDisplay Pose Studio", List.of(
                "§7Edit ItemDisplay corpse models as poses.",
                "§7Click, then type the pose name in chat.",
                "§7Tip: use the \"Set Model Item\" tool inside the studio",
                "§7to type the item + CustomModelData in chat."
        )));

        inv.setItem(13, button(Material.BOOK, "§eBrowse / Edit poses", List.of(
                "§7Open a menu of all saved poses.",
                "§7Left-click: edit ArmorStand pose",
                "§7Right-click: edit ItemDisplay pose",
                "§7Shift-right: delete"
        )));

        inv.setItem(15, button(Material.RED_WOOL, "§cCancel current session", List.of(
                "§7If you are in a studio session, this exits."
        )));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openPoseList(Player p) {
        FileConfiguration cfg = plugin.getConfig();
        List<?> rawList = cfg.getMapList("poses");

        Inventory inv = Bukkit.createInventory(new Holder(Menu.POSE_LIST), 54, title("Dead Body - Poses"));

        int i = 0;
        if (rawList != null) {
            // Same filtering as the pose picker: only map entries with a non-blank "name" are
            // listed, up to 45.
            for (Object o : rawList) {
                if (!(o instanceof Map<?, ?> m)) continue;
                Object n = m.get("name");
                if (n == null) continue;
                String name = String.valueOf(n);
                if (name.isBlank()) continue;
                if (i >= 45) break;
                inv.setItem(i++, poseItem(name));
            }
        }

        for (int r = 45; r < 54; r++) inv.setItem(r, button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of()));
        inv.setItem(45, button(Material.ANVIL, "§aCreate new pose", List.of(
                "§7Starts Pose Studio",
                "§7then type a name in chat."
        )));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

}
