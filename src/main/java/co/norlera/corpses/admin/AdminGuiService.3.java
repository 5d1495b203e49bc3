package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.placement.PlacementMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Simple in-game config editor for common settings.
 */
public final class AdminGuiService implements Listener {

    private final CorpsesPlugin plugin;

    // Chat prompts for menu actions
    private enum PromptType {
        CONTAINER_TITLE,
        ADD_WORLD,
        ADD_PDC_KEY,
        ADD_LORE_TOKEN,
        FORCE_POSE,
        DEATH_MOB_SEARCH,
        MOB_CORPSE_ALLOW_TYPE,
        MOB_CORPSE_DENY_TYPE,
        MOB_CORPSES_MYTHIC_ADD_ID,
        MOB_CORPSES_MYTHIC_REMOVE_ID,
        PLAYER_POSE_POOL,
        NAMEPLATE_FORMAT,

        DESPAWN_GLOBAL_POOL,
        DESPAWN_POSE_POOL
    }

    /**
     * Marker holder whose only job is to carry the menu an inventory was opened for, so clicks can
     * be routed by menu. getInventory always returns null here, so nothing may rely on it to reach
     * the inventory.
     */
    private static final class Holder implements InventoryHolder {
        private final Menu menu;

        private Holder(final Menu menu) {
            this.menu = menu;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    // -----------------------------
    // Submenus
    // -----------------------------

    private void openCombat(final Player p) {
        // The file is reloaded on every open, so edits made by hand show up without a reload. A
        // missing file gives an empty config, and the defaults below are shown instead.
        YamlConfiguration cb = loadCombatConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.COMBAT), 27, title("Dead Body - Combat Logging"));
        fillBorder(inv);

        // The lore warns that toggling this needs a restart. The other values take effect through
        // the Apply button.
        inv.setItem(10, valueButton(Material.LEVER, "Enabled", bool(cb.getBoolean("enabled", true)), "§7Click to toggle (restart required)"));

        inv.setItem(11, valueButton(Material.IRON_SWORD, "Tag on PvP", bool(cb.getBoolean("combat-tag.tag-on-pvp", true)), "§7Click to toggle"));
        inv.setItem(12, valueButton(Material.ZOMBIE_HEAD, "Tag on PvE", bool(cb.getBoolean("combat-tag.tag-on-pve", false)), "§7Click to toggle"));
        inv.setItem(13, valueButton(Material.CLOCK, "Tag duration (seconds)", String.valueOf(cb.getInt("combat-tag.duration-seconds", 10)),
                "§7Left: +1  Right: -1", "§7Shift: +/-5"));

        inv.setItem(14, valueButton(Material.ARMOR_STAND, "Proxy body", bool(cb.getBoolean("proxy.enabled", true)), "§7Click to toggle"));

        inv.setItem(15, valueButton(Material.SAND, "Proxy despawn (seconds)", String.valueOf(cb.getInt("proxy.despawn-seconds", 300)),
                "§7Left: +10  Right: -10", "§7Shift: +/-50"));

        inv.setItem(16, valueButton(Material.SHIELD, "Logout countdown (seconds)", String.valueOf(cb.getInt("safe-logout.logout-countdown-seconds", 5)),
                "§7Left: +1  Right: -1", "§7Shift: +/-5"));

        // Apply / reload button
        inv.setItem(24, button(Material.LIME_DYE, "§aApply now", List.of("§7Saves combat-bodies.yml", "§7and runs §e/combatbodies reload", "§7(if available)")));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

    private YamlConfiguration loadCombatConfig() {
        File f = new File(plugin.owningPlugin().getDataFolder(), "combat-bodies.yml");
        return YamlConfiguration.loadConfiguration(f);
    }

    /**
     * A failed save is only logged. The caller gets no signal and the menu keeps showing the
     * in-memory values.
     */
    private void saveCombatConfig(YamlConfiguration cfg) {
        try {
            File f = new File(plugin.owningPlugin().getDataFolder(), "combat-bodies.yml");
            cfg.save(f);
        } catch (Exception ex) {
            plugin.owningPlugin().getLogger().warning("Failed to save combat-bodies.yml: " + ex.getMessage());
        }
    }

    private void openPlacement(final Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.PLACEMENT), 27, title("Dead Body - Placement"));
        fillBorder(inv);

