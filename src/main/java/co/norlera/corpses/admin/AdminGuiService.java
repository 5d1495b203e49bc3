package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.displaypose.ItemDisplayPoseStudioService;
import co.norlera.corpses.pose.PoseStudioService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Keeps per-player edit state in maps keyed by player UUID, so each player has at most one pending
 * chat prompt, despawn-pose edit and rule edit at a time.
 */
public final class AdminGuiService implements Listener {

    /**
     * Pairs a rule type with the key of the rule being edited.
     */
    private record RuleEditContext(RuleType type, String key) {}

    /**
     * Pairs what a pending chat prompt is for with the menu stored alongside it.
     */
    private static final class ChatPrompt {
        private final PromptType type;
        private final Menu returnMenu;

        private ChatPrompt(PromptType type, Menu returnMenu) {
            this.type = type;
            this.returnMenu = returnMenu;
        }
    }

    /**
     * Tags each created inventory with the Menu it shows, so a click can be matched to its menu
     * through the inventory's holder. The inventory itself is not kept here.
     */
    private static final class Holder implements InventoryHolder {
        private final Menu menu;

        private Holder(Menu menu) {
            this.menu = menu;
        }

        @Override
        public Inventory getInventory() {
            // The holder is only a marker. Callers must read the menu field and must not rely on
            // getInventory().
            return null;
        }
    }

    private final CorpsesPlugin plugin;
    private final PoseStudioService poseStudio;
    private final ItemDisplayPoseStudioService itemDisplayPoseStudio;
    private final NamespacedKey poseItemKey;

    private final NamespacedKey stringItemKey;

    private final NamespacedKey worldItemKey;

    /**
     * One prompt per player UUID. A new prompt for the same player replaces the old one.
     */
    private final Map<UUID, ChatPrompt> prompts = new HashMap<>();

    private final java.util.Map<java.util.UUID, String> despawnPoseEditing = new HashMap<>();

    private final java.util.Map<java.util.UUID, RuleEditContext> ruleEditing = new HashMap<>();

    public AdminGuiService(CorpsesPlugin plugin,
                           PoseStudioService poseStudio,
                           ItemDisplayPoseStudioService itemDisplayPoseStudio) {
        this.plugin = plugin;
        this.poseStudio = poseStudio;
        this.itemDisplayPoseStudio = itemDisplayPoseStudio;
        // All three keys share the owning plugin's namespace, so they do not clash with other
        // plugins' data on the same item.
        this.poseItemKey = new NamespacedKey(plugin.owningPlugin(), "poseItemName");
        this.stringItemKey = new NamespacedKey(plugin.owningPlugin(), "stringItem");
        this.worldItemKey = new NamespacedKey(plugin.owningPlugin(), "worldName");
    }

    /**
     * Every menu title gets the plugin's configured suffix.
     */
    private String title(String base) {
        return base + plugin.guiTitleSuffix();
    }