        // String.valueOf keeps mode non-null. A null value would become the text "null" rather
        // than throwing.
        String mode = String.valueOf(c.getString("placement.mode", PlacementMode.FALL_TO_GROUND.name()));

        inv.setItem(10, valueButton(Material.GRASS_BLOCK, "Placement mode", mode, "§7Left: next  Right: previous", "§7SNAP_TO_SURFACE, FALL_TO_GROUND, ABSOLUTE"));

        inv.setItem(11, valueButton(Material.SPYGLASS, "Ray depth", fmt(c.getDouble("placement.ray-depth", 64.0)), "§7Left: +1.0  Right: -1.0", "§7Shift: +/-5.0"));
        inv.setItem(12, valueButton(Material.LEAD, "Max snap distance", fmt(c.getDouble("placement.max-snap-distance", 6.0)), "§7Left: +0.25  Right: -0.25", "§7Shift: +/-1.0"));

        inv.setItem(13, valueButton(Material.WATER_BUCKET, "Allow in fluids", bool(c.getBoolean("placement.allow-in-fluids", false)), "§7Click to toggle"));

        inv.setItem(14, valueButton(Material.CLOCK, "Fall timeout (ticks)", String.valueOf(c.getInt("placement.fall-timeout-ticks", 100)),
                "§7Left: +10  Right: -10", "§7Shift: +/-50"));

        inv.setItem(15, valueButton(Material.BEDROCK, "Clamp Y min", fmt(c.getDouble("placement.clamp-y-offset-min", -3.0)), "§7Left: +0.25  Right: -0.25", "§7Shift: +/-1.0"));
        inv.setItem(16, valueButton(Material.BEDROCK, "Clamp Y max", fmt(c.getDouble("placement.clamp-y-offset-max", 3.0)), "§7Left: +0.25  Right: -0.25", "§7Shift: +/-1.0"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openDeathPoses(final Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_POSES), 27, title("Dead Body - Death Poses"));
        fillBorder(inv);

        boolean enabled = c.getBoolean("death-poses.enabled", true);
        boolean mobOverrides = c.getBoolean("death-poses.mob-overrides-cause", true);
        // Upper-cased so lower-case values in the file still match ALL or LIST.
        String defaultPool = String.valueOf(c.getString("death-poses.default-pool", "ALL")).toUpperCase(Locale.ROOT);

        inv.setItem(10, valueButton(Material.LEVER, "Enable death pose rules", bool(enabled), "§7Click to toggle"));

        inv.setItem(11, valueButton(Material.ZOMBIE_HEAD, "Mob overrides cause", bool(mobOverrides), "§7If a mob pool exists, use it first"));

        inv.setItem(12, valueButton(Material.BOOK, "Default pose pool", defaultPool,
                "§7Click to cycle: ALL / LIST", "§7ALL = any pose", "§7LIST = only 'default-poses'"));

        inv.setItem(13, button(Material.WRITABLE_BOOK, "§eEdit default pose list", List.of("§7Only used when default-pool = LIST", "§7Click to edit.")));

        inv.setItem(14, button(Material.PAPER, "§eEdit cause pools", List.of("§7Fall, projectile, drowning, fire, etc.", "§7Click to open.")));

        inv.setItem(15, button(Material.SPAWNER, "§eEdit mob pools", List.of("§7Zombie, skeleton, player, etc.", "§7Click to open.")));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openMobCorpses(final Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.MOB_CORPSES), 27, "Dead Body §8- §aMob Corpses");
        fillBorder(inv);

        boolean enabled = c.getBoolean("mob-corpses.enabled", false);
        boolean spawnWhenEmpty = c.getBoolean("mob-corpses.spawn-when-empty", false);
        String mode = String.valueOf(c.getString("mob-corpses.visual-mode", "ITEM_DISPLAY")).toUpperCase(Locale.ROOT);

        // Mob corpses do NOT support PLAYER_MODEL.
        if ("PLAYER_MODEL".equalsIgnoreCase(mode)) {
            mode = "ITEM_DISPLAY";
        }

        // Only the counts are shown here. An empty allow list means every mob is allowed apart
        // from denied types.
        int allowCount = c.getStringList("mob-corpses.allowed-types").size();
        int denyCount = c.getStringList("mob-corpses.deny-types").size();

        inv.setItem(10, valueButton(Material.LEVER, "§eEnabled", bool(enabled),
                "§7Spawn corpses for non-player entities.", "§7Click to toggle."));

        inv.setItem(11, valueButton(Material.ITEM_FRAME, "§eVisual Mode", "§f" + mode,
                "§7Click to cycle: §fITEM_DISPLAY §7<-> §fARMOR_STAND",
                "§8Note: §7Mob corpses do not support §fPLAYER_MODEL§7."));

        inv.setItem(12, valueButton(Material.DROPPER, "§eSpawn when empty", bool(spawnWhenEmpty),
                "§7If disabled, a mob corpse only spawns when it has drops.", "§7Click to toggle."));

        inv.setItem(13, button(Material.NAME_TAG, "§eAllowed Types", List.of(
                "§7If empty: allow all mobs (except denied types).",
                "§7Entries: §f" + allowCount,
                "§7Click to edit."
        )));

        inv.setItem(14, button(Material.BARRIER, "§eDenied Types", List.of(
                "§7Always prevented, even if allow list is empty.",
                "§7Entries: §f" + denyCount,
                "§7Click to edit."
        )));

        // MythicMobs submenu entry
        boolean mmAvailable = (plugin.getMythicMobsHook() != null && plugin.getMythicMobsHook().isAvailable());
        boolean mmEnabled = c.getBoolean("mob-corpses.mythic-mobs.enabled", false);
        String mmMode = String.valueOf(c.getString("mob-corpses.mythic-mobs.filter-mode", "BLACKLIST")).toUpperCase(Locale.ROOT);
        int mmCount = c.getStringList("mob-corpses.mythic-mobs.ids").size();
        inv.setItem(15, button(Material.NETHER_STAR, "§eMythicMobs Support", List.of(
                "§7Status: " + (mmAvailable ? "§aDetected" : "§cNot detected"),
                "§7Enabled: " + bool(mmEnabled),
                "§7Filter: §f" + mmMode,
                "§7IDs in list: §f" + mmCount,
                "§7Click to configure."
        )));