    public void openMain(Player p) {
        // Inventory sizes must be multiples of 9. Here 45 gives five rows: slots 10-16 and 19-25
        // are the inner cells of rows two and three, and 40 and 44 sit in the bottom row.
        Inventory inv = Bukkit.createInventory(new Holder(Menu.MAIN), 45, title("Dead Body Admin"));
        fillBorder(inv);

        inv.setItem(10, button(Material.CLOCK, "§eCore Settings", List.of("§7Lifetime, despawn rules, limits.")));
        inv.setItem(11, button(Material.CHEST, "§eContainer & Loot", List.of("§7Container title/size + storage rules.")));
        inv.setItem(12, button(Material.DIAMOND_SWORD, "§eEquipment Display", List.of("§7What the corpse shows in-hand/armor.")));
        inv.setItem(13, button(Material.PLAYER_HEAD, "§eCorpse Model", List.of("§7Renderer + head settings", "§7ArmorStand / ItemDisplay / PlayerModel", "§7Click to configure")));
        inv.setItem(14, button(Material.FIREWORK_ROCKET, "§eDespawn Effects", List.of("§7Sink animation, particles, sounds.")));
        inv.setItem(15, button(Material.TRIPWIRE_HOOK, "§eInteraction & Cleanup", List.of("§7Open delay, protection, auto-cleanup.")));
        inv.setItem(16, button(Material.GRASS_BLOCK, "§ePlacement & Snapping", List.of("§7Where the corpse spawns on uneven terrain.")));
        inv.setItem(19, button(Material.HOPPER, "§eItem Filters", List.of("§7Blacklist stored items by material / PDC / lore.")));
        inv.setItem(20, button(Material.MAP, "§eWorlds Enabled", List.of("§7Limit corpses to specific worlds.")));
        inv.setItem(21, button(Material.REDSTONE_TORCH, "§eDebug", List.of("§7Extra logging & diagnostics.")));
        inv.setItem(22, button(Material.ARMOR_STAND, "§ePose Studio", List.of("§7Create / save poses in-game.")));
        inv.setItem(23, button(Material.ZOMBIE_HEAD, "§eCombat Logging", List.of("§7Edit combat-bodies.yml (optional).")));
        inv.setItem(24, button(Material.BOOK, "§eDeath Pose Rules", List.of("§7Attach poses to specific death types", "§7Fall, projectile, mobs, etc.")));
        inv.setItem(25, button(Material.ZOMBIE_SPAWN_EGG, "§eMob Corpses", List.of("§7Enable corpses for mobs", "§7Zombie, skeleton, etc.", "§7Click to configure")));
        inv.setItem(40, button(Material.LIME_DYE, "§aReload", List.of("§7Reload dead-body.yml now.")));
        inv.setItem(44, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openCore(Player p) {
        FileConfiguration c = plugin.getConfig();
        // With 27 slots (three rows), Back at 22 and Close at 26 are in the bottom row.
        Inventory inv = Bukkit.createInventory(new Holder(Menu.CORE), 27, title("Dead Body - Core"));
        fillBorder(inv);

        inv.setItem(10, valueButton(Material.CLOCK, "Lifetime (minutes)", String.valueOf(c.getInt("lifetime-minutes", 10)), "§7Left: +1  Right: -1", "§7Shift: +/-5"));
        inv.setItem(11, valueButton(Material.CHEST, "Despawn when empty", bool(c.getBoolean("despawn-on-empty", true)), "§7Click to toggle"));
        inv.setItem(12, valueButton(Material.ENDER_EYE, "Refresh timer on loot", bool(c.getBoolean("refresh-timer-on-loot", false)), "§7Click to toggle"));
        inv.setItem(13, valueButton(Material.FEATHER, "Spawn Y offset", fmt(c.getDouble("spawn-y-offset", -0.3)), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));
        inv.setItem(14, valueButton(Material.ARMOR_STAND, "Max corpses", String.valueOf(c.getInt("max-corpses", 150)), "§7Left: +10  Right: -10", "§7Shift: +/-50"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openContainer(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.CONTAINER), 27, title("Dead Body - Container"));
        fillBorder(inv);

        // String.valueOf keeps the displayed value non-null.
        String titleFmt = String.valueOf(c.getString("container-title-format", "{player}'s Corpse"));
        inv.setItem(10, valueButton(Material.NAME_TAG, "Title format", titleFmt, "§7Click to edit in chat", "§7Placeholders: §f{player}"));

        // The stored size is shown as-is. The 27/36/45/54 limit in the lore is not checked here.
        int size = c.getInt("container-size", 54);
        inv.setItem(11, valueButton(Material.CHEST, "Container size", String.valueOf(size), "§7Left: next  Right: previous", "§7Valid: 27/36/45/54"));

        inv.setItem(13, valueButton(Material.CHAINMAIL_CHESTPLATE, "Store armor", bool(c.getBoolean("container.include-armor", true)), "§7Click to toggle"));
        inv.setItem(14, valueButton(Material.SHIELD, "Store offhand", bool(c.getBoolean("container.include-offhand", true)), "§7Click to toggle"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openEffects(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.EFFECTS), 27, title("Dead Body - Effects"));
        fillBorder(inv);

        inv.setItem(10, valueButton(Material.LEVER, "Animated despawn", bool(c.getBoolean("animated-despawn.enabled", true)), "§7Click to toggle"));
        inv.setItem(11, button(Material.END_CRYSTAL, "§6Despawn animations", List.of("§7Configure animation selection + tuning", "§7(including per-pose overrides)", "", "§eClick to open")));
        inv.setItem(12, valueButton(Material.BLAZE_POWDER, "Particle", String.valueOf(c.getString("animated-despawn.particle", "CLOUD")), "§7Click to cycle"));
        inv.setItem(13, valueButton(Material.GLOWSTONE_DUST, "Particle count", String.valueOf(c.getInt("animated-despawn.particle-count", 8)), "§7Left: +1  Right: -1", "§7Shift: +/-5"));
        inv.setItem(14, valueButton(Material.FEATHER, "Particle head offset Y", fmt(c.getDouble("animated-despawn.particle-head-offset-y", 0.0)), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));

        inv.setItem(15, valueButton(Material.NOTE_BLOCK, "Sound", String.valueOf(c.getString("animated-despawn.sound", "block.gravel.break")), "§7Click to cycle"));
        inv.setItem(16, valueButton(Material.JUKEBOX, "Sound volume", fmt(c.getDouble("animated-despawn.sound-volume", 2.0)), "§7Left: +0.1  Right: -0.1", "§7Shift: +/-0.5"));
        inv.setItem(17, valueButton(Material.AMETHYST_SHARD, "Sound pitch", fmt(c.getDouble("animated-despawn.sound-pitch", 0.7)), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openDespawnAnimations(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DESPAWN_ANIMATIONS), 54, title("Dead Body - Despawn Animations"));
        fillBorder(inv);

        // Mode and animation are trimmed and upper-cased, so " pool" or "sink" in the config
        // display as POOL and SINK.
        String mode = String.valueOf(c.getString("animated-despawn.selection-mode", "SINGLE")).trim().toUpperCase(Locale.ROOT);
        String anim = String.valueOf(c.getString("animated-despawn.animation", "SINK")).trim().toUpperCase(Locale.ROOT);
        List<String> pool = c.getStringList("animated-despawn.pool");
        // A missing or empty pool list shows "(empty)" instead of a blank line.
        String poolLine = (pool != null && !pool.isEmpty()) ? String.join(", ", pool) : "(empty)";

        inv.setItem(10, valueButton(Material.COMPARATOR, "Selection mode", mode,
                "§7SINGLE: always use one animation",
                "§7POOL: pick randomly from a list",
                "§eClick: toggle"));
        inv.setItem(11, valueButton(Material.FIREWORK_ROCKET, "Global animation", anim,
                "§7Used when selection-mode=SINGLE",
                "§eClick: cycle"));
        inv.setItem(12, valueButton(Material.BOOK, "Global pool", poolLine,
                "§7Used when selection-mode=POOL",
                "§eClick: edit comma-separated list"));
        inv.setItem(13, button(Material.WRITABLE_BOOK, "§6Pose overrides", List.of(
                "§7Override despawn animations per pose",
                "§7Applies to: ArmorStand / ItemDisplay / PlayerModel",
                "",
                "§eClick to open")));

        inv.setItem(14, valueButton(Material.REPEATER, "Duration (ticks)", String.valueOf(c.getInt("animated-despawn.duration-ticks", 40)), "§7Left: +5  Right: -5", "§7Shift: +/-20"));
        inv.setItem(15, valueButton(Material.DRIPSTONE_BLOCK, "Sink depth", fmt(c.getDouble("animated-despawn.sink-depth-blocks", 1.0)), "§7Left: +0.25  Right: -0.25", "§7Shift: +/-1.0"));

        inv.setItem(16, valueButton(Material.REDSTONE, "Spin speed (deg/tick)", fmt(c.getDouble("animated-despawn.spin.degrees-per-tick", 25.0)),
                "§7Used by SPIN_* animations",
                "§7Left: +2.5  Right: -2.5", "§7Shift: +/-10"));

        inv.setItem(19, valueButton(Material.SLIME_BALL, "Jitter radius", fmt(c.getDouble("animated-despawn.jitter.radius", 0.08)),
                "§7Used by JITTER_* animations",
                "§7Left: +0.01  Right: -0.01", "§7Shift: +/-0.05"));

        inv.setItem(20, valueButton(Material.ITEM_FRAME, "Display end scale", fmt(c.getDouble("animated-despawn.scale.end", 0.05)),
                "§7Used by SHRINK_* and POP_*",
                "§7Only affects Display entities",
                "§7Left: +0.01  Right: -0.01", "§7Shift: +/-0.05"));

        inv.setItem(21, valueButton(Material.FIREWORK_STAR, "Pop duration (ticks)", String.valueOf(c.getInt("animated-despawn.pop.duration-ticks", 8)),
                "§7POP animations use this duration",
                "§7Left: +1  Right: -1", "§7Shift: +/-5"));

        inv.setItem(22, valueButton(Material.FEATHER, "Pop rise (blocks)", fmt(c.getDouble("animated-despawn.pop.rise-blocks", 0.35)),
                "§7POP animations rise upward",
                "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));

        inv.setItem(31, button(Material.SPYGLASS, "§aLive preview", List.of(
                "§7Spawns a temporary corpse in front of you",
                "§7then despawns it using current settings.",
                "",
                "§eClick to preview")));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openDespawnPoseOverrides(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DESPAWN_POSE_OVERRIDES), 54, title("Dead Body - Despawn Overrides"));
        fillBorder(inv);

        // Only pose entries with a "name" key are listed. Entries without one are skipped.
        java.util.List<java.util.Map<?, ?>> poses = c.getMapList("poses");
        java.util.List<String> names = new java.util.ArrayList<>();
        for (java.util.Map<?, ?> m : poses) {
            Object n = m.get("name");
            if (n != null) names.add(String.valueOf(n));
        }
        // Sorting ignores case, so a pose keeps the same slot between openings as long as the pose
        // list does not change.
        java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        java.util.List<java.util.Map<?, ?>> overrides = c.getMapList("animated-despawn.pose-overrides");

        int idx = 0;
        for (String poseName : names) {
            // Only slots 0-44 (the first five rows) hold poses, which keeps them off the bottom
            // row with Back at 49 and Close at 53. With more than 45 poses, the ones after the
            // 45th in sorted order are not shown.
            if (idx >= 45) break;

            // Find existing override (optional).
            java.util.Map<String, Object> ov = findPoseOverride(overrides, poseName);
            java.util.List<String> lore = new java.util.ArrayList<>();
            if (ov == null) {
                lore.add("§7Override: §8(none) §7-> uses global");
            } else {
                // A missing selection-mode counts as SINGLE. Any value other than POOL is also
                // shown as SINGLE.
                String sm = String.valueOf(ov.getOrDefault("selection-mode", "SINGLE")).trim().toUpperCase(Locale.ROOT);
                if ("POOL".equals(sm)) {
                    Object poolObj = ov.get("pool");
                    // A pool that is not a list shows as an empty POOL (0). Each element is shown
                    // as its string form.
                    java.util.List<String> pl = poolObj instanceof java.util.List<?> l ? l.stream().map(String::valueOf).toList() : java.util.List.of();
                    lore.add("§aOverride: §fPOOL §7(" + pl.size() + ")");
                    // The pool contents line is added only when the pool has entries.
                    if (!pl.isEmpty()) lore.add("§8" + String.join(", ", pl));
                } else {
                    // A SINGLE override without an animation shows SINK.
                    String a = String.valueOf(ov.getOrDefault("animation", "SINK")).trim().toUpperCase(Locale.ROOT);
                    lore.add("§aOverride: §fSINGLE §7(" + a + ")");
                }
            }

            // The blank line separates the override state from the click instructions.
            lore.add("");
            lore.add("§eLeft-click: set/cycle SINGLE");
            lore.add("§eRight-click: edit POOL");
            lore.add("§cShift-right: clear override");

            // The slot index equals the pose's position in the sorted list, starting at 0.
            inv.setItem(idx, poseItemWithLore(poseName, lore));

            idx++;
        }

        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    private void openHead(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.HEAD), 27, title("Dead Body - Head"));
        fillBorder(inv);

        // visuals.mode is shown raw, without trimming or upper-casing.
        String vMode = String.valueOf(c.getString("visuals.mode", "ARMOR_STAND"));
        inv.setItem(10, valueButton(Material.ITEM_FRAME, "Corpse visual mode", vMode, "§7Click: configure corpse renderer", "§7ArmorStand / ItemDisplay / PlayerModel"));

        String mode = c.getString("head-display.mode", "PLAYER_HEAD");
        inv.setItem(11, valueButton(Material.PLAYER_HEAD, "Head mode", mode, "§7Click to toggle"));

        String mat = c.getString("head-display.custom-item.material", "CARVED_PUMPKIN");
        // The icon's material goes through safeMaterial with CARVED_PUMPKIN as the fallback, while
        // the shown value is the raw configured string. The two can differ.
        inv.setItem(13, valueButton(Material.valueOf(safeMaterial(mat, "CARVED_PUMPKIN")), "Custom head item", mat, "§7Click: set to your held item", "§7(uses held material + CustomModelData)"));

        // The helmet display toggle defaults to on when the key is missing.
        boolean helmetEnabled = c.getBoolean("display-items.helmet.enabled", true);
        inv.setItem(15, valueButton(Material.IRON_HELMET, "Show helmet slot", bool(helmetEnabled), "§7Click to toggle"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

}