        // LibsDisguises mob model settings
        boolean ldAvailable = plugin.getMobCorpseVisualService() != null && plugin.getMobCorpseVisualService().isAvailable();
        inv.setItem(16, valueButton(Material.ZOMBIE_HEAD, "LibsDisguises Mob Model",
                bool(c.getBoolean("mob-corpses.disguise.enabled", true)),
                "§7Renders mob corpses as disguised mob models.",
                "§7Requires LibsDisguises.",
                "§7Status: " + (ldAvailable ? "§aAvailable" : "§cMissing/Disabled")));
        // trimValue is applied to the pose string before display.
        inv.setItem(17, valueButton(Material.SKELETON_SKULL, "Mob Model Pose",
                trimValue(c.getString("mob-corpses.disguise.pose", "DYING")),
                "§7Pose applied to disguised mobs.",
                "§7Click to cycle."));
        inv.setItem(18, valueButton(Material.SLIME_BALL, "Mob Model Y-Offset",
                fmt(c.getDouble("mob-corpses.disguise.y-offset", 0.0)),
                "§7Extra vertical offset for disguised mobs.",
                "§7Left: +0.05 | Right: -0.05 | Shift: x5"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openMobCorpsesMythic(final Player p) {
        FileConfiguration cfg = plugin.getConfig();

        boolean hooked = (plugin.getMythicMobsHook() != null && plugin.getMythicMobsHook().isAvailable());
        boolean enabled = cfg.getBoolean("mob-corpses.mythic-mobs.enabled", false);
        String mode = String.valueOf(cfg.getString("mob-corpses.mythic-mobs.filter-mode", "BLACKLIST")).toUpperCase(Locale.ROOT);
        // A local copy of the configured IDs, used only to mark each discovered ID as in or out of
        // the list.
        List<String> configured = new ArrayList<>(cfg.getStringList("mob-corpses.mythic-mobs.ids"));

        // Params: Holder, size, title
        Inventory inv = Bukkit.createInventory(new Holder(Menu.MOB_CORPSES_MYTHIC), 54, "§8Mob Corpses | MythicMobs");
        // The border is filled first so that the buttons set afterwards overwrite any border slot
        // they share.
        fillBorder(inv);

        // toggle / controls row
        inv.setItem(45, button(Material.LEVER, "§eEnabled: " + (enabled ? "§aYES" : "§cNO"), List.of(
                "§7When enabled, corpses can be filtered by MythicMob internal name.",
                "§7Detected: " + (hooked ? "§aYes" : "§cNo"),
                "§7Click to toggle."
        )));
        inv.setItem(46, button(Material.HOPPER, "§eFilter Mode: §f" + mode, List.of(
                "§7BLACKLIST: spawn corpses for all MythicMobs except listed.",
                "§7WHITELIST: spawn corpses only for listed.",
                "§7Click to toggle."
        )));

        inv.setItem(47, button(Material.ANVIL, "§eAdd MythicMob ID", List.of(
                "§7Type the MythicMob internal name in chat.",
                "§7Example: §fTankZombie",
                "§7Type §fcancel§7 to abort."
        )));
        inv.setItem(48, button(Material.BARRIER, "§eRemove MythicMob ID", List.of(
                "§7Type the MythicMob internal name in chat.",
                "§7Type §fcancel§7 to abort."
        )));

        inv.setItem(49, button(Material.ARROW, "§eBack", List.of("§7Return to Mob Corpses.")));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of("§7Close this menu.")));

        // show discovered IDs (click toggles in-list)
        List<String> discovered = Collections.emptyList();
        if (hooked) {
            // Any failure from the hook, even an Error, leaves the list empty, and the menu then
            // shows the "No MythicMobs found" card instead of failing to open.
            try {
                discovered = new ArrayList<>(plugin.getMythicMobsHook().listMobInternalNames());
            } catch (Throwable ignored) {
            }
        }

        if (discovered.isEmpty()) {
            inv.setItem(22, button(Material.PAPER, "§eNo MythicMobs found", List.of(
                    hooked ? "§7MythicMobs is detected but no mob types were returned via API." : "§7MythicMobs not detected.",
                    "§7Use §eAdd MythicMob ID§7 to manage the list manually."
            )));
        } else {
            // Sorted case-insensitively so the same IDs land in the same slots on every redraw.
            // The copy made above is what allows sorting in place.
            discovered.sort(String.CASE_INSENSITIVE_ORDER);
            int slot = 0;
            for (String id : discovered) {
                // Slots 45 to 53 are the control row, so at most 45 IDs are shown. Any further
                // discovered IDs can only be managed through the add and remove chat prompts.
                if (slot >= 45) break;
                // Blank or null names are skipped without using a slot, so the next real ID takes
                // that slot.
                if (id == null || id.isBlank()) continue;
                boolean inList = containsIgnoreCase(configured, id);
                Material mat = inList ? Material.LIME_DYE : Material.GRAY_DYE;
                inv.setItem(slot, button(mat, "§e" + id, List.of(
                        "§7In list: " + (inList ? "§aYes" : "§cNo"),
                        "§7Click to toggle."
                )));
                slot++;
            }
        }

        p.openInventory(inv);
    }

    private void handleMobCorpsesMythicClick(final Player p, final int slot, final ClickType click, final ItemStack current) {
        FileConfiguration cfg = plugin.getConfig();

        // back
        if (slot == 49) {
            openMobCorpses(p);
            return;
        }
        // close
        if (slot == 53) {
            p.closeInventory();
            return;
        }

        // controls
        if (slot == 45) {
            boolean enabled = cfg.getBoolean("mob-corpses.mythic-mobs.enabled", false);
            // The value is saved straight away and the menu is reopened so the button shows the
            // new value.
            cfg.set("mob-corpses.mythic-mobs.enabled", !enabled);
            plugin.saveConfigFile();
            openMobCorpsesMythic(p);
            return;
        }
        if (slot == 46) {
            String mode = String.valueOf(cfg.getString("mob-corpses.mythic-mobs.filter-mode", "BLACKLIST")).toUpperCase(Locale.ROOT);
            // Only WHITELIST flips to BLACKLIST. Any other stored value, such as "blacklist" or an
            // unknown word, becomes WHITELIST.
            String next = mode.equalsIgnoreCase("WHITELIST") ? "BLACKLIST" : "WHITELIST";
            cfg.set("mob-corpses.mythic-mobs.filter-mode", next);
            plugin.saveConfigFile();
            openMobCorpsesMythic(p);
            return;
        }

        // prompt add
        if (slot == 47) {
            // The prompt is registered before the inventory is closed.
            startPrompt(p, PromptType.MOB_CORPSES_MYTHIC_ADD_ID, Menu.MOB_CORPSES_MYTHIC,
                    "§eType a MythicMob internal name to add.",
                    "§7Example: §fTankZombie",
                    "§7Type §fcancel§7 to abort."
            );
            p.closeInventory();
            return;
        }

        // prompt remove
        if (slot == 48) {
            startPrompt(p, PromptType.MOB_CORPSES_MYTHIC_REMOVE_ID, Menu.MOB_CORPSES_MYTHIC,
                    "§eType a MythicMob internal name to remove.",
                    "§7Type §fcancel§7 to abort."
            );
            p.closeInventory();
            return;
        }

        // toggle discovered id by clicking
        if (slot >= 0 && slot < 45) {
            // Clicks on empty slots or on items without a display name in this range are ignored.
            if (current == null || !current.hasItemMeta() || !current.getItemMeta().hasDisplayName()) return;
            String raw = current.getItemMeta().getDisplayName();
            String id = ChatColor.stripColor(raw);
            if (id == null) return;
            id = id.trim();
            if (id.isBlank()) return;

            // Edits go to a local list, and the whole list is written back with set before saving.
            List<String> ids = new ArrayList<>(cfg.getStringList("mob-corpses.mythic-mobs.ids"));
            // Matching ignores case. A click removes every stored spelling of the ID, or adds it
            // once with the casing shown on the button.
            if (containsIgnoreCase(ids, id)) {
                removeIgnoreCase(ids, id);
            } else {
                ids.add(id);
            }
            cfg.set("mob-corpses.mythic-mobs.ids", ids);
            plugin.saveConfigFile();
            openMobCorpsesMythic(p);
        }
    }

    private void handleMobCorpseMythicAddId(final Player p, final String msg) {
        // A null message is treated like blank input, and nothing is written.
        String id = msg == null ? "" : msg.trim();
        if (id.isBlank()) {
            plugin.msg(p, "§cPlease type a MythicMob internal name.");
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        List<String> ids = new ArrayList<>(cfg.getStringList("mob-corpses.mythic-mobs.ids"));
        // The duplicate check ignores case, so "tankzombie" is rejected when "TankZombie" is
        // stored. The typed casing is what gets stored.
        if (!containsIgnoreCase(ids, id)) {
            ids.add(id);
            cfg.set("mob-corpses.mythic-mobs.ids", ids);
            plugin.saveConfigFile();
            plugin.msg(p, "§aAdded MythicMob ID: §f" + id);
        } else {
            plugin.msg(p, "§eAlready in list: §f" + id);
        }
    }

    private void handleMobCorpseMythicRemoveId(final Player p, final String msg) {
        String id = msg == null ? "" : msg.trim();
        if (id.isBlank()) {
            plugin.msg(p, "§cPlease type a MythicMob internal name.");
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        List<String> ids = new ArrayList<>(cfg.getStringList("mob-corpses.mythic-mobs.ids"));
        // Every entry matching in any case is removed, not just the first.
        if (containsIgnoreCase(ids, id)) {
            removeIgnoreCase(ids, id);
            cfg.set("mob-corpses.mythic-mobs.ids", ids);
            plugin.saveConfigFile();
            plugin.msg(p, "§aRemoved MythicMob ID: §f" + id);
        } else {
            plugin.msg(p, "§eNot in list: §f" + id);
        }
    }

    /**
     * The menu reopens after every prompt answer, including blank or duplicate input. The extra
     * save here runs even when the handler changed nothing.
     */
    private void handleMobCorpseMythicIdPrompt(final Player p, final String msg, final boolean add) {
        if (add) handleMobCorpseMythicAddId(p, msg);
        else handleMobCorpseMythicRemoveId(p, msg);

        plugin.saveConfigFile();
        openMobCorpsesMythic(p);
    }

    /**
     * Returns false for a null list or null value. Null entries inside the list are skipped rather
     * than matched.
     */
    private static boolean containsIgnoreCase(final List<String> list, final String value) {
        if (list == null || value == null) return false;
        for (String s : list) {
            if (s == null) continue;
            if (s.equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static void removeIgnoreCase(final List<String> list, final String value) {
        if (list == null || value == null) return;
        list.removeIf(s -> s != null && s.equalsIgnoreCase(value));
    }
}
