/*
 * Runs a chest-inventory admin GUI that edits the corpse plugin's settings in game. Each open
 * method lays out buttons at fixed slots and tags the inventory with a Holder. onClick recognises
 * that tag, cancels the click, resolves the shared Back and Close slots, then passes the slot and
 * click type to the handler for that Menu. Text input goes through chat: a handler stores a
 * ChatPrompt, onChat takes it on the chat thread, and handlePrompt applies the message on the main
 * thread. The death-pose pool screens share a per-player RuleEditContext, so the edit menu, pose
 * picker and Back slots all act on the same config path.
 */
package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.displaypose.ItemDisplayPoseStudioService;
import co.norlera.corpses.model.Corpse;
import co.norlera.corpses.placement.PlacementMode;
import co.norlera.corpses.pose.PoseStudioService;
import co.norlera.corpses.tasks.DespawnAnimation;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Lightweight admin GUI for configuring corpses at runtime.
 *
 * Keeps per-player edit state in maps keyed by player UUID, so each player has at most one pending
 * chat prompt, despawn-pose edit and rule edit at a time.
 *
 * Builds the admin settings menus. Each menu reads its current values from the plugin config when
 * it opens and tags its inventory with a Holder that names the Menu. Opening a menu never writes
 * config; the defaults passed to the getters are only displayed when a key is missing.
 *
 * Click handlers for the admin menus. Each edit changes the plugin config, saves it, reloads the
 * plugin and reopens the menu. Slot numbers must match the layout built by the matching open
 * method.
 */
public final class AdminGuiService implements Listener {

    // Chat prompts for menu actions
    private enum PromptType {
        /**
         * Each constant selects one branch of handlePrompt. It waits inside a ChatPrompt until the
         * player's next chat line consumes it, and that line is then read as the value for this
         * setting.
         */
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

        /**
         * The two despawn-pool prompts are put into prompts directly by the despawn handlers, not
         * through startPrompt. DESPAWN_POSE_POOL also needs despawnPoseEditing to hold the name of
         * the pose being edited, or handlePrompt writes nothing.
         */
        DESPAWN_GLOBAL_POOL,
        DESPAWN_POSE_POOL
    }

    /**
     * Chooses the config path that poolPath builds. CAUSE and MOB add their uppercased key under
     * cause-pools or mob-pools. DEFAULT always targets death-poses.default-poses and ignores the
     * key.
     */
    private enum RuleType {
        CAUSE,
        MOB,
        DEFAULT
    }

    /**
     * Records which death-pose pool a player is editing. The three pool-edit open methods store it
     * in ruleEditing, so the edit menu, the pose picker, the Back slots and openMenu can all
     * return to and write the same pool.
     */
    private record RuleEditContext(RuleType type, String key) {}

    /**
     * Names each screen. A Holder carries one so onClick can dispatch the click, and a ChatPrompt
     * carries one so a cancelled prompt can reopen it through openMenu. DEATH_CAUSE_EDIT serves
     * two layouts: the cause pool and the default pose pool, which ruleEditing tells apart.
     */
    private enum Menu {
        MAIN,
        CORE,
        CONTAINER,
        EFFECTS,
        DESPAWN_ANIMATIONS,
        DESPAWN_POSE_OVERRIDES,
        DISPLAY,
        HEAD,
        VISUALS,
        NAMEPLATE,
        PLAYER_MODEL,
        INTERACTION,
        PLACEMENT,
        DEATH_POSES,

        MOB_CORPSES,
        MOB_CORPSES_MYTHIC,
        MOB_CORPSE_ALLOWED_TYPES,
        MOB_CORPSE_DENY_TYPES,

        DEATH_CAUSE_LIST,
        DEATH_CAUSE_EDIT,
        DEATH_MOB_LIST,
        DEATH_MOB_EDIT,

        POSE_PICKER,

        FILTERS_MAIN,
        FILTERS_MATERIALS,
        FILTERS_PDC,
        FILTERS_LORE,

        WORLDS,
        DEBUG,
        COMBAT,
        POSE,
        POSE_LIST
    }

    /**
     * Pending chat prompt. type decides how handlePrompt reads the message. returnMenu is reopened
     * only when the player types cancel; every other outcome opens the menu chosen by the prompt's
     * own branch.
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
     * Tag set as the inventory holder so that onClick and onDrag can spot these menus with an
     * instanceof check. It owns no inventory, which is why getInventory returns null; only its
     * menu field is ever read.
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

    /**
     * Supplies the live config, saving, reloading and chat messages. Every method calls
     * plugin.getConfig() again instead of keeping its own copy, so the value it reads is the one
     * in place at the moment of the click.
     */
    private final CorpsesPlugin plugin;
    /**
     * The two pose studios are started from the Pose menu and the Pose List. Each keeps its own
     * session and name prompt, separate from the prompts map here.
     */
    private final PoseStudioService poseStudio;
    private final ItemDisplayPoseStudioService itemDisplayPoseStudio;
    /**
     * Read back by the pose list, the pose picker, the pool editors and the despawn-override
     * handler to learn which pose a clicked item stands for, without parsing its coloured display
     * name.
     */
    private final NamespacedKey poseItemKey;   // stores pose name
    /**
     * Set through stringItem or directly on the item. Cause, mob, mob-type, material, PDC and lore
     * entries use it, so a click removes the exact stored value rather than text taken from the
     * display name.
     */
    private final NamespacedKey stringItemKey; // stores arbitrary string (cause name, mob name)
    /**
     * Separate tag for entries in the worlds list. Only handleWorldsClick reads it.
     */
    private final NamespacedKey worldItemKey;

    /**
     * A concurrent map because onChat can run on the async chat thread and remove entries there,
     * while click handlers add them on the main thread. Each player has at most one pending
     * prompt, and a new one replaces the old.
     */
    private final Map<java.util.UUID, ChatPrompt> prompts = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Pose whose despawn pool is being typed. It is set together with the DESPAWN_POSE_POOL prompt
     * and removed on the main thread when that prompt resolves or is cancelled.
     */
    private final Map<java.util.UUID, String> despawnPoseEditing = new HashMap<>();

    /**
     * Last pool-edit context per player, overwritten each time a pool-edit menu opens. The Back
     * slots of the edit and picker menus, the edit click handlers and openMenu read it; if it is
     * missing, they fall back to the Death Poses menu or do nothing.
     */
    private final Map<UUID, RuleEditContext> ruleEditing = new HashMap<>();

    public AdminGuiService(CorpsesPlugin plugin,
                           PoseStudioService poseStudio,
                           ItemDisplayPoseStudioService itemDisplayPoseStudio) {
        this.plugin = plugin;
        this.poseStudio = poseStudio;
        this.itemDisplayPoseStudio = itemDisplayPoseStudio;
        // All three keys live in the owning plugin's namespace. Item tags set here therefore
        // cannot clash with tags from other plugins, and only this class reads them back.
        this.poseItemKey = new NamespacedKey(plugin.owningPlugin(), "poseItemName");
        this.stringItemKey = new NamespacedKey(plugin.owningPlugin(), "stringItem");
        this.worldItemKey = new NamespacedKey(plugin.owningPlugin(), "worldName");
    }

    /**
     * Adds the plugin's configured suffix to a menu title. Menus that build their title directly,
     * such as the mob-corpse screens, carry no suffix.
     */
    private String title(String base) {
        return base + plugin.guiTitleSuffix();
    }

    /**
     * Root menu with 45 slots (five rows). The slots used here must match onClick's MAIN switch.
     * Slot 40 reloads the plugin and then reopens this menu.
     */
    public void openMain(Player p) {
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

    /**
     * 27-slot menu. fillBorder covers rows 0 and 2 and columns 0 and 8, which leaves slots 10 to
     * 16 for values. The defaults shown here match those in handleCoreClick, so the first click on
     * a missing key steps from the number the admin sees.
     */
    private void openCore(Player p) {
        FileConfiguration c = plugin.getConfig();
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

        // String.valueOf turns an explicit null into the text null, so the lore never receives a
        // null string.
        String titleFmt = String.valueOf(c.getString("container-title-format", "{player}'s Corpse"));
        inv.setItem(10, valueButton(Material.NAME_TAG, "Title format", titleFmt, "§7Click to edit in chat", "§7Placeholders: §f{player}"));

        // Shows whatever integer is stored, even one outside 27/36/45/54. handleContainerClick
        // maps any such size back onto that list on the next click.
        int size = c.getInt("container-size", 54);
        inv.setItem(11, valueButton(Material.CHEST, "Container size", String.valueOf(size), "§7Left: next  Right: previous", "§7Valid: 27/36/45/54"));

        inv.setItem(13, valueButton(Material.CHAINMAIL_CHESTPLATE, "Store armor", bool(c.getBoolean("container.include-armor", true)), "§7Click to toggle"));
        inv.setItem(14, valueButton(Material.SHIELD, "Store offhand", bool(c.getBoolean("container.include-offhand", true)), "§7Click to toggle"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    /**
     * Despawn effect settings. Slot 17 sits in the right border column, so its item replaces the
     * glass fillBorder put there.
     */
    private void openEffects(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.EFFECTS), 27, title("Dead Body - Effects"));
        fillBorder(inv);

        inv.setItem(10, valueButton(Material.LEVER, "Animated despawn", bool(c.getBoolean("animated-despawn.enabled", true)), "§7Click to toggle"));
        // A link, not a value: handleEffectsClick opens the despawn animations submenu for this
        // slot.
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

    /**
     * 54-slot submenu reached from Effects slot 11; its Back at 49 returns there. Slot 22 holds a
     * value (pop rise) here, because onClick's shared slot-22 Back rule does not list
     * DESPAWN_ANIMATIONS.
     */
    private void openDespawnAnimations(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DESPAWN_ANIMATIONS), 54, title("Dead Body - Despawn Animations"));
        fillBorder(inv);

        // Trimmed and uppercased the same way handleDespawnAnimationsClick does, so the shown mode
        // and animation match what the next click compares against.
        String mode = String.valueOf(c.getString("animated-despawn.selection-mode", "SINGLE")).trim().toUpperCase(Locale.ROOT);
        String anim = String.valueOf(c.getString("animated-despawn.animation", "SINK")).trim().toUpperCase(Locale.ROOT);
        List<String> pool = c.getStringList("animated-despawn.pool");
        // An empty list shows (empty). Names are shown exactly as stored.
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

    /**
     * Lists every named pose from the poses map list, sorted without regard to case, each with a
     * summary of its entry in animated-despawn.pose-overrides. Entries start at slot 0 and
     * overwrite the border glass in rows 0 to 4. At most 45 poses fit; any more are not shown.
     */
    private void openDespawnPoseOverrides(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DESPAWN_POSE_OVERRIDES), 54, title("Dead Body - Despawn Overrides"));
        fillBorder(inv);

        java.util.List<java.util.Map<?, ?>> poses = c.getMapList("poses");
        java.util.List<String> names = new java.util.ArrayList<>();
        // Entries without a name key are skipped. A name that is not a string is turned into text.
        for (java.util.Map<?, ?> m : poses) {
            Object n = m.get("name");
            if (n != null) names.add(String.valueOf(n));
        }
        java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        java.util.List<java.util.Map<?, ?>> overrides = c.getMapList("animated-despawn.pose-overrides");

        int idx = 0;
        for (String poseName : names) {
            // The cap keeps pose items out of the bottom row, where Back and Close sit at 49 and
            // 53.
            if (idx >= 45) break;

            // Find existing override (optional).
            java.util.Map<String, Object> ov = findPoseOverride(overrides, poseName);
            java.util.List<String> lore = new java.util.ArrayList<>();
            if (ov == null) {
                lore.add("§7Override: §8(none) §7-> uses global");
            } else {
                // An override with no selection-mode counts as SINGLE, and one with no animation
                // reads as SINK, the same fallback handleDespawnPoseOverridesClick uses.
                String sm = String.valueOf(ov.getOrDefault("selection-mode", "SINGLE")).trim().toUpperCase(Locale.ROOT);
                if ("POOL".equals(sm)) {
                    Object poolObj = ov.get("pool");
                    // The pattern match keeps a malformed pool value, such as a plain string, from
                    // throwing; it then counts as an empty pool with size 0.
                    java.util.List<String> pl = poolObj instanceof java.util.List<?> l ? l.stream().map(String::valueOf).toList() : java.util.List.of();
                    lore.add("§aOverride: §fPOOL §7(" + pl.size() + ")");
                    if (!pl.isEmpty()) lore.add("§8" + String.join(", ", pl));
                } else {
                    String a = String.valueOf(ov.getOrDefault("animation", "SINK")).trim().toUpperCase(Locale.ROOT);
                    lore.add("§aOverride: §fSINGLE §7(" + a + ")");
                }
            }

            lore.add("");
            lore.add("§eLeft-click: set/cycle SINGLE");
            lore.add("§eRight-click: edit POOL");
            lore.add("§cShift-right: clear override");

            // poseItemWithLore tags the item with poseItemKey. handleDespawnPoseOverridesClick
            // reads that tag to know which pose was clicked, and ignores any item without it.
            inv.setItem(idx, poseItemWithLore(poseName, lore));

            idx++;
        }

        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    /**
     * Head settings. Slot 10 only shows the visual mode; clicking it opens the Visuals menu.
     */
    private void openHead(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.HEAD), 27, title("Dead Body - Head"));
        fillBorder(inv);

        String vMode = String.valueOf(c.getString("visuals.mode", "ARMOR_STAND"));
        inv.setItem(10, valueButton(Material.ITEM_FRAME, "Corpse visual mode", vMode, "§7Click: configure corpse renderer", "§7ArmorStand / ItemDisplay / PlayerModel"));

        String mode = c.getString("head-display.mode", "PLAYER_HEAD");
        inv.setItem(11, valueButton(Material.PLAYER_HEAD, "Head mode", mode, "§7Click to toggle"));

        String mat = c.getString("head-display.custom-item.material", "CARVED_PUMPKIN");
        // safeMaterial checks the stored name before Material.valueOf runs. An invalid material in
        // config therefore shows a carved pumpkin icon instead of throwing while the menu is
        // built, and the lore still shows the raw stored text.
        inv.setItem(13, valueButton(Material.valueOf(safeMaterial(mat, "CARVED_PUMPKIN")), "Custom head item", mat, "§7Click: set to your held item", "§7(uses held material + CustomModelData)"));

        boolean helmetEnabled = c.getBoolean("display-items.helmet.enabled", true);
        inv.setItem(15, valueButton(Material.IRON_HELMET, "Show helmet slot", bool(helmetEnabled), "§7Click to toggle"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    /**
     * Every slot from 10 to 25 except 22 holds a setting, including 17, 18 and 19 in the border,
     * so those items replace glass. onClick sends slot 22 to Main and slot 26 to Close before
     * handleInteractionClick runs.
     */
    private void openInteraction(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.INTERACTION), 27, title("Dead Body • Interaction"));
        fillBorder(inv);

        // Basic interaction settings
        inv.setItem(10, valueButton(Material.CLOCK, "Open delay (seconds)", String.valueOf(c.getInt("interaction.open-delay-seconds", 3)), "§7Left: +1  Right: -1", "§7Shift: ±5"));
        inv.setItem(11, valueButton(Material.ENDER_EYE, "Require grounded", bool(c.getBoolean("interaction.require-grounded", true)), "§7Click to toggle"));
        inv.setItem(12, valueButton(Material.FEATHER, "Post-landing extra (seconds)", String.valueOf(c.getInt("interaction.post-landing-extra-seconds", 1)), "§7Left: +1  Right: -1", "§7Shift: ±5"));

        // Loot access rules - master toggle
        boolean lootRulesEnabled = c.getBoolean("interaction.loot-access.enabled", true);
        // The lore only describes the setting; a click toggles it like the plain toggles.
        inv.setItem(13, valueButton(Material.CHEST, "Loot access rules", bool(lootRulesEnabled), "§7Master toggle for corpse loot checks", "§7When OFF: anyone can loot interactable corpses"));
        
        // Auto-remove empty corpses
        inv.setItem(14, valueButton(Material.HOPPER, "Empty auto-remove", bool(c.getBoolean("despawn.empty-auto-remove", true)), "§7Click to toggle"));
        inv.setItem(15, valueButton(Material.SAND, "Empty grace (seconds)", String.valueOf(c.getInt("despawn.empty-grace-seconds", 3)), "§7Left: +1  Right: -1", "§7Shift: ±5"));
        inv.setItem(16, valueButton(Material.DROPPER, "Drop items on despawn", bool(c.getBoolean("despawn.drop-items-on-despawn", false)), "§7Click to toggle"));
        
        // Startup cleanup toggle
        inv.setItem(17, valueButton(Material.BOOK, "Cleanup on startup", bool(c.getBoolean("despawn.cleanup-on-startup", true)), "§7Click to toggle"));

        // Owner always allowed
        boolean ownerAllowed = c.getBoolean("interaction.loot-access.owner-always-allowed", true);
        // Slot 18 sits at the left end of the bottom row and replaces a glass pane.
        inv.setItem(18, valueButton(Material.PLAYER_HEAD, "Owner can loot own body", bool(ownerAllowed), "§7Applies to player corpses only"));
        
        // Only interact flagged stands
        inv.setItem(19, valueButton(Material.NAME_TAG, "Only interact flagged stands", bool(c.getBoolean("only-interact-flagged-stands", true)), "§7Click to toggle"));
        
        // Prevent explosive damage
        inv.setItem(20, valueButton(Material.TNT, "Prevent explosive damage", bool(c.getBoolean("prevent-explosive-damage", true)), "§7Click to toggle"));
        
        // Prevent physics
        inv.setItem(21, valueButton(Material.PISTON, "Prevent physics", bool(c.getBoolean("prevent-physics", true)), "§7Click to toggle"));

        // Admin bypass permission
        boolean adminBypass = c.getBoolean("interaction.loot-access.admin-bypass-enabled", true);
        // Slot 23 is in the bottom row next to Back, which is why slot 22 is skipped in this
        // layout.
        inv.setItem(23, valueButton(Material.NETHER_STAR, "Admin bypass permission", bool(adminBypass), "§7When ON: deadbody.loot.bypass can bypass loot checks", "§7Only checked when loot rules are ON"));

        // Permission guards (all require lootRulesEnabled)
        boolean playerPermReq = c.getBoolean("interaction.loot-access.player-corpses-require-permission", false);
        inv.setItem(24, valueButton(Material.SKELETON_SKULL, "Player corpse permission", bool(playerPermReq), 
            "§7Requires: deadbody.loot OR deadbody.loot.player", "§7Only checked when loot rules are ON"));
        
        boolean mobPermReq = c.getBoolean("interaction.loot-access.mob-corpses-require-permission", false);
        inv.setItem(25, valueButton(Material.ZOMBIE_HEAD, "Mob corpse permission", bool(mobPermReq), 
            "§7Requires: deadbody.loot OR deadbody.loot.mob", "§7Only checked when loot rules are ON"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

    /**
     * Renderer and ItemDisplay settings. Slots 17, 18, 24 and 25 open other screens. onClick sends
     * slot 22 on this menu to Head rather than Main, because Visuals is entered from Head slot 10.
     */
    private void openVisuals(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.VISUALS), 27, title("Dead Body - Visuals"));
        fillBorder(inv);

        String mode = String.valueOf(c.getString("visuals.mode", "ARMOR_STAND"));
        inv.setItem(10, valueButton(Material.ITEM_FRAME, "Renderer", mode, "§7Click: cycle (ArmorStand / ItemDisplay / PlayerModel)", "§7PlayerModel requires LibsDisguises or ProtocolLib"));

        // The defaults here match handleVisualsClick, so the first scale click on a missing key
        // starts from 0.75.
        double scale = c.getDouble("visuals.item-display.scale", 0.75D);
        inv.setItem(11, valueButton(Material.SLIME_BALL, "ItemDisplay scale", fmt(scale), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25", "§7Scale is uniform (X/Y/Z)"));

        String mat = String.valueOf(c.getString("visuals.item-display.item.material", "CHEST"));
        inv.setItem(12, valueButton(Material.valueOf(safeMaterial(mat, "CHEST")), "ItemDisplay material", mat, "§7Click: set to your held item", "§7Also pulls CustomModelData from the held item"));

        // Shows 0 when no CustomModelData is set; the click handler also keeps 0 as the floor.
        int cmd = c.getInt("visuals.item-display.item.custom-model-data", 0);
        inv.setItem(13, valueButton(Material.NAME_TAG, "CustomModelData", String.valueOf(cmd), "§7Left: +1  Right: -1", "§7Shift: +/-10"));

        String transform = String.valueOf(c.getString("visuals.item-display.transform", "GROUND"));
        inv.setItem(14, valueButton(Material.ITEM_FRAME, "ItemDisplay transform", transform, "§7Click: cycle"));

        boolean hitboxEnabled = c.getBoolean("visuals.item-display.interaction.enabled", true);
        inv.setItem(15, valueButton(Material.TRIPWIRE_HOOK, "Interaction hitbox", bool(hitboxEnabled), "§7Click to toggle"));

        double w = c.getDouble("visuals.item-display.interaction.width", 1.1D);
        double h = c.getDouble("visuals.item-display.interaction.height", 0.6D);
        // Width and height share one button. Plain clicks change the width and shift clicks change
        // the height, so the lore shows both.
        inv.setItem(16, valueButton(Material.STRUCTURE_BLOCK, "Hitbox size", fmt(w) + " x " + fmt(h), "§7Left: +0.1 width  Right: -0.1 width", "§7Shift: adjusts height"));

        inv.setItem(19, valueButton(Material.REDSTONE, "Offset X", fmt(c.getDouble("visuals.item-display.offset.x", 0.0D)), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));
        inv.setItem(20, valueButton(Material.LIME_DYE, "Offset Y", fmt(c.getDouble("visuals.item-display.offset.y", 0.5D)), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));
        inv.setItem(21, valueButton(Material.LIGHT_BLUE_DYE, "Offset Z", fmt(c.getDouble("visuals.item-display.offset.z", 0.0D)), "§7Left: +0.05  Right: -0.05", "§7Shift: +/-0.25"));

        boolean randRot = c.getBoolean("visuals.item-display.random-rotation.enabled", false);
        inv.setItem(23, valueButton(Material.FIREWORK_STAR, "Random rotation", bool(randRot), "§7Click: toggle (ON/OFF)", "§7When ON, the ItemDisplay gets a random yaw/pitch on spawn"));

        // Slot 24 opens the Player Model menu through handleVisualsClick. That menu's Back at slot
        // 40 returns here.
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

        // Opens the pose list via case 18 of handleVisualsClick. Slot 18 is in the bottom border
        // row, so this item replaces a glass pane.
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

    /**
     * Shows which hand sources and armour pieces appear on the corpse. It also shows the two
     * container-storage toggles from the Container menu, which read and write the same keys.
     */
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
     * Hub only. handleFiltersMainClick maps slots 11, 13 and 15 to the three list editors.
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

    /**
     * Each entry is tagged through stringItem with its raw config text. A click then removes that
     * exact string, ignoring case, even when its icon fell back to a barrier.
     */
    private void openFiltersMaterials(Player p) {
        FileConfiguration c = plugin.getConfig();
        List<String> mats = new ArrayList<>(c.getStringList("filters.materials"));

        Inventory inv = Bukkit.createInventory(new Holder(Menu.FILTERS_MATERIALS), 54, title("Dead Body - Filters - Materials"));
        fillBorder(inv);

        int slot = 0;
        for (String m : mats) {
            Material type;
            try {
                // Material.valueOf needs the exact uppercase enum name. An entry such as
                // diamond_sword or a misspelt name gets the barrier icon, but the entry itself
                // stays in the list.
                type = Material.valueOf(m);
            } catch (Exception ex) {
                type = Material.BARRIER;
            }
            inv.setItem(slot++, stringItem(m, valueButton(type, "§e" + m, "", "§7Click to remove")));
            // The check runs after an item is placed, so slots 0 to 44 fill and the 46th entry
            // onward is not shown. Entries start at slot 0 and overwrite the top border.
            if (slot >= 45) break;
        }

        // Controls sit in the bottom row. Slot 46 clears the list only on a shift-click, as
        // handleFiltersMaterialsClick checks.
        inv.setItem(45, button(Material.LIME_DYE, "§aAdd held item", List.of("§7Adds your main-hand material", "§7to filters.materials")));
        inv.setItem(46, button(Material.RED_DYE, "§cClear list", List.of("§7Shift-click to clear")));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }


    /**
     * Same layout as the materials list. The key string is stored under stringItemKey, so removal
     * does not depend on the coloured display name.
     */
    private void openFiltersPdc(Player p) {
        FileConfiguration c = plugin.getConfig();
        List<String> keys = new ArrayList<>(c.getStringList("filters.pdc-keys"));

        Inventory inv = Bukkit.createInventory(new Holder(Menu.FILTERS_PDC), 54, title("Dead Body - Filters - PDC Keys"));
        fillBorder(inv);

        int slot = 0;
        for (String k : keys) {
            ItemStack it = valueButton(Material.NAME_TAG, "§e" + k, "", "§7Click to remove");
            ItemMeta meta = it.getItemMeta();
            meta.getPersistentDataContainer().set(stringItemKey, PersistentDataType.STRING, k);
            it.setItemMeta(meta);
            inv.setItem(slot++, it);
            if (slot >= 45) break;
        }

        // Starts a chat prompt for ADD_PDC_KEY, which is lowercased and checked as namespace:key
        // before it is added.
        inv.setItem(45, button(Material.LIME_DYE, "§aAdd key", List.of("§7Click then type a key in chat", "§7Example: §fmyplugin:soulbound", "§7Type §fcancel §7to abort")));
        inv.setItem(46, button(Material.RED_DYE, "§cClear list", List.of("§7Shift-click to clear")));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }


    /**
     * Same layout as the materials list, for lore substrings. Each token is stored under
     * stringItemKey for removal.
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

        // Starts the ADD_LORE_TOKEN prompt. The token is trimmed and must not be blank.
        inv.setItem(45, button(Material.LIME_DYE, "§aAdd token", List.of("§7Click then type a substring in chat", "§7Type §fcancel §7to abort")));
        inv.setItem(46, button(Material.RED_DYE, "§cClear list", List.of("§7Shift-click to clear")));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }


    /**
     * Worlds list. It uses worldItemKey instead of stringItemKey. Slots 45, 46 and 48 are
     * controls, and Back at 49 goes to Main.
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
            meta.getPersistentDataContainer().set(worldItemKey, PersistentDataType.STRING, w);
            it.setItemMeta(meta);
            inv.setItem(slot++, it);
            if (slot >= 45) break;
        }

        // Adds the world the admin is standing in, skipped if it is already listed ignoring case.
        inv.setItem(45, button(Material.COMPASS, "§aAdd current world", List.of("§7Adds your current world", "§7to §eworlds-enabled")));
        inv.setItem(46, button(Material.NAME_TAG, "§aAdd by name", List.of("§7Click then type a world name in chat", "§7Type §fcancel §7to abort")));
        inv.setItem(48, button(Material.RED_DYE, "§cClear list", List.of("§7Shift-click to clear")));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }


    /**
     * Every debug flag defaults to off here, and handleDebugClick uses the same defaults.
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

    // -----------------------------
    // Submenus
    // -----------------------------

    private void openCombat(final Player p) {
        // Reads combat-bodies.yml from disk on every open instead of the plugin config, so it
        // always shows the last saved file. handleCombatClick saves to that same file and never
        // touches plugin.getConfig().
        YamlConfiguration cb = loadCombatConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.COMBAT), 27, title("Dead Body - Combat Logging"));
        fillBorder(inv);

        inv.setItem(10, valueButton(Material.LEVER, "Enabled", bool(cb.getBoolean("enabled", true)), "§7Click to toggle (restart required)"));

        inv.setItem(11, valueButton(Material.IRON_SWORD, "Tag on PvP", bool(cb.getBoolean("combat-tag.tag-on-pvp", true)), "§7Click to toggle"));
        inv.setItem(12, valueButton(Material.ZOMBIE_HEAD, "Tag on PvE", bool(cb.getBoolean("combat-tag.tag-on-pve", true)), "§7Click to toggle"));
        inv.setItem(13, valueButton(Material.CLOCK, "Tag duration (seconds)", String.valueOf(cb.getInt("combat-tag.duration-seconds", 30)),
                "§7Left: +1  Right: -1", "§7Shift: +/-5"));

        inv.setItem(14, valueButton(Material.ARMOR_STAND, "Proxy body", bool(cb.getBoolean("proxy.enabled", true)), "§7Click to toggle"));

        inv.setItem(15, valueButton(Material.SAND, "Proxy despawn (seconds)", String.valueOf(cb.getInt("proxy.lifetime-seconds", 60)),
                "§7Left: +10  Right: -10", "§7Shift: +/-50"));

        inv.setItem(16, valueButton(Material.SHIELD, "Logout countdown (seconds)", String.valueOf(cb.getInt("logout.countdown-seconds", 10)),
                "§7Left: +1  Right: -1", "§7Shift: +/-5"));

        // Apply / reload button
        inv.setItem(24, button(Material.LIME_DYE, "§aApply now", List.of("§7Saves combat-bodies.yml", "§7and runs §e/combatbodies reload", "§7(if available)")));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

    /**
     * YamlConfiguration.loadConfiguration returns an empty configuration when the file is missing,
     * so every getter then falls back to its default.
     */
    private YamlConfiguration loadCombatConfig() {
        File f = new File(plugin.owningPlugin().getDataFolder(), "combat-bodies.yml");
        return YamlConfiguration.loadConfiguration(f);
    }

    /**
     * A failed save is logged as a warning and swallowed. The caller still tells the player the
     * file was saved.
     */
    private void saveCombatConfig(YamlConfiguration cfg) {
        try {
            File f = new File(plugin.owningPlugin().getDataFolder(), "combat-bodies.yml");
            cfg.save(f);
        } catch (Exception ex) {
            plugin.owningPlugin().getLogger().warning("Failed to save combat-bodies.yml: " + ex.getMessage());
        }
    }

    /**
     * Placement settings. The layout uses slots 10 to 16, with Back at 22 and Close at 26 handled
     * by onClick.
     */
    private void openPlacement(final Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.PLACEMENT), 27, title("Dead Body - Placement"));
        fillBorder(inv);

        // Defaults to FALL_TO_GROUND's enum name, so the shown value matches what
        // handlePlacementClick starts from when the key is missing.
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

    /**
     * Death-pose rule switches, plus links into the default, cause and mob pool editors.
     */
    private void openDeathPoses(final Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_POSES), 27, title("Dead Body - Death Poses"));
        fillBorder(inv);

        boolean enabled = c.getBoolean("death-poses.enabled", true);
        boolean mobOverrides = c.getBoolean("death-poses.mob-overrides-cause", true);
        // Uppercased so a lowercase list or all in config still shows as LIST or ALL.
        String defaultPool = String.valueOf(c.getString("death-poses.default-pool", "ALL")).toUpperCase(Locale.ROOT);

        inv.setItem(10, valueButton(Material.LEVER, "Enable death pose rules", bool(enabled), "§7Click to toggle"));

        inv.setItem(11, valueButton(Material.ZOMBIE_HEAD, "Mob overrides cause", bool(mobOverrides), "§7If a mob pool exists, use it first"));

        inv.setItem(12, valueButton(Material.BOOK, "Default pose pool", defaultPool,
                "§7Click to cycle: ALL / LIST", "§7ALL = any pose", "§7LIST = only 'default-poses'"));

        // The button opens the default pool editor only while default-pool is LIST; otherwise
        // handleDeathPosesClick sends a hint and a sound.
        inv.setItem(13, button(Material.WRITABLE_BOOK, "§eEdit default pose list", List.of("§7Only used when default-pool = LIST", "§7Click to edit.")));

        inv.setItem(14, button(Material.PAPER, "§eEdit cause pools", List.of("§7Fall, projectile, drowning, fire, etc.", "§7Click to open.")));

        inv.setItem(15, button(Material.SPAWNER, "§eEdit mob pools", List.of("§7Zombie, skeleton, player, etc.", "§7Click to open.")));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    /**
     * Mob-corpse settings. The title is built without title(), so no suffix is added. Slot 17 is
     * in the right border column and 18 at the left of the bottom row; both replace glass.
     */
    private void openMobCorpses(final Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.MOB_CORPSES), 27, "Dead Body §8- §aMob Corpses");
        fillBorder(inv);

        boolean enabled = c.getBoolean("mob-corpses.enabled", false);
        boolean spawnWhenEmpty = c.getBoolean("mob-corpses.spawn-when-empty", false);
        String mode = String.valueOf(c.getString("mob-corpses.visual-mode", "ITEM_DISPLAY")).toUpperCase(Locale.ROOT);

        // Mob corpses do NOT support PLAYER_MODEL.
        if ("PLAYER_MODEL".equalsIgnoreCase(mode)) {
            // Only the displayed text changes. The stored value stays PLAYER_MODEL until slot 11
            // is clicked, and handleMobCorpsesClick maps it the same way.
            mode = "ITEM_DISPLAY";
        }

        // The counts include every stored entry, including ones the type list screen cannot fit.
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
        // The hook is null-checked first, so this menu still builds when MythicMobs support is
        // absent.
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
        // Availability is only shown; the toggle below works whether or not LibsDisguises is
        // present.
        inv.setItem(16, valueButton(Material.ZOMBIE_HEAD, "LibsDisguises Mob Model",
                bool(c.getBoolean("mob-corpses.disguise.enabled", true)),
                "§7Renders mob corpses as disguised mob models.",
                "§7Requires LibsDisguises.",
                "§7Status: " + (ldAvailable ? "§aAvailable" : "§cMissing/Disabled")));
        // trimValue keeps the stored pose on one line and at most 36 characters, and shows (null)
        // for a missing value.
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

    /**
     * Discovered MythicMob names fill slots from 0: lime dye if already in the ids list, grey dye
     * if not. The display name is the only place the id is kept, and handleMobCorpsesMythicClick
     * reads it back. Controls sit at 45 to 49 and 53.
     */
    private void openMobCorpsesMythic(final Player p) {
        FileConfiguration cfg = plugin.getConfig();

        boolean hooked = (plugin.getMythicMobsHook() != null && plugin.getMythicMobsHook().isAvailable());
        boolean enabled = cfg.getBoolean("mob-corpses.mythic-mobs.enabled", false);
        String mode = String.valueOf(cfg.getString("mob-corpses.mythic-mobs.filter-mode", "BLACKLIST")).toUpperCase(Locale.ROOT);
        List<String> configured = new ArrayList<>(cfg.getStringList("mob-corpses.mythic-mobs.ids"));

        // Params: Holder, size, title
        Inventory inv = Bukkit.createInventory(new Holder(Menu.MOB_CORPSES_MYTHIC), 54, "§8Mob Corpses | MythicMobs");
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
            try {
                // Any Throwable from the hook, including a linkage error when MythicMobs classes
                // are missing, leaves the discovered list empty. The menu then shows the No
                // MythicMobs found item.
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
            // Sorts the fresh copy, not the hook's list, so this never changes data the hook
            // holds.
            discovered.sort(String.CASE_INSENSITIVE_ORDER);
            int slot = 0;
            for (String id : discovered) {
                if (slot >= 45) break;
                // Blank names are skipped without using a slot, so the 45-slot limit counts only
                // ids that are shown.
                if (id == null || id.isBlank()) continue;
                // Membership ignores case, matching how the click handler adds and removes ids.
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

    /**
     * Handles its own Back and Close, because onClick's shared 49 and 53 rules do not list this
     * menu. The edits in this handler save the config but do not call plugin.reload.
     */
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
            cfg.set("mob-corpses.mythic-mobs.enabled", !enabled);
            plugin.saveConfigFile();
            openMobCorpsesMythic(p);
            return;
        }
        if (slot == 46) {
            String mode = String.valueOf(cfg.getString("mob-corpses.mythic-mobs.filter-mode", "BLACKLIST")).toUpperCase(Locale.ROOT);
            // WHITELIST becomes BLACKLIST. Anything else, including a typo, becomes WHITELIST.
            String next = mode.equalsIgnoreCase("WHITELIST") ? "BLACKLIST" : "WHITELIST";
            cfg.set("mob-corpses.mythic-mobs.filter-mode", next);
            plugin.saveConfigFile();
            openMobCorpsesMythic(p);
            return;
        }

        // prompt add
        if (slot == 47) {
            // startPrompt already closes the inventory and registers the prompt, so the extra
            // close below does no further work.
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
            // Border glass has a display name of one space. After stripColor and trim that is
            // blank, so such clicks return below without changing the list.
            if (current == null || !current.hasItemMeta() || !current.getItemMeta().hasDisplayName()) return;
            String raw = current.getItemMeta().getDisplayName();
            // Strips the § colour codes, so §eTankZombie becomes TankZombie, the id
            // openMobCorpsesMythic wrote into the button.
            String id = ChatColor.stripColor(raw);
            if (id == null) return;
            id = id.trim();
            if (id.isBlank()) return;

            List<String> ids = new ArrayList<>(cfg.getStringList("mob-corpses.mythic-mobs.ids"));
            // Matching ignores case. An id stored as tankzombie is removed by clicking TankZombie,
            // and a new id is added with the casing shown on the button.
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

    /**
     * Trims the chat text and adds it only when no entry matches ignoring case. A blank message
     * only sends an error. The caller saves again and reopens the menu whatever happens here.
     */
    private void handleMobCorpseMythicAddId(final Player p, final String msg) {
        String id = msg == null ? "" : msg.trim();
        if (id.isBlank()) {
            plugin.msg(p, "§cPlease type a MythicMob internal name.");
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        List<String> ids = new ArrayList<>(cfg.getStringList("mob-corpses.mythic-mobs.ids"));
        if (!containsIgnoreCase(ids, id)) {
            ids.add(id);
            cfg.set("mob-corpses.mythic-mobs.ids", ids);
            plugin.saveConfigFile();
            plugin.msg(p, "§aAdded MythicMob ID: §f" + id);
        } else {
            plugin.msg(p, "§eAlready in list: §f" + id);
        }
    }

    /**
     * Mirror of the add helper. All entries matching ignoring case are removed, and a message that
     * matches none is reported as not in the list.
     */
    private void handleMobCorpseMythicRemoveId(final Player p, final String msg) {
        String id = msg == null ? "" : msg.trim();
        if (id.isBlank()) {
            plugin.msg(p, "§cPlease type a MythicMob internal name.");
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        List<String> ids = new ArrayList<>(cfg.getStringList("mob-corpses.mythic-mobs.ids"));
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
     * Shared finish for both MythicMob prompts. After the add or remove helper it saves once more
     * and reopens the MythicMobs menu, so the admin returns there even after a blank or duplicate
     * entry.
     */
    private void handleMobCorpseMythicIdPrompt(final Player p, final String msg, final boolean add) {
        if (add) handleMobCorpseMythicAddId(p, msg);
        else handleMobCorpseMythicRemoveId(p, msg);

        plugin.saveConfigFile();
        openMobCorpsesMythic(p);
    }

    /**
     * A null list, a null value and null entries all count as no match.
     */
    private static boolean containsIgnoreCase(final List<String> list, final String value) {
        if (list == null || value == null) return false;
        for (String s : list) {
            if (s == null) continue;
            if (s.equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /**
     * Removes every match that ignores case, not just the first. For example, [Boss, BOSS, Minion]
     * minus boss leaves [Minion].
     */
    private static void removeIgnoreCase(final List<String> list, final String value) {
        if (list == null || value == null) return;
        list.removeIf(s -> s != null && s.equalsIgnoreCase(value));
    }

    private void openMobCorpseAllowedTypes(Player p) {
        openMobCorpseTypeList(p, true);
    }

    private void openMobCorpseDenyTypes(Player p) {
        openMobCorpseTypeList(p, false);
    }

    /**
     * Checks a typed entity type and adds its enum name to the allow or deny list. Every outcome
     * reopens the list the prompt came from.
     */
    private void handleMobCorpseTypeAddPrompt(Player p, String msg, boolean allowList) {
        // msg is never null here, because onChat turns a null message into an empty string and
        // trims it before scheduling.
        String raw = msg.trim();
        if (raw.isEmpty()) {
            plugin.msg(p, "§cType an entity type (example: ZOMBIE). Use /minecraft: wiki names."
                    .replace("/minecraft:", ""));
            if (allowList) openMobCorpseAllowedTypes(p);
            else openMobCorpseDenyTypes(p);
            return;
        }

        // For example, wither skeleton becomes WITHER_SKELETON before the enum lookup. An unknown
        // name makes valueOf throw IllegalArgumentException, which is reported to the admin.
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
            // Reached for any type isAlive reports as not living, and for each type in the list
            // above whatever isAlive reports.
            plugin.msg(p, "§cThat entity type is not valid for mob corpses: §f" + type.name());
            if (allowList) openMobCorpseAllowedTypes(p);
            else openMobCorpseDenyTypes(p);
            return;
        }

        FileConfiguration c = plugin.getConfig();
        String path = allowList ? "mob-corpses.allowed-types" : "mob-corpses.deny-types";
        List<String> list = new ArrayList<>(c.getStringList(path));

        String key = type.name();
        // The duplicate check compares the uppercase enum name exactly, so adding ZOMBIE twice
        // leaves one entry.
        if (!list.contains(key)) {
            list.add(key);
            c.set(path, list);
            plugin.saveConfigFile();
            // Unlike the MythicMobs edits, this path reloads the plugin after saving.
            plugin.reload();
            plugin.msg(p, "§aAdded: §f" + key);
        } else {
            plugin.msg(p, "§eAlready present: §f" + key);
        }

        if (allowList) openMobCorpseAllowedTypes(p);
        else openMobCorpseDenyTypes(p);
    }

    /**
     * Shows the allow or deny list, chosen by the flag. The uppercased, sorted list is a local
     * copy for display only; the config keeps its own order and case. Each item stores its
     * uppercased name under stringItemKey, which the click handler removes ignoring case.
     */
    private void openMobCorpseTypeList(Player p, boolean allowed) {
        FileConfiguration c = plugin.getConfig();
        String path = allowed ? "mob-corpses.allowed-types" : "mob-corpses.deny-types";
        List<String> types = new ArrayList<>(c.getStringList(path));
        types.replaceAll(s -> String.valueOf(s).toUpperCase(Locale.ROOT));
        types.sort(String::compareToIgnoreCase);

        Menu menu = allowed ? Menu.MOB_CORPSE_ALLOWED_TYPES : Menu.MOB_CORPSE_DENY_TYPES;

        // Six rows.
        int size = 54;
        String title = allowed ? "Dead Body §8- §aMob Types (Allow)" : "Dead Body §8- §cMob Types (Deny)";

        Inventory inv = Bukkit.createInventory(new Holder(menu), size, title);
        fillBorder(inv);

        // Show up to 45 entries (slots 0..44). Click to remove.
        int max = Math.min(types.size(), 45);
        for (int i = 0; i < max; i++) {
            String t = types.get(i);
            inv.setItem(i, stringItem(Material.PAPER, "§f" + t, t, List.of("§7Click to remove.")));
        }

        // With more than 45 entries, the entry in slot 44 is replaced by this info item, so 44
        // entries stay clickable. The info item has no stored value, so clicking it does nothing.
        if (types.size() > 45) {
            inv.setItem(44, button(Material.MAP, "§eMore...", List.of(
                    "§7List too long for GUI.",
                    "§7Edit §f" + path + " §7in dead-body.yml",
                    "§7to see / change additional entries."
            )));
        }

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

    /**
     * No fillBorder here. Slots 0 to 44 show the first 45 DamageCause constants in enum order with
     * their pool sizes. The bottom row is filled with glass before Back and Close are placed over
     * it.
     */
    private void openDeathCauseList(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_CAUSE_LIST), 54, title("Dead Body - Cause Pools"));
        int i = 0;
        for (EntityDamageEvent.DamageCause cause : EntityDamageEvent.DamageCause.values()) {
            if (i >= 45) break;
            // A cause without a pool reads as an empty list and shows Poses: 0.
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

    /**
     * Records the CAUSE context before building the menu, so clicks, the pose picker and Back all
     * act on this cause's pool. The read uses the key as given, while poolPath uppercases it for
     * writes; names from the cause list are enum names and already uppercase.
     */
    private void openDeathCauseEdit(Player p, String causeName) {
        FileConfiguration c = plugin.getConfig();
        ruleEditing.put(p.getUniqueId(), new RuleEditContext(RuleType.CAUSE, causeName));

        List<String> pool = c.getStringList("death-poses.cause-pools." + causeName);
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_CAUSE_EDIT), 54, title("Dead Body - Cause: " + causeName));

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

    /**
     * Existing mob pool keys come first, in config order, then common types that have no pool yet.
     * Both share the 45-slot limit, and slot 45 starts a typed search for any other type.
     */
    private void openDeathMobList(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.DEATH_MOB_LIST), 54, title("Dead Body - Mob Pools"));

        // We show existing pools + some common mob keys.
        int i = 0;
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
            // Skips common types that already appeared above. The comparison is exact, case
            // included.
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

    /**
     * Same layout as the cause editor, but with a MOB context and the mob-pools path. Back returns
     * to the mob list.
     */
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

    /**
     * Reuses the DEATH_CAUSE_EDIT tag with a DEFAULT context. handleDeathCauseEditClick and the
     * Back routing in onClick tell the two screens apart only through ruleEditing.
     */
    private void openDefaultPosePoolEdit(Player p) {
        FileConfiguration c = plugin.getConfig();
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


    /**
     * Lists named poses in config order. Clicking one adds it to the pool in the player's
     * ruleEditing context. Maps with no name or a blank name are skipped before the 45-slot check,
     * so they take no slot.
     */
    private void openPosePicker(Player p) {
        FileConfiguration cfg = plugin.getConfig();
        List<?> rawList = cfg.getMapList("poses");

        Inventory inv = Bukkit.createInventory(new Holder(Menu.POSE_PICKER), 54, title("Dead Body - Pick a Pose"));

        int i = 0;
        if (rawList != null) {
            for (Object o : rawList) {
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

    /**
     * Pose Studio hub. Slots 11 and 12 hand off to the studios' own name prompts, and slot 13
     * opens the saved-pose list.
     */
    private void openPose(Player p) {
        Inventory inv = Bukkit.createInventory(new Holder(Menu.POSE), 27, title("Dead Body - Pose Studio"));
        fillBorder(inv);

        // An empty string means no forced pose. The FORCE_POSE prompt also stores off or none as
        // an empty string.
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

    /**
     * Same slot rules as the pose picker. poseItem gives each entry fixed edit and delete lore
     * plus the poseItemKey tag that handlePoseListClick reads.
     */
    private void openPoseList(Player p) {
        FileConfiguration cfg = plugin.getConfig();
        List<?> rawList = cfg.getMapList("poses");

        Inventory inv = Bukkit.createInventory(new Holder(Menu.POSE_LIST), 54, title("Dead Body - Poses"));

        int i = 0;
        if (rawList != null) {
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
        // Slot 45 starts the ArmorStand studio's name prompt, the same as slot 11 of the Pose
        // menu.
        inv.setItem(45, button(Material.ANVIL, "§aCreate new pose", List.of(
                "§7Starts Pose Studio",
                "§7then type a name in chat."
        )));
        inv.setItem(49, button(Material.ARROW, "§7Back", List.of()));
        inv.setItem(53, button(Material.BARRIER, "§cClose", List.of()));
        p.openInventory(inv);
    }

    /**
     * 45-slot menu with Back at 40 and Close at 44. onClick's shared slot-22 and slot-26 rules
     * leave out PLAYER_MODEL, so slot 22 here is the FALL_FLYING lift, handled by
     * handlePlayerModelClick.
     */
    private void openPlayerModelSettings(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.PLAYER_MODEL), 45, title("Dead Body - Player Model"));
        fillBorder(inv);

        // Renderer
        String renderer = String.valueOf(c.getString("visuals.player-model.renderer", "AUTO")).trim().toUpperCase(Locale.ROOT);
        // Trimmed and uppercased like the click handler, whose cycle sends an unknown value to
        // LIBSDISGUISES.
        inv.setItem(10, valueButton(Material.ENDER_EYE, "Renderer", renderer,
                "§7AUTO: prefers LibsDisguises if installed",
                "§7LIBSDISGUISES: force disguise renderer",
                "§7PROTOCOLLIB: force packet renderer",
                "§8Click: cycle"));

        // Pose selection mode
        String sel = String.valueOf(c.getString("visuals.player-model.pose-selection", "FIXED")).trim().toUpperCase(Locale.ROOT);
        inv.setItem(11, valueButton(Material.REPEATER, "Pose selection", sel,
                "§7FIXED: always use one pose",
                "§7RANDOM: choose from a pool each corpse",
                "§8Click: toggle"));

        // Fixed pose
        String fixedPose = String.valueOf(c.getString("visuals.player-model.pose", "SWIMMING")).trim().toUpperCase(Locale.ROOT);
        // The lore lists the poses in the same order as the cycle array in handlePlayerModelClick.
        inv.setItem(12, valueButton(Material.TURTLE_HELMET, "Fixed pose", fixedPose,
                "§7Used when Pose selection=FIXED",
                "§7Click: cycle (SWIMMING / SLEEPING / CROUCHING / RIDING / SITTING / FALL_FLYING / RIPTIDE / STANDING)"));

        // Pose pool summary
        List<String> pool = c.getStringList("visuals.player-model.pose-pool");
        String poolLine = (pool == null || pool.isEmpty()) ? "(empty)" : String.join(", ", pool);
        inv.setItem(13, valueButton(Material.BOOK, "Random pose pool", poolLine,
                "§7Used when Pose selection=RANDOM",
                "§7Tip: mix SWIMMING / FALL_FLYING / RIPTIDE",
                "§8Click: edit as comma-separated list"));

        // Hide nametag
        boolean hideName = c.getBoolean("visuals.player-model.hide-nametag", true);
        inv.setItem(14, valueButton(Material.NAME_TAG, "Hide name tag", bool(hideName),
                "§7When ON, the vanilla name tag is hidden",
                "§8Click: toggle"));

// Opens the same nameplate menu as Visuals slot 17. That menu's Back leads to Visuals, not back
// here.
inv.setItem(16, button(Material.OAK_SIGN, "§dNameplate settings (all modes)", List.of(
                "§7Configure the corpse title above bodies",
                "§7- FLAT (fixed one-sided)",
                "§7- BILLBOARD (name-tag style)",
                "§7Applies to: ArmorStand / ItemDisplay / PlayerModel",
                "§8Click to open"
        )));

        // Pose tuning (anti-clipping)
        double riptideLift = c.getDouble("visuals.player-model.pose-offsets.RIPTIDE", 0.0);
        // An unset lift is 0.0, as the plug-in applies it. The lore only describes the step sizes;
        // the changes themselves happen in the click handler.
        inv.setItem(19, valueButton(Material.FEATHER, "RIPTIDE Y lift", fmt(riptideLift),
                "§7Fixes clipping for RIPTIDE pose",
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));

        double sleepLift = c.getDouble("visuals.player-model.pose-offsets.SLEEPING", 0.0);
        inv.setItem(20, valueButton(Material.WHITE_BED, "SLEEPING Y lift", fmt(sleepLift),
                "§7Fixes ground clipping for SLEEPING pose",
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));

        // An unset override is visuals.player-model.rotation.pitch, as the plug-in applies it.
        double riptidePitch = c.getDouble("visuals.player-model.pose-pitch-overrides.RIPTIDE", c.getDouble("visuals.player-model.rotation.pitch", 0.0));
        inv.setItem(21, valueButton(Material.COMPASS, "RIPTIDE pitch override", fmt(riptidePitch),
                "§7Stabilizes RIPTIDE tilt (prevents burying when looking down)",
                "§7Negative = slightly up",
                "§7Left: +1  Right: -1",
                "§7Shift: +/-5"));
        double flyLift = c.getDouble("visuals.player-model.pose-offsets.FALL_FLYING", 0.0);
        inv.setItem(22, valueButton(Material.ELYTRA, "FALL_FLYING Y lift", fmt(flyLift),
                "§7Prevents FACE-DOWN gliding bodies from clipping",
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));

        // Same fallback as the RIPTIDE override: with no override set, the general rotation pitch
        // is shown.
        double flyPitch = c.getDouble("visuals.player-model.pose-pitch-overrides.FALL_FLYING", c.getDouble("visuals.player-model.rotation.pitch", 0.0));
        inv.setItem(23, valueButton(Material.PHANTOM_MEMBRANE, "FALL_FLYING pitch override", fmt(flyPitch),
                "§7Locks the head tilt for gliding bodies",
                "§70 = straight forward (recommended)",
                "§7Left: +1  Right: -1",
                "§7Shift: +/-5"));

        // Safety marker
        boolean safety = c.getBoolean("visuals.player-model.safety-marker.enabled", true);
        boolean disableWhenLibs = c.getBoolean("visuals.player-model.safety-marker.disable-when-libsdisguises", true);
        inv.setItem(24, valueButton(Material.CHEST, "Safety loot marker", bool(safety),
                "§7Spawns the ItemDisplay marker as a fallback",
                "§8Click: toggle"));
        inv.setItem(25, valueButton(Material.SHEARS, "Disable marker w/ LibsDisguises", bool(disableWhenLibs),
                "§7When ON: body-only look if LibsDisguises is used",
                "§8Click: toggle"));


        // Seated offsets: vertical seat height for RIDING/SITTING
        double rideSeat = c.getDouble("visuals.player-model.riding.seat-y-offset", -0.05);
        inv.setItem(28, valueButton(Material.SADDLE, "RIDING seat Y offset", fmt(rideSeat),
                "§7Controls seated height for RIDING corpses",
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));

        // An unset SITTING offset shows the RIDING offset, the same fallback
        // handlePlayerModelClick uses before it adds a step.
        double sitSeat = c.getDouble("visuals.player-model.sitting.seat-y-offset", rideSeat);
        inv.setItem(29, valueButton(Material.OAK_STAIRS, "SITTING seat Y offset", fmt(sitSeat),
                "§7Controls seated height for SITTING corpses",
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));

        // RIPTIDE spin-attack effect
        boolean rSpin = c.getBoolean("visuals.player-model.riptide.spin.enabled", true);
        inv.setItem(30, valueButton(Material.TRIDENT, "RIPTIDE spin effect", bool(rSpin),
                "§7Makes RIPTIDE visually spin",
                "§7(Spin-attack pose can look like standing without rotation)",
                "§8Click: toggle"));

        double rSpinSpeed = c.getDouble("visuals.player-model.riptide.spin.degrees-per-tick", 60.0);
        inv.setItem(31, valueButton(Material.CLOCK, "RIPTIDE spin speed", fmt(rSpinSpeed),
                "§7Degrees added per tick (higher = faster)",
                "§7Left: +5  Right: -5",
                "§7Shift: +/-25"));

// Back / Close
        inv.setItem(40, button(Material.ARROW, "§7Back", List.of("§7Return to Visuals")));
        inv.setItem(44, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

    /**
     * Reads the visuals.nameplate keys and falls back to the older visuals.player-model.nameplate
     * keys for enabled and format. The click handler writes only the visuals.nameplate keys.
     */
    private void openNameplateSettings(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.NAMEPLATE), 27, title("Dead Body - Nameplate"));
        fillBorder(inv);

        boolean enabled = c.getBoolean("visuals.nameplate.enabled", c.getBoolean("visuals.player-model.nameplate.enabled", false));
        inv.setItem(10, valueButton(Material.OAK_SIGN, "Nameplate enabled", bool(enabled),
                "§7Shows a title above corpses",
                "§7Applies to: ArmorStand / ItemDisplay / PlayerModel",
                "§8Click: toggle"));

        String style = String.valueOf(c.getString("visuals.nameplate.style", "FLAT")).trim().toUpperCase(Locale.ROOT);
        inv.setItem(11, valueButton(Material.ITEM_FRAME, "Nameplate style", style,
                "§7FLAT: fixed one-sided panel",
                "§7BILLBOARD: name-tag style (auto-rotates)",
                "§8Click: toggle"));

        // The local fmt string shadows nothing at call sites below: fmt(...) with a double
        // argument still resolves to the formatting method.
        String fmt = String.valueOf(c.getString("visuals.nameplate.format", c.getString("visuals.player-model.nameplate.format", "&7{player}"))).trim();
        inv.setItem(12, valueButton(Material.WRITABLE_BOOK, "Nameplate format", trimValue(fmt),
                "§7& color codes supported",
                "§7Placeholders: {player} {seconds} {mmss}",
                "§8Click: edit in chat"));

        // Offsets
        inv.setItem(13, valueButton(Material.LIME_DYE, "Y offset", fmt(c.getDouble("visuals.nameplate.y-offset", 1.00)),
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));
        inv.setItem(14, valueButton(Material.REDSTONE, "X offset", fmt(c.getDouble("visuals.nameplate.x-offset", 0.0)),
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));
        inv.setItem(15, valueButton(Material.LIGHT_BLUE_DYE, "Z offset", fmt(c.getDouble("visuals.nameplate.z-offset", 0.0)),
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));

        boolean seeThrough = c.getBoolean("visuals.nameplate.see-through", true);
        boolean shadow = c.getBoolean("visuals.nameplate.shadow", false);
        inv.setItem(16, valueButton(Material.GLASS_PANE, "See-through", bool(seeThrough), "§8Click: toggle"));
        inv.setItem(19, valueButton(Material.BLACK_DYE, "Shadow", bool(shadow), "§8Click: toggle"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of("§7Return to Visuals")));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

    /**
     * Single entry point for menu clicks. It cancels the event first, so no item can be taken or
     * placed while a tagged menu is open, including clicks in the player's own inventory below it.
     * Raw slots 0 to size minus 1 are the menu. Larger raw slots, and -999 for clicks outside the
     * window, match no menu button.
     */
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Inventories created without a Holder, such as corpse containers, are left untouched.
        if (!(e.getInventory().getHolder() instanceof Holder h)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;

        int slot = e.getRawSlot();
        Menu menu = h.menu;

        if (menu == Menu.MAIN) {
            switch (slot) {
                case 10 -> openCore(p);
                case 11 -> openContainer(p);
                case 12 -> openDisplay(p);
                case 13 -> openHead(p);

                case 14 -> openEffects(p);
                case 15 -> openInteraction(p);
                case 16 -> openPlacement(p);
                case 19 -> openFiltersMain(p);
                case 20 -> openWorlds(p);
                case 21 -> openDebug(p);
                case 22 -> openPose(p);
                case 23 -> openCombat(p);
                case 24 -> openDeathPoses(p);

                case 25 -> openMobCorpses(p);

                // Reloads, confirms in chat, plays a click sound and rebuilds the main menu.
                case 40 -> { plugin.reload(); plugin.msg(p, "§aDead Body reloaded."); p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.4f); openMain(p); }
                case 44 -> p.closeInventory();
            }
            return;
        }

        // Must come before the general slot-22 rule, which does not list VISUALS, so Visuals' Back
        // leads to Head.
        if (slot == 22 && (menu == Menu.VISUALS)) { openHead(p); return; } // legacy back
        // Shared Back for the 27-slot menus. NAMEPLATE and PLAYER_MODEL are not listed, because
        // their handlers use slot 22 themselves.
        if (slot == 22 && (menu == Menu.CORE || menu == Menu.CONTAINER || menu == Menu.EFFECTS || menu == Menu.HEAD || menu == Menu.POSE || menu == Menu.DISPLAY || menu == Menu.INTERACTION
            || menu == Menu.PLACEMENT || menu == Menu.FILTERS_MAIN || menu == Menu.DEBUG || menu == Menu.COMBAT || menu == Menu.DEATH_POSES || menu == Menu.MOB_CORPSES)) {
            openMain(p); return;
        }
        // Shared Close for the 27-slot menus. VISUALS is included here, even though its Back rule
        // is separate above.
        if (slot == 26 && (menu == Menu.CORE || menu == Menu.CONTAINER || menu == Menu.EFFECTS || menu == Menu.HEAD || menu == Menu.VISUALS || menu == Menu.POSE || menu == Menu.DISPLAY
            || menu == Menu.INTERACTION || menu == Menu.PLACEMENT || menu == Menu.FILTERS_MAIN || menu == Menu.DEBUG || menu == Menu.COMBAT || menu == Menu.DEATH_POSES
            || menu == Menu.MOB_CORPSES)) {
            p.closeInventory(); return;
        }
        // Back chain for the 54-slot menus: each entry names the screen one level up.
        if (slot == 49 && (menu == Menu.DESPAWN_ANIMATIONS)) { openEffects(p); return; }
        if (slot == 49 && (menu == Menu.DESPAWN_POSE_OVERRIDES)) { openDespawnAnimations(p); return; }
        if (slot == 49 && (menu == Menu.FILTERS_MATERIALS || menu == Menu.FILTERS_PDC || menu == Menu.FILTERS_LORE)) { openFiltersMain(p); return; }
        if (slot == 49 && menu == Menu.WORLDS) { openMain(p); return; }
        if (slot == 49 && menu == Menu.POSE_LIST) { openPose(p); return; }
        if (slot == 49 && menu == Menu.DEATH_CAUSE_LIST) { openDeathPoses(p); return; }
        if (slot == 49 && menu == Menu.DEATH_CAUSE_EDIT) {
            // Editing the default pool returns to the death pose menu instead of the cause list.
            RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
            if (ctx != null && ctx.type == RuleType.DEFAULT) openDeathPoses(p);
            else openDeathCauseList(p);
            return;
        }
        if (slot == 49 && menu == Menu.DEATH_MOB_LIST) { openDeathPoses(p); return; }
        if (slot == 49 && menu == Menu.DEATH_MOB_EDIT) { openDeathMobList(p); return; }

        if (slot == 49 && (menu == Menu.MOB_CORPSE_ALLOWED_TYPES || menu == Menu.MOB_CORPSE_DENY_TYPES)) { openMobCorpses(p); return; }

        // The picker returns to whichever pool editor opened it. With no context it falls back to
        // Death Poses.
        if (slot == 49 && menu == Menu.POSE_PICKER) {
            RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
            if (ctx != null) {
                if (ctx.type == RuleType.CAUSE) openDeathCauseEdit(p, ctx.key);
                else if (ctx.type == RuleType.MOB) openDeathMobEdit(p, ctx.key);
                else openDefaultPosePoolEdit(p);
            } else openDeathPoses(p);
            return;
        }
        // Shared Close for the 54-slot menus. MOB_CORPSES_MYTHIC is not listed; its handler closes
        // at 53 itself.
        if (slot == 53 && (menu == Menu.DESPAWN_ANIMATIONS || menu == Menu.DESPAWN_POSE_OVERRIDES || menu == Menu.FILTERS_MATERIALS || menu == Menu.FILTERS_PDC || menu == Menu.FILTERS_LORE
                || menu == Menu.WORLDS || menu == Menu.POSE_LIST || menu == Menu.DEATH_CAUSE_LIST || menu == Menu.DEATH_CAUSE_EDIT
                || menu == Menu.DEATH_MOB_LIST || menu == Menu.DEATH_MOB_EDIT || menu == Menu.POSE_PICKER
                || menu == Menu.MOB_CORPSE_ALLOWED_TYPES || menu == Menu.MOB_CORPSE_DENY_TYPES)) { p.closeInventory(); return; }

        // MAIN returned earlier, so it has no case here. Every other Menu constant is routed to
        // its handler with the raw slot and click type.
        switch (menu) {

            case CORE -> handleCoreClick(p, slot, e.getClick());
            case CONTAINER -> handleContainerClick(p, slot, e.getClick());
            case EFFECTS -> handleEffectsClick(p, slot, e.getClick());
            case DESPAWN_ANIMATIONS -> handleDespawnAnimationsClick(p, slot, e.getClick());
            case DESPAWN_POSE_OVERRIDES -> handleDespawnPoseOverridesClick(p, slot, e.getClick(), e.getCurrentItem());
            case DISPLAY -> handleDisplayClick(p, slot, e.getClick());
            case HEAD -> handleHeadClick(p, slot, e.getClick());
            case VISUALS -> handleVisualsClick(p, slot, e.getClick());
            case NAMEPLATE -> handleNameplateClick(p, slot, e.getClick());
            case PLAYER_MODEL -> handlePlayerModelClick(p, slot, e.getClick());
            case INTERACTION -> handleInteractionClick(p, slot, e.getClick());
            case PLACEMENT -> handlePlacementClick(p, slot, e.getClick());
            case DEATH_POSES -> handleDeathPosesClick(p, slot, e.getClick());
            case MOB_CORPSES -> handleMobCorpsesClick(p, slot, e.getClick());
            case MOB_CORPSES_MYTHIC -> handleMobCorpsesMythicClick(p, slot, e.getClick(), e.getCurrentItem());
            case MOB_CORPSE_ALLOWED_TYPES -> handleMobCorpseTypeListClick(p, true, slot, e.getClick(), e.getCurrentItem());
            case MOB_CORPSE_DENY_TYPES -> handleMobCorpseTypeListClick(p, false, slot, e.getClick(), e.getCurrentItem());
            case DEATH_CAUSE_LIST -> handleDeathCauseListClick(p, slot, e.getClick(), e.getCurrentItem());
            case DEATH_CAUSE_EDIT -> handleDeathCauseEditClick(p, slot, e.getClick(), e.getCurrentItem());
            case DEATH_MOB_LIST -> handleDeathMobListClick(p, slot, e.getClick(), e.getCurrentItem());
            case DEATH_MOB_EDIT -> handleDeathMobEditClick(p, slot, e.getClick(), e.getCurrentItem());
            case POSE_PICKER -> handlePosePickerClick(p, slot, e.getClick(), e.getCurrentItem());
            case FILTERS_MAIN -> handleFiltersMainClick(p, slot);
            case FILTERS_MATERIALS -> handleFiltersMaterialsClick(p, slot, e.getClick(), e.getCurrentItem());
            case FILTERS_PDC -> handleFiltersPdcClick(p, slot, e.getClick(), e.getCurrentItem());
            case FILTERS_LORE -> handleFiltersLoreClick(p, slot, e.getClick(), e.getCurrentItem());

            case WORLDS -> handleWorldsClick(p, slot, e.getClick(), e.getCurrentItem());
            case DEBUG -> handleDebugClick(p, slot, e.getClick());
            case COMBAT -> handleCombatClick(p, slot, e.getClick());
            case POSE -> handlePoseClick(p, slot, e.getClick());
            case POSE_LIST -> handlePoseListClick(p, slot, e.getClick(), e.getCurrentItem());
        }
    }

    /**
     * Handles its own Back (22, to Visuals) and Close (26), since onClick's shared rules do not
     * list NAMEPLATE.
     */
    private void handleNameplateClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                // Toggles from the value as shown, legacy fallback included, and writes the new
                // key. For example, with the new key missing and the legacy key true, it stores
                // false.
                boolean next = !c.getBoolean("visuals.nameplate.enabled", c.getBoolean("visuals.player-model.nameplate.enabled", false));
                c.set("visuals.nameplate.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openNameplateSettings(p);
            }
            case 11 -> {
                String cur = String.valueOf(c.getString("visuals.nameplate.style", "FLAT")).trim().toUpperCase(Locale.ROOT);
                String next = "BILLBOARD".equals(cur) ? "FLAT" : "BILLBOARD";
                c.set("visuals.nameplate.style", next);
                plugin.saveConfigFile();
                plugin.reload();
                openNameplateSettings(p);
            }
            // startPrompt closes the menu. handlePrompt reopens it after a valid format, a blank
            // format or cancel.
            case 12 -> startPrompt(p, PromptType.NAMEPLATE_FORMAT, Menu.NAMEPLATE,
                    "§7Enter the nameplate format.",
                    "§7Placeholders: §f{player} {seconds} {mmss}",
                    "§7Example: §f&7{player}&8's body &7(&f{mmss}&7)");
            // The default of 1.0 matches the 1.00 shown when the key is missing. A left-click from
            // missing stores 1.05.
            case 13 -> { adjustOffset(c, "visuals.nameplate.y-offset", click, 1.0); plugin.saveConfigFile(); plugin.reload(); openNameplateSettings(p); }
            case 14 -> { adjustOffset(c, "visuals.nameplate.x-offset", click, 0.0); plugin.saveConfigFile(); plugin.reload(); openNameplateSettings(p); }
            case 15 -> { adjustOffset(c, "visuals.nameplate.z-offset", click, 0.0); plugin.saveConfigFile(); plugin.reload(); openNameplateSettings(p); }
            case 16 -> { c.set("visuals.nameplate.see-through", !c.getBoolean("visuals.nameplate.see-through", true)); plugin.saveConfigFile(); plugin.reload(); openNameplateSettings(p); }
            case 19 -> { c.set("visuals.nameplate.shadow", !c.getBoolean("visuals.nameplate.shadow", false)); plugin.saveConfigFile(); plugin.reload(); openNameplateSettings(p); }
            case 22 -> openVisuals(p);
            case 26 -> p.closeInventory();
            default -> {}
        }
    }

    private void handlePlayerModelClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                String cur = String.valueOf(c.getString("visuals.player-model.renderer", "AUTO")).trim().toUpperCase(Locale.ROOT);
                // Cycles AUTO, then LIBSDISGUISES, then PROTOCOLLIB, then back to AUTO. An
                // unrecognised stored value goes to LIBSDISGUISES.
                String next = switch (cur) {
                    case "AUTO" -> "LIBSDISGUISES";
                    case "LIBSDISGUISES" -> "PROTOCOLLIB";
                    case "PROTOCOLLIB" -> "AUTO";
                    default -> "LIBSDISGUISES";
                };
                c.set("visuals.player-model.renderer", next);
                plugin.saveConfigFile();
                plugin.reload();

                // Setup warnings are sent only while PLAYER_MODEL is the active visual mode. The
                // mode is read through plugin.getConfig() after the reload.
                if ("PLAYER_MODEL".equalsIgnoreCase(String.valueOf(plugin.getConfig().getString("visuals.mode", "ARMOR_STAND")))) {
                    plugin.sendPlayerModelSetupWarnings(p);
                }

                openPlayerModelSettings(p);
            }
            case 11 -> {
                String cur = String.valueOf(c.getString("visuals.player-model.pose-selection", "FIXED")).trim().toUpperCase(Locale.ROOT);
                String next = "RANDOM".equals(cur) ? "FIXED" : "RANDOM";
                c.set("visuals.player-model.pose-selection", next);
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 12 -> {
                String cur = String.valueOf(c.getString("visuals.player-model.pose", "SWIMMING")).trim().toUpperCase(Locale.ROOT);
                // If the stored pose is not found, idx stays 0, so the next click gives SLEEPING.
                // STANDING wraps back to SWIMMING.
                String[] order = new String[]{"SWIMMING", "SLEEPING", "CROUCHING", "RIDING", "SITTING", "FALL_FLYING", "RIPTIDE", "STANDING"};
                int idx = 0;
                for (int i = 0; i < order.length; i++) {
                    if (order[i].equals(cur)) {
                        idx = i;
                        break;
                    }
                }
                int nextIdx = (idx + 1) % order.length;
                c.set("visuals.player-model.pose", order[nextIdx]);
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 13 -> startPrompt(p, PromptType.PLAYER_POSE_POOL, Menu.PLAYER_MODEL,
                    "§7Enter a comma-separated list of PLAYER_MODEL poses.",
                    "§8Example: §fSWIMMING, FALL_FLYING, RIPTIDE, SLEEPING",
                    "§7Valid: SWIMMING / SLEEPING / CROUCHING / RIDING / SITTING / FALL_FLYING / RIPTIDE / STANDING");
            case 14 -> { c.set("visuals.player-model.hide-nametag", !c.getBoolean("visuals.player-model.hide-nametag", true)); plugin.saveConfigFile(); plugin.reload(); openPlayerModelSettings(p); }
            case 16 -> openNameplateSettings(p);
            case 19 -> {
                // RIPTIDE offset scrub: left +, right -, shift big
                double delta = click.isRightClick() ? -0.05 : 0.05;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.pose-offsets.RIPTIDE", 0.0);
                // Clamped to the range -2 to 4. For example, 3.9 plus a shift-left step of 0.25
                // stores 4.0, not 4.15.
                c.set("visuals.player-model.pose-offsets.RIPTIDE", clamp(cur + delta, -2.0, 4.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 20 -> {
                double delta = click.isRightClick() ? -0.05 : 0.05;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.pose-offsets.SLEEPING", 0.0);
                c.set("visuals.player-model.pose-offsets.SLEEPING", clamp(cur + delta, -2.0, 4.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 21 -> {
                double delta = click.isRightClick() ? -1.0 : 1.0;
                if (click.isShiftClick()) delta *= 5.0;
                // Starts from rotation.pitch when no override exists, so the first click writes an
                // override one step away from it. For example, pitch 10 and a left-click store 11.
                // The result stays within ±90 degrees.
                double cur = c.getDouble("visuals.player-model.pose-pitch-overrides.RIPTIDE", c.getDouble("visuals.player-model.rotation.pitch", 0.0));
                c.set("visuals.player-model.pose-pitch-overrides.RIPTIDE", clamp(cur + delta, -90.0, 90.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 22 -> {
                double delta = click.isRightClick() ? -0.05 : 0.05;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.pose-offsets.FALL_FLYING", 0.0);
                c.set("visuals.player-model.pose-offsets.FALL_FLYING", clamp(cur + delta, -2.0, 4.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 23 -> {
                double delta = click.isRightClick() ? -1.0 : 1.0;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.pose-pitch-overrides.FALL_FLYING", c.getDouble("visuals.player-model.rotation.pitch", 0.0));
                c.set("visuals.player-model.pose-pitch-overrides.FALL_FLYING", clamp(cur + delta, -90.0, 90.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 24 -> { c.set("visuals.player-model.safety-marker.enabled", !c.getBoolean("visuals.player-model.safety-marker.enabled", true)); plugin.saveConfigFile(); plugin.reload(); openPlayerModelSettings(p); }
            case 25 -> { c.set("visuals.player-model.safety-marker.disable-when-libsdisguises", !c.getBoolean("visuals.player-model.safety-marker.disable-when-libsdisguises", true)); plugin.saveConfigFile(); plugin.reload(); openPlayerModelSettings(p); }
            case 28 -> {
                double delta = click.isRightClick() ? -0.05 : 0.05;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.riding.seat-y-offset", -0.05);
                c.set("visuals.player-model.riding.seat-y-offset", clamp(cur + delta, -3.0, 3.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 29 -> {
                double delta = click.isRightClick() ? -0.05 : 0.05;
                if (click.isShiftClick()) delta *= 5.0;
                double fallback = c.getDouble("visuals.player-model.riding.seat-y-offset", -0.05);
                // SITTING falls back to RIDING's offset, which itself defaults to -0.05. For
                // example, with riding at 0.2 and no sitting key, a left-click stores 0.25 as the
                // sitting offset.
                double cur = c.getDouble("visuals.player-model.sitting.seat-y-offset", fallback);
                c.set("visuals.player-model.sitting.seat-y-offset", clamp(cur + delta, -3.0, 3.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 30 -> { c.set("visuals.player-model.riptide.spin.enabled", !c.getBoolean("visuals.player-model.riptide.spin.enabled", true)); plugin.saveConfigFile(); plugin.reload(); openPlayerModelSettings(p); }
            case 31 -> {
                // Spin: left +5, right -5, shift x25
                double delta = click.isRightClick() ? -5.0 : 5.0;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.riptide.spin.degrees-per-tick", 60.0);
                // Stored within 0 to 360 degrees per tick. A shift-click moves it by 25.
                c.set("visuals.player-model.riptide.spin.degrees-per-tick", clamp(cur + delta, 0.0, 360.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 40 -> openVisuals(p);
            case 44 -> p.closeInventory();
            default -> {}
        }
    }

    // ---------------- Events ----------------
    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // A drag is a separate event from a click, so cancelling clicks alone would not stop items
        // being spread across a tagged menu.
        if (e.getInventory().getHolder() instanceof Holder) e.setCancelled(true);
    }

    /**
     * Closing a menu leaves prompts and ruleEditing as they are, which is what lets startPrompt
     * close the inventory while keeping the prompt alive.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // no-op
    }

    // ---------------- Chat prompts ----------------

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        // AsyncPlayerChatEvent can fire off the main thread. Removing the prompt here means one
        // chat line answers it and the next is ordinary chat. The event is cancelled so the answer
        // is not broadcast, and the config and inventory work is scheduled onto the main thread.
        ChatPrompt prompt = prompts.remove(e.getPlayer().getUniqueId());
        if (prompt == null) return;
        e.setCancelled(true);

        Player p = e.getPlayer();
        // A null message becomes an empty string and the text is trimmed. Each prompt branch still
        // checks for blanks in its own way.
        String msg = e.getMessage() == null ? "" : e.getMessage().trim();

        Bukkit.getScheduler().runTask(plugin.owningPlugin(), () -> handlePrompt(p, prompt, msg));
    }

    /**
     * Registers the prompt, then closes the menu so the player can type. It sends a header, the
     * given lines, a cancel hint and a click sound. A prompt already pending for the player is
     * replaced.
     */
    private void startPrompt(Player p, PromptType type, Menu returnMenu, List<String> lines) {
        prompts.put(p.getUniqueId(), new ChatPrompt(type, returnMenu));
        p.closeInventory();
        plugin.msg(p, "§6§lDead Body" + plugin.helpTitleSuffix());
        for (String line : lines) plugin.msg(p, line);
        plugin.msg(p, "§7Type §fcancel §7to abort.");
        p.playSound(p.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 1f, 1.2f);
    }

    /**
     * Varargs form used by most handlers. A null array becomes an empty line list.
     */
    private void startPrompt(Player p, PromptType type, Menu returnMenu, String... lines) {
        List<String> list = new ArrayList<>();
        if (lines != null) java.util.Collections.addAll(list, lines);
        startPrompt(p, type, returnMenu, list);
    }

    /**
     * Runs on the main thread. cancel, in any letter case, wins over every prompt type: it drops
     * any pending despawn pose name and reopens the prompt's returnMenu.
     */
    private void handlePrompt(Player p, ChatPrompt prompt, String msg) {
        if (msg.equalsIgnoreCase("cancel")) {
            despawnPoseEditing.remove(p.getUniqueId());
            plugin.msg(p, "§7Cancelled.");
            openMenu(p, prompt.returnMenu);
            return;
        }

        switch (prompt.type) {
            case CONTAINER_TITLE -> {
                plugin.getConfig().set("container-title-format", msg);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aUpdated container title format.");
                openContainer(p);
            }
            case ADD_WORLD -> {
                // resolveWorldName returns the world's real name, or null for a blank or unknown
                // name.
                String worldName = resolveWorldName(msg);
                if (worldName == null) {
                    plugin.msg(p, "§cUnknown world: §f" + msg);
                    openWorlds(p);
                    return;
                }
                FileConfiguration c = plugin.getConfig();
                List<String> worlds = new ArrayList<>(c.getStringList("worlds-enabled"));
                // Exact-match duplicate check. The name is already the real world name, so repeats
                // of the same world are caught.
                if (!worlds.contains(worldName)) worlds.add(worldName);
                c.set("worlds-enabled", worlds);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aAdded world: §f" + worldName);
                openWorlds(p);
            }
            case ADD_PDC_KEY -> {
                // Lowercased before the check. NamespacedKey.fromString returns null for text it
                // cannot parse as namespace:key, and such input is refused without changing the
                // list.
                String key = msg.toLowerCase(Locale.ROOT);
                if (NamespacedKey.fromString(key) == null) {
                    plugin.msg(p, "§cInvalid key. Use: §fnamespace:key");
                    openFiltersPdc(p);
                    return;
                }
                FileConfiguration c = plugin.getConfig();
                List<String> keys = new ArrayList<>(c.getStringList("filters.pdc-keys"));
                if (!keys.contains(key)) keys.add(key);
                c.set("filters.pdc-keys", keys);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aAdded PDC key: §f" + key);
                openFiltersPdc(p);
            }
            case ADD_LORE_TOKEN -> {
                String token = msg.trim();
                if (token.isEmpty()) {
                    plugin.msg(p, "§cLore token cannot be blank.");
                    openFiltersLore(p);
                    return;
                }
                FileConfiguration c = plugin.getConfig();
                List<String> tokens = new ArrayList<>(c.getStringList("filters.lore-contains"));
                if (!tokens.contains(token)) tokens.add(token);
                c.set("filters.lore-contains", tokens);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aAdded lore token.");
                openFiltersLore(p);
            }
            case FORCE_POSE -> {
                String val = msg.trim();
                // off and none, in any case, clear the forced pose, the same as a shift-click on
                // the Pose menu.
                if (val.equalsIgnoreCase("off") || val.equalsIgnoreCase("none")) val = "";
                plugin.getConfig().set("poses-force-name", val);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, val.isEmpty() ? "§aForced pose disabled." : "§aForced pose set to: §f" + val);
                openPose(p);
            }
            case DEATH_MOB_SEARCH -> {
                String raw = msg.trim();
                if (raw.isEmpty()) {
                    plugin.msg(p, "§cPlease type a mob type (example: §fZOMBIE§c).");
                    openDeathMobList(p);
                    return;
                }
                // Any entity type is accepted here, not only living ones. Its enum name becomes
                // the mob pool key opened for editing.
                String normalized = raw.toUpperCase(Locale.ROOT).replace(' ', '_');
                EntityType type;
                try {
                    type = EntityType.valueOf(normalized);
                } catch (IllegalArgumentException ex) {
                    plugin.msg(p, "§cUnknown mob type: §f" + raw);
                    openDeathMobList(p);
                    return;
                }
                openDeathMobEdit(p, type.name());
            }
            case MOB_CORPSE_ALLOW_TYPE -> handleMobCorpseTypeAddPrompt(p, msg, true);
            case MOB_CORPSE_DENY_TYPE -> handleMobCorpseTypeAddPrompt(p, msg, false);
            case MOB_CORPSES_MYTHIC_ADD_ID -> handleMobCorpseMythicIdPrompt(p, msg, true);
            case MOB_CORPSES_MYTHIC_REMOVE_ID -> handleMobCorpseMythicIdPrompt(p, msg, false);
            case PLAYER_POSE_POOL -> {
                String raw = msg.trim();
                if (raw.isEmpty()) {
                    plugin.msg(p, "§cPose pool cannot be blank.");
                    openPlayerModelSettings(p);
                    return;
                }
                List<String> out = new ArrayList<>();
                // For example, swimming, ,riptide becomes [SWIMMING, RIPTIDE]. Entries are stored
                // uppercased as typed, with only blanks dropped.
                for (String part : raw.split(",")) {
                    String s = part.trim();
                    if (!s.isEmpty()) out.add(s.toUpperCase(Locale.ROOT));
                }
                plugin.getConfig().set("visuals.player-model.pose-pool", out);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aUpdated player-model pose pool.");
                openPlayerModelSettings(p);
            }
            case NAMEPLATE_FORMAT -> {
                String raw = msg.trim();
                if (raw.isEmpty()) {
                    plugin.msg(p, "§cFormat cannot be blank.");
                    openNameplateSettings(p);
                    return;
                }
                plugin.getConfig().set("visuals.nameplate.format", raw);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aUpdated nameplate format.");
                openNameplateSettings(p);
            }
            case DESPAWN_GLOBAL_POOL -> {
                // Unlike the other list prompts, an empty result is saved too. clear, none, or
                // text with no recognised animation therefore empties the global pool.
                List<String> list = parseDespawnAnimationPool(msg);
                plugin.getConfig().set("animated-despawn.pool", list);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aUpdated despawn animation pool.");
                openDespawnAnimations(p);
            }
            case DESPAWN_POSE_POOL -> {
                // Removed before use so the name cannot carry over to a later prompt. A null here
                // means no pose was recorded, and nothing is written.
                String poseName = despawnPoseEditing.remove(p.getUniqueId());
                if (poseName == null || poseName.isBlank()) {
                    plugin.msg(p, "§cNo pose selected.");
                    openDespawnPoseOverrides(p);
                    return;
                }
                List<String> list = parseDespawnAnimationPool(msg);
                FileConfiguration c = plugin.getConfig();
                // Any existing override for this pose, SINGLE or POOL, is replaced by one POOL
                // entry. Matching ignores case.
                List<Map<?, ?>> overrides = new ArrayList<>(c.getMapList("animated-despawn.pose-overrides"));
                overrides.removeIf(m -> {
                    Object po = m.get("pose");
                    return po != null && poseName.equalsIgnoreCase(String.valueOf(po));
                });
                Map<String, Object> map = new HashMap<>();
                map.put("pose", poseName);
                map.put("selection-mode", "POOL");
                map.put("pool", list);
                overrides.add(map);
                c.set("animated-despawn.pose-overrides", overrides);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aUpdated despawn override pool for pose: §f" + poseName);
                openDespawnPoseOverrides(p);
            }
        }
    }

    /**
     * Reopens a menu by its enum, used when a prompt is cancelled. The two edit screens are
     * rebuilt from ruleEditing; without a matching context they fall back to Death Poses or the
     * mob list.
     */
    private void openMenu(Player p, Menu menu) {
        switch (menu) {
            case MAIN -> openMain(p);
            case CORE -> openCore(p);
            case CONTAINER -> openContainer(p);
            case EFFECTS -> openEffects(p);
            case DESPAWN_ANIMATIONS -> openDespawnAnimations(p);
            case DESPAWN_POSE_OVERRIDES -> openDespawnPoseOverrides(p);
            case DISPLAY -> openDisplay(p);
            case HEAD -> openHead(p);
            case VISUALS -> openVisuals(p);
            case NAMEPLATE -> openNameplateSettings(p);
            case PLAYER_MODEL -> openPlayerModelSettings(p);
            case INTERACTION -> openInteraction(p);
            case PLACEMENT -> openPlacement(p);
            case DEATH_POSES -> openDeathPoses(p);
            case MOB_CORPSES -> openMobCorpses(p);
            case MOB_CORPSES_MYTHIC -> openMobCorpsesMythic(p);
            case MOB_CORPSE_ALLOWED_TYPES -> openMobCorpseAllowedTypes(p);
            case MOB_CORPSE_DENY_TYPES -> openMobCorpseDenyTypes(p);
            case DEATH_CAUSE_LIST -> openDeathCauseList(p);
            case DEATH_CAUSE_EDIT -> {
                RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
                if (ctx != null && ctx.type == RuleType.CAUSE) {
                    openDeathCauseEdit(p, ctx.key);
                } else if (ctx != null && ctx.type == RuleType.DEFAULT) {
                    openDefaultPosePoolEdit(p);
                } else {
                    openDeathPoses(p);
                }
            }
            case DEATH_MOB_LIST -> openDeathMobList(p);
            case DEATH_MOB_EDIT -> {
                RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
                if (ctx != null && ctx.type == RuleType.MOB) {
                    openDeathMobEdit(p, ctx.key);
                } else {
                    openDeathMobList(p);
                }
            }
            case POSE_PICKER -> openPosePicker(p);
            case FILTERS_MAIN -> openFiltersMain(p);
            case FILTERS_MATERIALS -> openFiltersMaterials(p);
            case FILTERS_PDC -> openFiltersPdc(p);
            case FILTERS_LORE -> openFiltersLore(p);
            case WORLDS -> openWorlds(p);
            case DEBUG -> openDebug(p);
            case COMBAT -> openCombat(p);
            case POSE -> openPose(p);
            case POSE_LIST -> openPoseList(p);
            default -> { }
        }
    }

    /**
     * Tries the exact name first, then a case-insensitive scan of loaded worlds. It returns the
     * world's real name, so typing WORLD_NETHER stores world_nether. Worlds that are not loaded
     * never resolve.
     */
    private String resolveWorldName(String input) {
        if (input == null || input.isBlank()) return null;
        String trimmed = input.trim();
        if (Bukkit.getWorld(trimmed) != null) return trimmed;
        for (World w : Bukkit.getWorlds()) {
            if (w.getName().equalsIgnoreCase(trimmed)) return w.getName();
        }
        return null;
    }

    /**
     * Turns chat text into a list of animation names. clear or none gives an empty list. Otherwise
     * each comma-separated part is trimmed, and parts that are empty, that fromString maps to
     * null, or that are NONE are dropped. Blank input splits into one empty part and so also
     * yields an empty list.
     */
    private List<String> parseDespawnAnimationPool(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.equalsIgnoreCase("clear") || value.equalsIgnoreCase("none")) {
            return new ArrayList<>();
        }

        List<String> out = new ArrayList<>();
        for (String part : value.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) continue;
            DespawnAnimation anim = DespawnAnimation.fromString(s, null);
            if (anim == null || anim == DespawnAnimation.NONE) continue;
            // Stores the enum name, so aliases or lowercase input that fromString accepts are
            // saved in a single form.
            out.add(anim.name());
        }
        return out;
    }

    /**
     * Core values. Integers have a floor of 1, while the spawn Y offset has no bounds.
     */
    private void handleCoreClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();
        switch (slot) {
            case 10 -> {
                int cur = c.getInt("lifetime-minutes", 10);
                // Step is ±1, or ±5 with shift. For example, 3 minutes with a shift-right click
                // gives -2, which Math.max raises to 1.
                int delta = (click.isShiftClick() ? 5 : 1) * (click.isRightClick() ? -1 : 1);
                int next = Math.max(1, cur + delta);
                c.set("lifetime-minutes", next);
                plugin.saveConfigFile();
                plugin.reload();
                openCore(p);
            }
            case 11 -> {
                boolean next = !c.getBoolean("despawn-on-empty", true);
                c.set("despawn-on-empty", next);
                plugin.saveConfigFile();
                plugin.reload();
                openCore(p);
            }
            case 12 -> {
                boolean next = !c.getBoolean("refresh-timer-on-loot", false);
                c.set("refresh-timer-on-loot", next);
                plugin.saveConfigFile();
                plugin.reload();
                openCore(p);
            }
            case 13 -> {
                double cur = c.getDouble("spawn-y-offset", -0.30D);
                double step = click.isShiftClick() ? 0.25D : 0.05D;
                double next = cur + (click.isRightClick() ? -step : step);
                // Stored without rounding, unlike the Visuals offsets. The menu shows it through
                // fmt at two decimals.
                c.set("spawn-y-offset", next);
                plugin.saveConfigFile();
                plugin.reload();
                openCore(p);
            }
            case 14 -> {
                int cur = c.getInt("max-corpses", 150);
                int step = click.isShiftClick() ? 50 : 10;
                // For example, 40 with a shift-right click gives -10, which is raised to the floor
                // of 1.
                int next = Math.max(1, cur + (click.isRightClick() ? -step : step));
                c.set("max-corpses", next);
                plugin.saveConfigFile();
                plugin.reload();
                openCore(p);
            }
            default -> { }
        }
    }

    private void handleContainerClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();
        switch (slot) {
            // The title prompt accepts any text, including an empty line, and stores it unchanged.
            case 10 -> startPrompt(p, PromptType.CONTAINER_TITLE, Menu.CONTAINER,
                    "§eType a new container title format.",
                    "§7Use §f{player}§7 for the player name.",
                    "§7Type §fcancel§7 to abort.");
            case 11 -> {
                int cur = c.getInt("container-size", 54);
                int[] sizes = {27, 36, 45, 54};
                int idx = 0;
                // Finds the stored size in the list. An unknown size such as 30 leaves idx at 0,
                // so a left-click gives 36 and a right-click wraps to 54. From 54, a left-click
                // wraps to 27.
                for (int i = 0; i < sizes.length; i++) if (sizes[i] == cur) { idx = i; break; }
                if (click.isRightClick()) idx = (idx - 1 + sizes.length) % sizes.length;
                else idx = (idx + 1) % sizes.length;
                c.set("container-size", sizes[idx]);
                plugin.saveConfigFile();
                plugin.reload();
                openContainer(p);
            }
            case 13 -> {
                boolean next = !c.getBoolean("container.include-armor", true);
                c.set("container.include-armor", next);
                plugin.saveConfigFile();
                plugin.reload();
                openContainer(p);
            }
            case 14 -> {
                boolean next = !c.getBoolean("container.include-offhand", true);
                c.set("container.include-offhand", next);
                plugin.saveConfigFile();
                plugin.reload();
                openContainer(p);
            }
            default -> { }
        }
    }

    /**
     * Routes the hub's three buttons. Back and Close are taken by onClick first.
     */
    private void handleFiltersMainClick(Player p, int slot) {
        switch (slot) {
            case 11 -> openFiltersMaterials(p);
            case 13 -> openFiltersPdc(p);
            case 15 -> openFiltersLore(p);
            default -> { }
        }
    }

    private void handleFiltersPdcClick(Player p, int slot, ClickType click, ItemStack current) {
        FileConfiguration c = plugin.getConfig();
        // Slots 0 to 44 hold entries. Glass panes there carry no stored key and return early
        // without changes.
        if (slot >= 0 && slot < 45) {
            if (current == null || current.getType() == Material.AIR || !current.hasItemMeta()) return;
            String key = current.getItemMeta().getPersistentDataContainer().get(stringItemKey, PersistentDataType.STRING);
            if (key == null || key.isBlank()) return;
            List<String> list = new ArrayList<>(c.getStringList("filters.pdc-keys"));
            list.removeIf(s -> s.equalsIgnoreCase(key));
            c.set("filters.pdc-keys", list);
            plugin.saveConfigFile();
            plugin.reload();
            openFiltersPdc(p);
            return;
        }

        switch (slot) {
            case 45 -> startPrompt(p, PromptType.ADD_PDC_KEY, Menu.FILTERS_PDC,
                    "§eType a PDC key to block (example: §fnamespace:key§e).",
                    "§7Type §fcancel§7 to abort.");
            case 46 -> {
                // A plain click only sends a hint. The list is wiped only on a shift-click.
                if (!click.isShiftClick()) { plugin.msg(p, "§cShift-click to clear the PDC key filter list."); return; }
                c.set("filters.pdc-keys", new ArrayList<>());
                plugin.saveConfigFile();
                plugin.reload();
                openFiltersPdc(p);
            }
            default -> { }
        }
    }

    private void handleFiltersLoreClick(Player p, int slot, ClickType click, ItemStack current) {
        FileConfiguration c = plugin.getConfig();
        if (slot >= 0 && slot < 45) {
            if (current == null || current.getType() == Material.AIR || !current.hasItemMeta()) return;
            String token = current.getItemMeta().getPersistentDataContainer().get(stringItemKey, PersistentDataType.STRING);
            if (token == null || token.isBlank()) return;
            List<String> list = new ArrayList<>(c.getStringList("filters.lore-contains"));
            list.removeIf(s -> s.equalsIgnoreCase(token));
            c.set("filters.lore-contains", list);
            plugin.saveConfigFile();
            plugin.reload();
            openFiltersLore(p);
            return;
        }

        switch (slot) {
            case 45 -> startPrompt(p, PromptType.ADD_LORE_TOKEN, Menu.FILTERS_LORE,
                    "§eType a lore keyword to block.",
                    "§7(Any line containing it will be blocked)",
                    "§7Type §fcancel§7 to abort.");
            case 46 -> {
                if (!click.isShiftClick()) { plugin.msg(p, "§cShift-click to clear the lore token filter list."); return; }
                c.set("filters.lore-contains", new ArrayList<>());
                plugin.saveConfigFile();
                plugin.reload();
                openFiltersLore(p);
            }
            default -> { }
        }
    }

    /**
     * Same entry-and-control pattern as the filters, using worldItemKey. Clear sits at 48 because
     * 46 adds a world by name here.
     */
    private void handleWorldsClick(Player p, int slot, ClickType click, ItemStack current) {
        FileConfiguration c = plugin.getConfig();
        if (slot >= 0 && slot < 45) {
            if (current == null || current.getType() == Material.AIR || !current.hasItemMeta()) return;
            String world = current.getItemMeta().getPersistentDataContainer().get(worldItemKey, PersistentDataType.STRING);
            if (world == null || world.isBlank()) return;
            List<String> worlds = new ArrayList<>(c.getStringList("worlds-enabled"));
            worlds.removeIf(s -> s.equalsIgnoreCase(world));
            c.set("worlds-enabled", worlds);
            plugin.saveConfigFile();
            plugin.reload();
            openWorlds(p);
            return;
        }

        switch (slot) {
            case 45 -> {
                String w = p.getWorld().getName();
                List<String> worlds = new ArrayList<>(c.getStringList("worlds-enabled"));
                // Skips the add if the world is already listed ignoring case, but reopens the menu
                // either way.
                if (worlds.stream().noneMatch(s -> s.equalsIgnoreCase(w))) {
                    worlds.add(w);
                    c.set("worlds-enabled", worlds);
                    plugin.saveConfigFile();
                    plugin.reload();
                }
                openWorlds(p);
            }
            case 46 -> startPrompt(p, PromptType.ADD_WORLD, Menu.WORLDS,
                    "§eType a world name to enable.",
                    "§7Type §fcancel§7 to abort.");
            case 48 -> {
                if (!click.isShiftClick()) { plugin.msg(p, "§cShift-click to clear the worlds list."); return; }
                c.set("worlds-enabled", new ArrayList<>());
                plugin.saveConfigFile();
                plugin.reload();
                openWorlds(p);
            }
            default -> { }
        }
    }

    /**
     * Each slot flips one debug flag, saves, reloads and reopens. Defaults match openDebug.
     */
    private void handleDebugClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();
        switch (slot) {
            case 10 -> { c.set("debug.log-spawns", !c.getBoolean("debug.log-spawns", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            case 11 -> { c.set("debug.log-despawns", !c.getBoolean("debug.log-despawns", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            case 12 -> { c.set("debug.log-interactions", !c.getBoolean("debug.log-interactions", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            case 13 -> { c.set("debug.y-placement", !c.getBoolean("debug.y-placement", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            case 14 -> { c.set("debug.pose-log", !c.getBoolean("debug.pose-log", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            default -> { }
        }
    }

    /**
     * Loads the file fresh, edits that copy, and writes it only when changed is set. Apply at slot
     * 24 saves nothing; it dispatches the reload command instead.
     */
    private void handleCombatClick(Player p, int slot, ClickType click) {
        YamlConfiguration c = loadCombatConfig();
        boolean changed = false;

        switch (slot) {
            case 10 -> {
                c.set("enabled", !c.getBoolean("enabled", true));
                changed = true;
            }
            case 11 -> {
                c.set("combat-tag.tag-on-pvp", !c.getBoolean("combat-tag.tag-on-pvp", true));
                changed = true;
            }
            case 12 -> {
                c.set("combat-tag.tag-on-pve", !c.getBoolean("combat-tag.tag-on-pve", true));
                changed = true;
            }
            case 13 -> {
                int cur = c.getInt("combat-tag.duration-seconds", 30);
                int step = click.isShiftClick() ? 5 : 1;
                int next = Math.max(1, cur + (click.isRightClick() ? -step : step));
                c.set("combat-tag.duration-seconds", next);
                changed = true;
            }
            case 14 -> {
                c.set("proxy.enabled", !c.getBoolean("proxy.enabled", true));
                changed = true;
            }
            case 15 -> {
                int cur = c.getInt("proxy.lifetime-seconds", 60);
                int step = click.isShiftClick() ? 50 : 10;
                // Floor of 5 seconds. For example, 10 with a right-click would give 0, which is
                // raised to 5.
                int next = Math.max(5, cur + (click.isRightClick() ? -step : step));
                c.set("proxy.lifetime-seconds", next);
                changed = true;
            }
            case 16 -> {
                int cur = c.getInt("logout.countdown-seconds", 10);
                int step = click.isShiftClick() ? 5 : 1;
                c.set("logout.countdown-seconds", Math.max(1, cur + (click.isRightClick() ? -step : step)));
                changed = true;
            }
            case 24 -> {
                // Runs as the console sender. The chat message is sent whatever the command's
                // outcome. Its restart note appears only while enabled is false in the file.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "combatbodies reload");
                plugin.msg(p, "§aApplied combat-bodies.yml (combatbodies reload)." + (c.getBoolean("enabled", true) ? "" : " §7(If disabled, restart required.)"));
                openCombat(p);
                return;
            }
            default -> { }
        }
        if (changed) {
            saveCombatConfig(c);
            plugin.msg(p, "§aSaved combat-bodies.yml. §7Click 'Apply Now' to reload.");
            openCombat(p);
        }
    }

    /**
     * Despawn effect values. Particle and sound cycle through fixed lists; the numeric values are
     * clamped or floored as shown below.
     */
    private void handleEffectsClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();
        switch (slot) {
            case 10 -> {
                boolean next = !c.getBoolean("animated-despawn.enabled", true);
                c.set("animated-despawn.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 11 -> openDespawnAnimations(p);
            case 12 -> {
                String cur = String.valueOf(c.getString("animated-despawn.particle", "CLOUD")).toUpperCase(Locale.ROOT);
                // cycle sends a value not in the list, such as a custom particle, to the first
                // option, CLOUD.
                String next = cycle(cur, List.of("CLOUD", "SMOKE", "ASH", "SOUL_FIRE_FLAME", "LARGE_SMOKE", "CRIT"));
                c.set("animated-despawn.particle", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 13 -> {
                int cur = c.getInt("animated-despawn.particle-count", 8);
                int step = click.isShiftClick() ? 5 : 1;
                int next = Math.max(0, cur + (click.isRightClick() ? -step : step));
                c.set("animated-despawn.particle-count", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 14 -> {
                double cur = c.getDouble("animated-despawn.particle-head-offset-y", 0.0D);
                double step = click.isShiftClick() ? 0.25D : 0.05D;
                double next = clamp(cur + (click.isRightClick() ? -step : step), -4.0D, 4.0D);
                c.set("animated-despawn.particle-head-offset-y", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 15 -> {
                // Lowercased so an uppercase stored sound still matches the list before cycling.
                String cur = String.valueOf(c.getString("animated-despawn.sound", "block.gravel.break")).toLowerCase(Locale.ROOT);
                String next = cycle(cur, List.of(
                        "block.gravel.break", "block.sand.break", "block.stone.break",
                        "block.basalt.break", "block.deepslate.break", "entity.player.big_fall"
                ));
                c.set("animated-despawn.sound", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 16 -> {
                double cur = c.getDouble("animated-despawn.sound-volume", 2.0D);
                double step = click.isShiftClick() ? 0.5D : 0.1D;
                // Volume stays between 0 and 10, and pitch below stays between 0 and 2.
                double next = clamp(cur + (click.isRightClick() ? -step : step), 0.0D, 10.0D);
                c.set("animated-despawn.sound-volume", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 17 -> {
                double cur = c.getDouble("animated-despawn.sound-pitch", 0.7D);
                double step = click.isShiftClick() ? 0.25D : 0.05D;
                double next = clamp(cur + (click.isRightClick() ? -step : step), 0.0D, 2.0D);
                c.set("animated-despawn.sound-pitch", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            default -> { }
        }
    }

    /**
     * Despawn animation tuning. Slot 13 opens the per-pose overrides and slot 31 spawns a preview
     * corpse.
     */
    private void handleDespawnAnimationsClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                String cur = String.valueOf(c.getString("animated-despawn.selection-mode", "SINGLE")).trim().toUpperCase(Locale.ROOT);
                // SINGLE becomes POOL. Anything else, including a typo, becomes SINGLE.
                String next = cur.equals("SINGLE") ? "POOL" : "SINGLE";
                c.set("animated-despawn.selection-mode", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 11 -> {
                String cur = String.valueOf(c.getString("animated-despawn.animation", "SINK")).trim().toUpperCase(Locale.ROOT);
                List<String> options = DespawnAnimation.labels();
                // Values come from DespawnAnimation.labels(). A stored name missing from it
                // restarts at the first label.
                String next = cycle(cur, options);
                c.set("animated-despawn.animation", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 12 -> {
                // Puts the prompt straight into prompts rather than calling startPrompt, so the
                // generic header and cancel hint are not sent. Typing cancel still works, because
                // handlePrompt checks it first.
                prompts.put(p.getUniqueId(), new ChatPrompt(PromptType.DESPAWN_GLOBAL_POOL, Menu.DESPAWN_ANIMATIONS));
                p.closeInventory();
                plugin.msg(p, "§eEnter a comma-separated list of despawn animations.");
                plugin.msg(p, "§7Valid: " + String.join(", ", DespawnAnimation.labels()));
                plugin.msg(p, "§7Example: §fSINK, SPIN_SINK, POP_SHRINK");
            }

            case 13 -> openDespawnPoseOverrides(p);

            case 14 -> {
                int cur = c.getInt("animated-despawn.duration-ticks", 40);
                int step = click.isShiftClick() ? 20 : 5;
                // Floor of 1 tick. For example, 5 with a shift-right click gives -15, which is
                // raised to 1.
                int next = Math.max(1, cur + (click.isRightClick() ? -step : step));
                c.set("animated-despawn.duration-ticks", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 15 -> {
                double cur = c.getDouble("animated-despawn.sink-depth-blocks", 1.0);
                double step = click.isShiftClick() ? 1.0 : 0.25;
                double next = Math.max(0.0, cur + (click.isRightClick() ? -step : step));
                c.set("animated-despawn.sink-depth-blocks", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 16 -> {
                double cur = c.getDouble("animated-despawn.spin.degrees-per-tick", 25.0);
                double step = click.isShiftClick() ? 10.0 : 2.5;
                double next = Math.max(0.0, cur + (click.isRightClick() ? -step : step));
                c.set("animated-despawn.spin.degrees-per-tick", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 19 -> {
                double cur = c.getDouble("animated-despawn.jitter.radius", 0.08);
                double step = click.isShiftClick() ? 0.05 : 0.01;
                // Radius is kept between 0 and 1. The end scale below is kept between 0 and 2, and
                // the pop rise between 0 and 5.
                double next = clamp(cur + (click.isRightClick() ? -step : step), 0.0, 1.0);
                c.set("animated-despawn.jitter.radius", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 20 -> {
                double cur = c.getDouble("animated-despawn.scale.end", 0.05);
                double step = click.isShiftClick() ? 0.05 : 0.01;
                double next = clamp(cur + (click.isRightClick() ? -step : step), 0.0, 2.0);
                c.set("animated-despawn.scale.end", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 21 -> {
                int cur = c.getInt("animated-despawn.pop.duration-ticks", 8);
                int step = click.isShiftClick() ? 5 : 1;
                int next = Math.max(1, cur + (click.isRightClick() ? -step : step));
                c.set("animated-despawn.pop.duration-ticks", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 22 -> {
                double cur = c.getDouble("animated-despawn.pop.rise-blocks", 0.35);
                double step = click.isShiftClick() ? 0.25 : 0.05;
                double next = clamp(cur + (click.isRightClick() ? -step : step), 0.0, 5.0);
                c.set("animated-despawn.pop.rise-blocks", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 31 -> {
                // The preview spawns and then the menu reopens at once, so the admin can watch the
                // despawn through it.
                spawnDespawnPreview(p);
                openDespawnAnimations(p);
            }
        }
    }

    /**
     * Spawns a real corpse 1.5 blocks in front of the admin, with an empty container sized and
     * titled like a normal one. It then schedules its early despawn so the current animation
     * settings can be seen. Any Throwable is reported in chat instead of being thrown up to the
     * click handler.
     */
    private void spawnDespawnPreview(Player p) {
        try {
            Inventory container = Bukkit.createInventory(null, plugin.getContainerSize(), plugin.formatTitle(p.getName()));
            Location base = p.getLocation().clone();
            Vector dir = base.getDirection().clone();
            dir.setY(0);
            // The direction is flattened to the horizontal plane. When the admin looks straight up
            // or down its length is near zero and cannot be normalised, so +Z is used.
            if (dir.lengthSquared() < 0.0001) dir = new Vector(0, 0, 1);
            dir.normalize().multiply(1.5);
            Location spawn = base.add(dir);

            // The corpse is then scheduled to despawn after 40 ticks, about two seconds at the
            // normal 20 ticks per second.
            Corpse corpse = plugin.getCorpseManager().spawnCorpse(p, container, spawn, null);

            // Despawn the preview corpse after a short delay.
            plugin.getCorpseManager().scheduleEarlyDespawn(corpse, 40L);

            plugin.msg(p, "§aPreview corpse spawned. It will despawn shortly.");
        } catch (Throwable t) {
            // Shows the exception class and message to the admin; nothing is logged.
            plugin.msg(p, "§cFailed to spawn preview corpse: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Edits one pose's despawn override by click type. Items without poseItemKey, such as glass,
     * are ignored. Back and Close never get here, because onClick handles 49 and 53 for this menu
     * first.
     */
    private void handleDespawnPoseOverridesClick(Player p, int slot, ClickType click, ItemStack current) {
        // Only handle clicks on pose heads.
        if (current == null || !current.hasItemMeta()) return;

        String poseName = current.getItemMeta().getPersistentDataContainer().get(poseItemKey, PersistentDataType.STRING);
        if (poseName == null || poseName.isBlank()) return;

        FileConfiguration c = plugin.getConfig();
        List<Map<?, ?>> overrides = new ArrayList<>(c.getMapList("animated-despawn.pose-overrides"));

        Map<String, Object> ov = findPoseOverride(overrides, poseName);

        // Shift-right must be checked before plain right-click, because a shift-right click also
        // counts as a right-click and would otherwise open the pool prompt.
        if (click.isShiftClick() && click.isRightClick()) {
            // Delete override (revert to global settings)
            overrides.removeIf(m -> poseName.equalsIgnoreCase(String.valueOf(m.get("pose"))));
            c.set("animated-despawn.pose-overrides", overrides);
            plugin.saveConfigFile();
            plugin.reload();
            openDespawnPoseOverrides(p);
            return;
        }

        if (click.isRightClick()) {
            // Prompt for pool override
            despawnPoseEditing.put(p.getUniqueId(), poseName);
            prompts.put(p.getUniqueId(), new ChatPrompt(PromptType.DESPAWN_POSE_POOL, Menu.DESPAWN_POSE_OVERRIDES));
            p.closeInventory();
            plugin.msg(p, "§eEnter a comma-separated pool for pose §f" + poseName + "§e.");
            plugin.msg(p, "§7Valid: " + String.join(", ", DespawnAnimation.labels()));
            plugin.msg(p, "§7Example: §fSINK, POP_SHRINK, SPIN_SINK");
            return;
        }

        // Other clicks cycle a single animation
        List<String> options = DespawnAnimation.labels();
        // A pose with no override gets an empty current value, so its first click copies the
        // global animation instead of cycling. For example, with global SPIN_SINK, the first click
        // stores SINGLE SPIN_SINK and the next click steps to the label after it.
        String currentAnim = (ov == null) ? "" : String.valueOf(ov.getOrDefault("animation", "SINK")).trim().toUpperCase(Locale.ROOT);
        String nextAnim;
        if (currentAnim.isBlank()) {
            nextAnim = String.valueOf(c.getString("animated-despawn.animation", "SINK")).trim().toUpperCase(Locale.ROOT);
        } else {
            nextAnim = cycle(currentAnim, options);
        }

        // LinkedHashMap keeps pose, selection-mode and animation in that order when the list is
        // written back to YAML.
        Map<String, Object> next = new LinkedHashMap<>();
        next.put("pose", poseName);
        next.put("selection-mode", "SINGLE");
        next.put("animation", nextAnim);

        // Replace existing entry
        overrides.removeIf(m -> poseName.equalsIgnoreCase(String.valueOf(m.get("pose"))));
        overrides.add(next);

        c.set("animated-despawn.pose-overrides", overrides);
        plugin.saveConfigFile();
        plugin.reload();
        openDespawnPoseOverrides(p);
    }

    /**
     * Returns the first map whose pose matches ignoring case, or null. The cast is unchecked;
     * callers only read from the map.
     */
    private Map<String, Object> findPoseOverride(List<Map<?, ?>> list, String poseName) {
        for (Map<?, ?> m : list) {
            Object p = m.get("pose");
            if (p != null && poseName.equalsIgnoreCase(String.valueOf(p))) {
                return (Map<String, Object>) m;
            }
        }
        return null;
    }

    /**
     * Head settings. Slot 10 opens Visuals, and the others edit head or helmet keys.
     */
    private void handleHeadClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> openVisuals(p);
            case 11 -> {
                String cur = String.valueOf(c.getString("head-display.mode", "PLAYER_HEAD")).toUpperCase(Locale.ROOT);
                // PLAYER_HEAD becomes CUSTOM_ITEM; any other stored value becomes PLAYER_HEAD.
                String next = cur.equals("PLAYER_HEAD") ? "CUSTOM_ITEM" : "PLAYER_HEAD";
                c.set("head-display.mode", next);
                plugin.saveConfigFile();
                plugin.reload();
                openHead(p);
            }
            case 13 -> {
                ItemStack held = p.getInventory().getItemInMainHand();
                if (held == null || held.getType() == Material.AIR) {
                    plugin.msg(p, "§cHold the item you want to use as the custom head.");
                    return;
                }
                c.set("head-display.custom-item.material", held.getType().name());
                int cmd = 0;
                // CustomModelData is copied when the held item has it, otherwise stored as 0. The
                // old value is never kept.
                if (held.hasItemMeta() && held.getItemMeta().hasCustomModelData()) {
                    cmd = held.getItemMeta().getCustomModelData();
                }
                c.set("head-display.custom-item.custom-model-data", cmd);
                plugin.saveConfigFile();
                plugin.reload();
                openHead(p);
            }
            case 15 -> {
                boolean next = !c.getBoolean("display-items.helmet.enabled", true);
                c.set("display-items.helmet.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openHead(p);
            }
        }
    }

    /**
     * Visuals edits. Each branch saves, reloads and reopens, except the links at 17, 18 and 24 and
     * the studio at 25.
     */
    private void handleVisualsClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                String cur = String.valueOf(c.getString("visuals.mode", "ARMOR_STAND")).toUpperCase(Locale.ROOT);
                // Cycles ARMOR_STAND, ITEM_DISPLAY, PLAYER_MODEL. An unknown value goes to
                // ARMOR_STAND.
                String next = cycle(cur, List.of("ARMOR_STAND", "ITEM_DISPLAY", "PLAYER_MODEL"));

                // Only allow PLAYER_MODEL if optional renderers are present.
                if ("PLAYER_MODEL".equalsIgnoreCase(next)) {
                    if (plugin.getPlayerModelVisualService() == null || !plugin.getPlayerModelVisualService().isAvailable()) {
                        plugin.msg(p, "§ePlayerModel requires LibsDisguises and/or ProtocolLib. Falling back to ArmorStand.");
                        // If the player-model service is missing or unavailable, the cycle skips
                        // PLAYER_MODEL and lands on ARMOR_STAND.
                        next = "ARMOR_STAND";
                    }
                }

                // Warn if the packet renderer is used with STRICT sanity checks and the packet probe failed.
                if ("PLAYER_MODEL".equalsIgnoreCase(next)) {
                    String sanity = String.valueOf(c.getString("visuals.player-model.sanity-check", "LENIENT")).trim().toUpperCase(Locale.ROOT);
                    String renderer = String.valueOf(c.getString("visuals.player-model.renderer", "AUTO")).trim().toUpperCase(Locale.ROOT);
                    boolean libsPresent = org.bukkit.Bukkit.getPluginManager().isPluginEnabled("LibsDisguises");
                    // The LibsDisguises renderer is in use when chosen outright, or when AUTO is
                    // set and LibsDisguises is enabled. The probe warning is meant only for the
                    // packet path under STRICT, and it only informs; next is not changed.
                    boolean usingLibs = ("LIBSDISGUISES".equals(renderer) || ("AUTO".equals(renderer) && libsPresent));
                    if (!usingLibs && "STRICT".equals(sanity) && plugin.getPlayerModelVisualService() != null && plugin.getPlayerModelVisualService().isAvailable()) {
                        if (!plugin.getPlayerModelVisualService().isPacketStructuresOk()) {
                            plugin.msg(p, "§ePlayerModel packet probe failed (STRICT). Corpses will fall back at runtime unless you set sanity-check to LENIENT/OFF, or use LibsDisguises renderer.");
                        }
                    }
                }

                c.set("visuals.mode", next);
                plugin.saveConfigFile();
                plugin.reload();

                if ("PLAYER_MODEL".equalsIgnoreCase(next)) {
                    plugin.sendPlayerModelSetupWarnings(p);
                }

                openVisuals(p);
            }
            case 11 -> {
                boolean shift = click.isShiftClick();
                double step = shift ? 0.25 : 0.05;
                double cur = c.getDouble("visuals.item-display.scale", 0.75);
                double next = cur + (click.isRightClick() ? -step : step);
                // Clamped to 0.01 to 4.0, then rounded to two decimals. For example, 0.75 with a
                // shift-right click gives 0.50, and 0.05 with a right-click gives 0.00, raised to
                // 0.01.
                next = Math.max(0.01, Math.min(4.0, next));
                c.set("visuals.item-display.scale", round2(next));
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 12 -> {
                ItemStack held = p.getInventory().getItemInMainHand();
                if (held == null || held.getType() == Material.AIR) {
                    plugin.msg(p, "§cHold the item you want to use as the ItemDisplay model.");
                    return;
                }
                c.set("visuals.item-display.item.material", held.getType().name());
                int cmd = 0;
                if (held.hasItemMeta() && held.getItemMeta().hasCustomModelData()) {
                    cmd = held.getItemMeta().getCustomModelData();
                }
                c.set("visuals.item-display.item.custom-model-data", cmd);
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 13 -> {
                int cur = c.getInt("visuals.item-display.item.custom-model-data", 0);
                int step = click.isShiftClick() ? 10 : 1;
                int next = Math.max(0, cur + (click.isRightClick() ? -step : step));
                c.set("visuals.item-display.item.custom-model-data", next);
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 14 -> {
                String cur = String.valueOf(c.getString("visuals.item-display.transform", "GROUND")).toUpperCase(Locale.ROOT);
                String next = cycle(cur, List.of("GROUND", "FIXED", "NONE", "GUI"));
                c.set("visuals.item-display.transform", next);
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 15 -> {
                boolean next = !c.getBoolean("visuals.item-display.interaction.enabled", true);
                c.set("visuals.item-display.interaction.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 16 -> {
                // Adjust Interaction hitbox (left = width, shift-left = height, right/shift-right decrement)
                boolean shift = click.isShiftClick();
                // Shift selects the height key and its 0.6 default; a plain click uses the width
                // key and its 1.1 default. Either way the step is 0.1 with a floor of 0.1. For
                // example, width 1.1 and a right-click store 1.0.
                String key = shift ? "visuals.item-display.interaction.height" : "visuals.item-display.interaction.width";
                double cur = c.getDouble(key, shift ? 0.6 : 1.1);
                double step = 0.1;
                double next = Math.max(0.1, cur + (click.isRightClick() ? -step : step));
                c.set(key, round2(next));
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 17 -> openNameplateSettings(p);
            case 18 -> openPoseList(p);
            case 19 -> {
                // Uses the zero-default overload, which matches the 0.0 shown for X and Z.
                adjustOffset(c, "visuals.item-display.offset.x", click);
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 20 -> {
                // The 0.5 default matches the Offset Y shown when the key is missing.
                adjustOffset(c, "visuals.item-display.offset.y", click, 0.5);
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 21 -> {
                adjustOffset(c, "visuals.item-display.offset.z", click);
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 23 -> {
                boolean next = !c.getBoolean("visuals.item-display.random-rotation.enabled", false);
                c.set("visuals.item-display.random-rotation.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 24 -> openPlayerModelSettings(p);
            case 25 -> {
                // The menu closes before the studio starts, so the studio works in the world. If
                // no studio exists, the menu simply closes.
                p.closeInventory();
                if (plugin.getDisplayStudio() != null) {
                    plugin.getDisplayStudio().start(p);
                }
            }
        }
    }

    /**
     * Equipment display toggles and source cycles. Slots 19 and 20 write the same container keys
     * as the Container menu.
     */
    private void handleDisplayClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                boolean next = !c.getBoolean("display-items.right-hand.enabled", true);
                c.set("display-items.right-hand.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDisplay(p);
            }
            case 11 -> {
                String cur = String.valueOf(c.getString("display-items.right-hand.source", "selecteditem")).toLowerCase(Locale.ROOT);
                // Cycles through the four source names. A stored value not in the list restarts at
                // selecteditem; the off-hand list below restarts at offhand.
                String next = cycle(cur, List.of("selecteditem", "offhand", "first-shears", "none"));
                c.set("display-items.right-hand.source", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDisplay(p);
            }
            case 12 -> {
                boolean next = !c.getBoolean("display-items.off-hand.enabled", true);
                c.set("display-items.off-hand.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDisplay(p);
            }
            case 13 -> {
                String cur = String.valueOf(c.getString("display-items.off-hand.source", "offhand")).toLowerCase(Locale.ROOT);
                String next = cycle(cur, List.of("offhand", "selecteditem", "first-shears", "none"));
                c.set("display-items.off-hand.source", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDisplay(p);
            }
            case 14 -> {
                boolean next = !c.getBoolean("display-items.chestplate", true);
                c.set("display-items.chestplate", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDisplay(p);
            }
            case 15 -> {
                boolean next = !c.getBoolean("display-items.leggings", true);
                c.set("display-items.leggings", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDisplay(p);
            }
            case 16 -> {
                boolean next = !c.getBoolean("display-items.boots", true);
                c.set("display-items.boots", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDisplay(p);
            }
            case 19 -> {
                boolean next = !c.getBoolean("container.include-armor", true);
                c.set("container.include-armor", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDisplay(p);
            }
            case 20 -> {
                boolean next = !c.getBoolean("container.include-offhand", true);
                c.set("container.include-offhand", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDisplay(p);
            }
        }
    }

    /**
     * Interaction and cleanup edits. Second counts have a floor of 0, and every branch saves,
     * reloads and reopens.
     */
    private void handleInteractionClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> { // Open delay
                int cur = c.getInt("interaction.open-delay-seconds", 3);
                int delta = (click.isShiftClick() ? 5 : 1) * (click.isRightClick() ? -1 : 1);
                // For example, an open delay of 2 with a shift-right click gives -3, which is
                // raised to 0.
                int next = Math.max(0, cur + delta);
                c.set("interaction.open-delay-seconds", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 11 -> { // Require grounded
                boolean next = !c.getBoolean("interaction.require-grounded", true);
                c.set("interaction.require-grounded", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 12 -> { // Post-landing extra
                int cur = c.getInt("interaction.post-landing-extra-seconds", 1);
                int delta = (click.isShiftClick() ? 5 : 1) * (click.isRightClick() ? -1 : 1);
                int next = Math.max(0, cur + delta);
                c.set("interaction.post-landing-extra-seconds", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 13 -> { // Loot access enabled
                boolean next = !c.getBoolean("interaction.loot-access.enabled", true);
                c.set("interaction.loot-access.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 14 -> { // Empty auto remove
                boolean next = !c.getBoolean("despawn.empty-auto-remove", true);
                c.set("despawn.empty-auto-remove", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 15 -> { // Empty grace seconds
                int cur = c.getInt("despawn.empty-grace-seconds", 3);
                int delta = (click.isShiftClick() ? 5 : 1) * (click.isRightClick() ? -1 : 1);
                int next = Math.max(0, cur + delta);
                c.set("despawn.empty-grace-seconds", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 16 -> { // Drop items on despawn
                boolean next = !c.getBoolean("despawn.drop-items-on-despawn", false);
                c.set("despawn.drop-items-on-despawn", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 17 -> { // Cleanup on startup
                boolean next = !c.getBoolean("despawn.cleanup-on-startup", true);
                c.set("despawn.cleanup-on-startup", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 18 -> { // Owner always allowed
                boolean next = !c.getBoolean("interaction.loot-access.owner-always-allowed", true);
                c.set("interaction.loot-access.owner-always-allowed", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 19 -> { // Only interact flagged
                boolean next = !c.getBoolean("only-interact-flagged-stands", true);
                c.set("only-interact-flagged-stands", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 20 -> { // Prevent explosive damage
                boolean next = !c.getBoolean("prevent-explosive-damage", true);
                c.set("prevent-explosive-damage", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 21 -> { // Prevent physics
                boolean next = !c.getBoolean("prevent-physics", true);
                c.set("prevent-physics", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 23 -> { // Admin bypass enabled
                boolean next = !c.getBoolean("interaction.loot-access.admin-bypass-enabled", true);
                c.set("interaction.loot-access.admin-bypass-enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 24 -> { // Player corpses require permission
                boolean next = !c.getBoolean("interaction.loot-access.player-corpses-require-permission", false);
                c.set("interaction.loot-access.player-corpses-require-permission", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
            case 25 -> { // Mob corpses require permission
                boolean next = !c.getBoolean("interaction.loot-access.mob-corpses-require-permission", false);
                c.set("interaction.loot-access.mob-corpses-require-permission", next);
                plugin.saveConfigFile();
                plugin.reload();
                openInteraction(p);
            }
        }
    }

    /**
     * Material blacklist edits: a click on an entry removes it, slot 45 adds the held material,
     * and slot 46 clears on shift.
     */
    private void handleFiltersMaterialsClick(Player p, int slot, ClickType click, ItemStack current) {
        FileConfiguration c = plugin.getConfig();
        if (slot >= 0 && slot < 45) {
            // Remove from blacklist by clicking an entry
            if (current == null || current.getType() == Material.AIR) return;
            ItemMeta meta = current.getItemMeta();
            // A null meta means the clicked item cannot carry a tag, so there is nothing to
            // remove.
            if (meta == null) return;
            String mat = meta.getPersistentDataContainer().get(stringItemKey, PersistentDataType.STRING);
            if (mat == null || mat.isBlank()) return;

            List<String> list = new ArrayList<>(c.getStringList("filters.materials"));
            list.removeIf(s -> s != null && s.equalsIgnoreCase(mat));
            c.set("filters.materials", list);
            plugin.saveConfigFile();
            plugin.reload();
            openFiltersMaterials(p);
            return;
        }

        if (slot == 45) {
            // Add held item material
            Material held = p.getInventory().getItemInMainHand().getType();
            if (held == Material.AIR) {
                plugin.msg(p, "§cHold an item to add its material to the blacklist.");
                return;
            }
            List<String> list = new ArrayList<>(c.getStringList("filters.materials"));
            String name = held.name();
            // The add is skipped when the material is already listed ignoring case, but the list
            // is saved and the menu reopened either way.
            boolean exists = list.stream().anyMatch(s -> s != null && s.equalsIgnoreCase(name));
            if (!exists) list.add(name);
            c.set("filters.materials", list);
            plugin.saveConfigFile();
            plugin.reload();
            openFiltersMaterials(p);
            return;
        }

        if (slot == 46) {
            // Clear blacklist (shift confirm)
            if (!click.isShiftClick()) {
                plugin.msg(p, "§eShift-click to clear the entire material blacklist.");
                return;
            }
            // Stores an empty list, the same effect the other clear buttons get from a new
            // ArrayList.
            c.set("filters.materials", Collections.emptyList());
            plugin.saveConfigFile();
            plugin.reload();
            openFiltersMaterials(p);
        }
    }

    /**
     * Pose Studio hub clicks. Back and Close are taken by onClick.
     */
    private void handlePoseClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        if (slot == 10) {
            // Shift-click clears the forced pose right away. A plain click asks for a name in
            // chat.
            if (click.isShiftClick()) {
                c.set("poses-force-name", "");
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aForced pose cleared.");
                openPose(p);
                return;
            }

            // Start prompt for forced pose.
            p.closeInventory();
            // The FORCE_POSE prompt stores any non-blank text as the forced name. off or none
            // clears it, and cancel returns to this menu.
            startPrompt(p, PromptType.FORCE_POSE, Menu.POSE,
                    "§eType a pose name to force for all corpses.",
                    "§7Type 'off' to disable.",
                    "§7Type 'cancel' to abort.");
            return;
        }

        switch (slot) {
            case 11 -> {
                // Start ArmorStand pose creation prompt
                p.closeInventory();
                plugin.msg(p, "§eType the pose name in chat. §7Type 'cancel' to abort.");
                // The studio runs its own name prompt. prompts has no entry for it, so onChat here
                // ignores the player's next message unless another prompt is pending.
                poseStudio.beginNamePrompt(p);
            }
            case 12 -> {
                // Start ItemDisplay pose creation prompt
                p.closeInventory();
                plugin.msg(p, "§eType the pose name in chat for ItemDisplay Pose Studio. §7Type 'cancel' to abort.");
                itemDisplayPoseStudio.beginNamePrompt(p);
            }
            case 13 -> openPoseList(p);
            case 15 -> {
                p.closeInventory();
                // Both studios are cancelled, since this menu does not track which one the player
                // is in.
                poseStudio.cancel(p, "Cancelled.");
                itemDisplayPoseStudio.cancel(p, "Cancelled.");
            }
        }
    }

    /**
     * Pose list clicks. Slot 45 creates a pose, and entries open an editor or delete a pose by
     * click type.
     */
    private void handlePoseListClick(Player p, int slot, ClickType click, ItemStack current) {
        if (slot == 45) {
            p.closeInventory();
            plugin.msg(p, "§eType the pose name in chat. §7Type 'cancel' to abort.");
            poseStudio.beginNamePrompt(p);
            return;
        }
        if (slot == 49) {
            openPose(p);
            return;
        }
        if (slot == 53) {
            p.closeInventory();
            return;
        }

        if (slot < 0 || slot >= 45) {
            return;
        }
        if (current == null || current.getType() == Material.AIR) return;
        if (!current.hasItemMeta()) return;
        ItemMeta meta = current.getItemMeta();
        String poseName = meta.getPersistentDataContainer().get(poseItemKey, PersistentDataType.STRING);
        if (poseName == null || poseName.isBlank()) return;

        // An exact SHIFT_RIGHT match must be checked before isRightClick, which is also true for
        // shift-right and would open the ItemDisplay studio instead of deleting.
        if (click == ClickType.SHIFT_RIGHT) {
            poseStudio.deletePose(p, poseName);
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.8f);
            openPoseList(p);
            return;
        }

        // isLeftClick also covers shift-left, so both open the ArmorStand studio.
        if (click.isLeftClick()) {
            p.closeInventory();
            poseStudio.startEdit(p, poseName);
            return;
        }
        if (click.isRightClick()) {
            p.closeInventory();
            itemDisplayPoseStudio.startEdit(p, poseName);
        }
    }

    /**
     * Sets glass on the first and last rows and on columns 0 and 8. For a 27-slot menu, size / 9 -
     * 1 = 2, which leaves slots 10 to 16 free; for 54 slots, rows 0 and 5 and the side columns are
     * covered. Items set afterwards replace glass.
     */
    private void fillBorder(Inventory inv) {
        ItemStack glass = button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        int size = inv.getSize();
        for (int i = 0; i < size; i++) {
            int row = i / 9;
            int col = i % 9;
            boolean border = row == 0 || row == (size / 9 - 1) || col == 0 || col == 8;
            if (border) inv.setItem(i, glass);
        }
    }

    /**
     * Builds a named item with attribute and enchantment tooltips hidden. Lore is set only when
     * non-empty, so empty lists leave the item with no lore.
     */
    private ItemStack button(Material type, String name, List<String> lore) {
        ItemStack it = new ItemStack(type);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName(name);
        if (lore != null && !lore.isEmpty()) meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Armor-stand item for the pose list, with fixed edit and delete lore and the poseItemKey tag
     * that handlePoseListClick reads.
     */
    private ItemStack poseItem(String poseName) {
        ItemStack it = new ItemStack(Material.ARMOR_STAND);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName("§e" + poseName);
        meta.setLore(List.of(
                "§7Left-click: edit ArmorStand pose",
                "§7Right-click: edit ItemDisplay pose",
                "§8In ItemDisplay studio: use §fSet Model Item§8 to type material + CMD",
                "§7Shift-right: delete"
        ));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.getPersistentDataContainer().set(poseItemKey, PersistentDataType.STRING, poseName);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Same as poseItem, but with the caller's lore. The picker, the pool editors and the despawn
     * overrides each describe their own click action this way.
     */
    private ItemStack poseItemWithLore(String poseName, List<String> lore) {
        ItemStack it = new ItemStack(Material.ARMOR_STAND);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName("§e" + poseName);
        if (lore != null && !lore.isEmpty()) {
            meta.setLore(lore);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.getPersistentDataContainer().set(poseItemKey, PersistentDataType.STRING, poseName);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Builds a button and tags it with the value under stringItemKey.
     */
    private ItemStack stringItem(Material icon, String name, String value, List<String> lore) {
        ItemStack base = button(icon, name, lore);
        return stringItem(value, base);
    }

    /**
     * Clones the base before tagging, so the caller's item is not changed.
     */
    private ItemStack stringItem(String value, ItemStack base) {
        ItemStack it = base.clone();
        ItemMeta meta = it.getItemMeta();
        meta.getPersistentDataContainer().set(stringItemKey, PersistentDataType.STRING, value);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Reads a string tag from an item, returning null for a null item, a null key, missing meta or
     * a missing tag.
     */
    private String getString(ItemStack item, NamespacedKey key) {
        if (item == null || key == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * Puts Value: first in the lore, then each help line, and prefixes the label with yellow.
     */
    private ItemStack valueButton(Material type, String label, String value, String... help) {
        List<String> lore = new ArrayList<>();
        lore.add("§7Value: §f" + value);
        if (help != null) {
            for (String h : help) lore.add(h);
        }
        return button(type, "§e" + label, lore);
    }

    /**
     * Renders a boolean as green ON or red OFF for lore and labels.
     */
    private String bool(boolean b) { return b ? "§aON" : "§cOFF"; }
    /**
     * Locale.ROOT makes the decimal separator always a dot. For example, -0.3 shows as -0.30.
     */
    private String fmt(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    /**
     * Keeps config text on one lore line. Line breaks become spaces, and text over 36 characters
     * is cut to 35 plus an ellipsis, so a 40-character format shows as 38 characters.
     */
    private String trimValue(String s) {
        if (s == null) return "(null)";
        String singleLine = s.replace("\r", " ").replace("\n", " ").trim();
        if (singleLine.isEmpty()) return "(empty)";
        int max = 36;
        if (singleLine.length() <= max) return singleLine;
        return singleLine.substring(0, max - 1) + "...";
    }

    /**
     * If min is greater than max, min is returned.
     */
    private double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Rounds to two decimals with Math.round, which rounds halves upward. For example,
     * 0.30000000000000004 becomes 0.3, and -0.125 becomes -0.12.
     */
    private double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * Offset step with no bounds: ±0.05, or ±0.25 with shift, rounded to two decimals. A missing
     * key starts from 0.0.
     */
    private void adjustOffset(FileConfiguration c, String key, ClickType click) {
        double cur = c.getDouble(key, 0.0);
        double step = click.isShiftClick() ? 0.25 : 0.05;
        double next = cur + (click.isRightClick() ? -step : step);
        c.set(key, round2(next));
    }

    /**
     * Same step as above, but a missing key starts from def, so the first click moves from the
     * default the menu shows.
     */
    private void adjustOffset(FileConfiguration c, String key, ClickType click, double def) {
        double cur = c.getDouble(key, def);
        double step = click.isShiftClick() ? 0.25 : 0.05;
        double next = cur + (click.isRightClick() ? -step : step);
        c.set(key, round2(next));
    }

    /**
     * Returns the option after the one matching current, ignoring case, and wraps at the end. An
     * unknown current leaves idx at -1, so the result is the first option. An empty or null list
     * returns current unchanged.
     */
    private String cycle(String current, List<String> options) {
        if (options == null || options.isEmpty()) return current;
        int idx = -1;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).equalsIgnoreCase(current)) {
                idx = i;
                break;
            }
        }
        int next = (idx + 1) % options.size();
        return options.get(next);
    }

    /**
     * Returns the uppercased name when it is a valid Material, otherwise def. The callers pass def
     * to Material.valueOf, so def must itself be a valid name.
     */
    private String safeMaterial(String in, String def) {
        if (in == null) return def;
        try {
            org.bukkit.Material.valueOf(in.toUpperCase(Locale.ROOT));
            return in.toUpperCase(Locale.ROOT);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Placement edits. Mode cycles through the enum, and the numeric values have floors or are
     * held against each other.
     */
    private void handlePlacementClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();
        switch (slot) {
            case 10 -> { // Mode cycle
                String cur = String.valueOf(c.getString("placement.mode", PlacementMode.FALL_TO_GROUND.name())).toUpperCase();
                PlacementMode[] vals = PlacementMode.values();
                int idx = 0;
                for (int i = 0; i < vals.length; i++) {
                    if (vals[i].name().equalsIgnoreCase(cur)) { idx = i; break; }
                }
                int delta = click.isRightClick() ? -1 : 1;
                // Java's % keeps the sign of the left operand, so a right-click from idx 0 gives
                // -1, which is corrected to vals.length - 1 and wraps to the last mode.
                int next = (idx + delta) % vals.length;
                if (next < 0) next += vals.length;
                c.set("placement.mode", vals[next].name());
                plugin.saveConfigFile();
                plugin.reload();
                openPlacement(p);
            }
            case 11 -> { // Ray depth
                double cur = c.getDouble("placement.ray-depth", 64.0);
                double step = click.isShiftClick() ? 5.0 : 1.0;
                double delta = click.isRightClick() ? -step : step;
                double next = Math.max(1.0, cur + delta);
                c.set("placement.ray-depth", next);
                plugin.saveConfigFile();
                plugin.reload();
                openPlacement(p);
            }
            case 12 -> { // Max snap distance
                double cur = c.getDouble("placement.max-snap-distance", 6.0);
                double step = click.isShiftClick() ? 1.0 : 0.25;
                double delta = click.isRightClick() ? -step : step;
                double next = Math.max(0.0, cur + delta);
                c.set("placement.max-snap-distance", next);
                plugin.saveConfigFile();
                plugin.reload();
                openPlacement(p);
            }
            case 13 -> { // Allow in fluids
                boolean next = !c.getBoolean("placement.allow-in-fluids", false);
                c.set("placement.allow-in-fluids", next);
                plugin.saveConfigFile();
                plugin.reload();
                openPlacement(p);
            }
            case 14 -> { // Fall timeout ticks
                int cur = c.getInt("placement.fall-timeout-ticks", 100);
                int step = (click.isShiftClick() ? 50 : 10) * (click.isRightClick() ? -1 : 1);
                // Floor of 20 ticks. For example, 30 with a shift-right click gives -20, which is
                // raised to 20.
                int next = Math.max(20, cur + step);
                c.set("placement.fall-timeout-ticks", next);
                plugin.saveConfigFile();
                plugin.reload();
                openPlacement(p);
            }
            case 15 -> { // Clamp min
                double cur = c.getDouble("placement.clamp-y-offset-min", -3.0);
                double step = click.isShiftClick() ? 1.0 : 0.25;
                double delta = click.isRightClick() ? -step : step;
                double max = c.getDouble("placement.clamp-y-offset-max", 3.0);
                // The minimum may not exceed the current maximum. For example, with min 2.75 and
                // max 3.0, a shift-left click gives 3.75, which is capped to 3.0; the max branch
                // below likewise stops at the min.
                double next = Math.min(max, cur + delta);
                c.set("placement.clamp-y-offset-min", next);
                plugin.saveConfigFile();
                plugin.reload();
                openPlacement(p);
            }
            case 16 -> { // Clamp max
                double cur = c.getDouble("placement.clamp-y-offset-max", 3.0);
                double step = click.isShiftClick() ? 1.0 : 0.25;
                double delta = click.isRightClick() ? -step : step;
                double min = c.getDouble("placement.clamp-y-offset-min", -3.0);
                double next = Math.max(min, cur + delta);
                c.set("placement.clamp-y-offset-max", next);
                plugin.saveConfigFile();
                plugin.reload();
                openPlacement(p);
            }
        }
    }

    /**
     * Death-pose rule edits. Slots 14 and 15 open the cause and mob pool lists.
     */
    private void handleDeathPosesClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();
        switch (slot) {
            case 10 -> { // enabled
                boolean next = !c.getBoolean("death-poses.enabled", true);
                c.set("death-poses.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDeathPoses(p);
            }
            case 11 -> { // mob overrides cause
                boolean next = !c.getBoolean("death-poses.mob-overrides-cause", true);
                c.set("death-poses.mob-overrides-cause", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDeathPoses(p);
            }
            case 12 -> { // default pool
                String cur = String.valueOf(c.getString("death-poses.default-pool", "ALL")).toUpperCase(Locale.ROOT);
                // Cycle only between ALL and LIST.
                String next = cur.equals("ALL") ? "LIST" : "ALL";
                c.set("death-poses.default-pool", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDeathPoses(p);
            }
            case 13 -> { // edit pool (only if LIST)
                String cur = String.valueOf(c.getString("death-poses.default-pool", "ALL")).toUpperCase(Locale.ROOT);
                // The default list editor opens only in LIST mode; otherwise the admin gets a hint
                // and a low click sound.
                if (!cur.equals("LIST")) {
                    plugin.msg(p, "§eDefault pool is set to ALL. Switch to LIST to edit.");
                    p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.7f);
                    return;
                }
                openDefaultPosePoolEdit(p);
            }
            case 14 -> openDeathCauseList(p);
            case 15 -> openDeathMobList(p);
        }
    }

    /* ----------- MobCorpses menu ----------- */

    private void handleMobCorpsesClick(Player p, int slot, ClickType click) {
        // Mob-corpse edits. Each toggle saves, reloads and reopens. Slots 13 to 15 open the type
        // lists and the MythicMobs menu.
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                c.set("mob-corpses.enabled", !c.getBoolean("mob-corpses.enabled", false));
                plugin.saveConfigFile(); plugin.reload();
                openMobCorpses(p);
            }
            case 11 -> {
                // Ensure we only cycle between ArmorStand and ItemDisplay.
                // If the config had PLAYER_MODEL, map it back to ItemDisplay.
                String cur = String.valueOf(c.getString("mob-corpses.visual-mode", "ITEM_DISPLAY")).toUpperCase(Locale.ROOT);
                // A stored PLAYER_MODEL counts as ITEM_DISPLAY, so its first click stores
                // ARMOR_STAND.
                if (cur.equalsIgnoreCase("PLAYER_MODEL")) cur = "ITEM_DISPLAY";

                // ARMOR_STAND becomes ITEM_DISPLAY; any other value becomes ARMOR_STAND.
                String next = cur.equalsIgnoreCase("ARMOR_STAND") ? "ITEM_DISPLAY" : "ARMOR_STAND";
                c.set("mob-corpses.visual-mode", next);

                plugin.saveConfigFile(); plugin.reload();
                openMobCorpses(p);
            }
            case 12 -> { c.set("mob-corpses.spawn-when-empty", !c.getBoolean("mob-corpses.spawn-when-empty", false)); plugin.saveConfigFile(); plugin.reload(); openMobCorpses(p); }
            case 13 -> openMobCorpseAllowedTypes(p);
            case 14 -> openMobCorpseDenyTypes(p);
            case 15 -> openMobCorpsesMythic(p);

            case 16 -> {
                c.set("mob-corpses.disguise.enabled", !c.getBoolean("mob-corpses.disguise.enabled", true));
                plugin.saveConfigFile(); plugin.reload();
                openMobCorpses(p);
            }
            case 17 -> {
                // Toggle the disguise pose between DYING and STANDING.
                String cur = String.valueOf(c.getString("mob-corpses.disguise.pose", "DYING")).toUpperCase(Locale.ROOT);
                // DYING becomes STANDING; any other stored pose becomes DYING.
                String next = cur.equalsIgnoreCase("DYING") ? "STANDING" : "DYING";

                c.set("mob-corpses.disguise.pose", next);
                plugin.saveConfigFile(); plugin.reload();
                openMobCorpses(p);
            }

            case 18 -> {
                double step = click.isShiftClick() ? 0.25 : 0.05;
                double cur = c.getDouble("mob-corpses.disguise.y-offset", 0.0);
                if (click.isRightClick()) cur -= step; else cur += step; // LEFT +, Shift +0.25 ; RIGHT -, Shift -0.25
                // clamp sanity
                if (cur > 2.0) cur = 2.0;
                if (cur < -2.0) cur = -2.0;
                c.set("mob-corpses.disguise.y-offset", cur);
                plugin.saveConfigFile(); plugin.reload();
                openMobCorpses(p);
            }
        }
    }

    /**
     * Entry clicks remove a type, slot 45 prompts for one, and slot 46 clears on shift. Back and
     * Close are taken by onClick first.
     */
    private void handleMobCorpseTypeListClick(Player p, boolean allowed, int slot, ClickType click, ItemStack current) {
        if (slot >= 0 && slot < 45 && current != null && current.getType() != Material.AIR) {
            String type = getString(current, stringItemKey);
            // Glass and the More... item carry no stored value and return here.
            if (type == null || type.isEmpty()) return;

            FileConfiguration c = plugin.getConfig();
            String path = allowed ? "mob-corpses.allowed-types" : "mob-corpses.deny-types";
            List<String> list = new ArrayList<>(c.getStringList(path));
            // Removes every entry matching ignoring case, so a config entry zombie is removed by
            // clicking the ZOMBIE item.
            list.removeIf(s -> String.valueOf(s).equalsIgnoreCase(type));
            c.set(path, list);
            plugin.saveConfigFile(); plugin.reload();

            if (allowed) openMobCorpseAllowedTypes(p);
            else openMobCorpseDenyTypes(p);
            return;
        }

        switch (slot) {
            // The prompt branch chosen depends on the list, and the return menu matches it so
            // cancel reopens the same list.
            case 45 -> startPrompt(p, allowed ? PromptType.MOB_CORPSE_ALLOW_TYPE : PromptType.MOB_CORPSE_DENY_TYPE,
                    allowed ? Menu.MOB_CORPSE_ALLOWED_TYPES : Menu.MOB_CORPSE_DENY_TYPES,
                    List.of("§7Type an §eEntityType§7 name (example: §fZOMBIE§7).", "§7Type §e cancel §7 to abort."));
            case 46 -> {
                if (!click.isShiftClick()) { plugin.msg(p, "§cShift-click to clear the list."); return; }
                FileConfiguration c = plugin.getConfig();
                String path = allowed ? "mob-corpses.allowed-types" : "mob-corpses.deny-types";
                c.set(path, new ArrayList<String>());
                plugin.saveConfigFile(); plugin.reload();
                if (allowed) openMobCorpseAllowedTypes(p);
                else openMobCorpseDenyTypes(p);
            }
        }
    }

    /* ----------- Death Poses menus ----------- */

    private void handleDeathCauseListClick(Player p, int slot, ClickType click, ItemStack item) {
        // Any non-air item with a stored cause opens that cause's editor. Glass carries no
        // stringItemKey and is ignored.
        if (item == null || item.getType().isAir()) return;

        String causeName = getString(item, stringItemKey);
        if (causeName == null || causeName.isBlank()) return;
        openDeathCauseEdit(p, causeName);
    }

    /**
     * Needs a context, which openDeathCauseEdit or openDefaultPosePoolEdit has stored. One handler
     * serves both screens because they share the DEATH_CAUSE_EDIT tag.
     */
    private void handleDeathCauseEditClick(Player p, int slot, ClickType click, ItemStack item) {
        RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
        if (ctx == null) return;

        // Only pose items carry poseItemKey. Glass in the top rows and controls in the bottom row
        // fall through to the switch.
        if (slot >= 0 && slot <= 44 && item != null && !item.getType().isAir()) {
            String poseName = getString(item, poseItemKey);
            if (poseName != null && !poseName.isBlank()) {
                removePoseFromRulePool(ctx, poseName);
                reopenRuleEdit(p, ctx);
                return;
            }
        }

        switch (slot) {
            case 45 -> openPosePicker(p);
            // Clearing deletes a cause or mob pool key, but leaves the default pool as an empty
            // list, as clearRulePool decides.
            case 46 -> { clearRulePool(ctx); reopenRuleEdit(p, ctx); }
        }
    }

    /**
     * Slot 45 asks for any entity type in chat. Other items open the pool named by their stored
     * key.
     */
    private void handleDeathMobListClick(Player p, int slot, ClickType click, ItemStack item) {
        if (slot == 45) {
            startPrompt(p, PromptType.DEATH_MOB_SEARCH, Menu.DEATH_MOB_LIST,
                    List.of("§7Type an entity type to edit its mob pose pool.", "§8Example: §fZOMBIE §8or §fSKELETON"));
            return;
        }

        if (item == null || item.getType().isAir()) return;
        String mobName = getString(item, stringItemKey);
        if (mobName == null || mobName.isBlank()) return;
        openDeathMobEdit(p, mobName);
    }

    /**
     * Mirror of the cause editor, for mob pools. The context type comes from openDeathMobEdit.
     */
    private void handleDeathMobEditClick(Player p, int slot, ClickType click, ItemStack item) {
        RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
        if (ctx == null) return;

        if (slot >= 0 && slot <= 44 && item != null && !item.getType().isAir()) {
            String poseName = getString(item, poseItemKey);
            if (poseName != null && !poseName.isBlank()) {
                removePoseFromRulePool(ctx, poseName);
                reopenRuleEdit(p, ctx);
                return;
            }
        }

        switch (slot) {
            case 45 -> openPosePicker(p);
            case 46 -> { clearRulePool(ctx); reopenRuleEdit(p, ctx); }
        }
    }

    /* ----------- Pose Picker ----------- */

    private void handlePosePickerClick(Player p, int slot, ClickType click, ItemStack item) {
        // Adds the clicked pose to the pool named by the player's context, then returns to that
        // pool's editor. Without a context it goes to Death Poses.
        if (item == null || item.getType().isAir()) return;

        String poseName = getString(item, poseItemKey);
        if (poseName == null || poseName.isBlank()) return;

        RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
        if (ctx == null) { openDeathPoses(p); return; }

        addPoseToRulePool(ctx, poseName);
        reopenRuleEdit(p, ctx);
    }

    /* ----------- Pool helpers ----------- */

    private void reopenRuleEdit(Player p, RuleEditContext ctx) {
        // Reopens the editor that matches the context type. DEFAULT ignores the key.
        switch (ctx.type) {
            case CAUSE -> openDeathCauseEdit(p, ctx.key);
            case MOB -> openDeathMobEdit(p, ctx.key);
            case DEFAULT -> openDefaultPosePoolEdit(p);
        }
    }

    /**
     * For example, a CAUSE context with key fall gives death-poses.cause-pools.FALL. Mob keys are
     * uppercased the same way.
     */
    private String poolPath(RuleEditContext ctx) {
        return switch (ctx.type) {
            case CAUSE -> "death-poses.cause-pools." + ctx.key.toUpperCase(Locale.ROOT);
            case MOB -> "death-poses.mob-pools." + ctx.key.toUpperCase(Locale.ROOT);
            case DEFAULT -> "death-poses.default-poses";
        };
    }

    /**
     * Adds the pose only when no entry matches ignoring case, then saves and reloads.
     */
    private void addPoseToRulePool(RuleEditContext ctx, String poseName) {
        String path = poolPath(ctx);
        List<String> list = new ArrayList<>(plugin.getConfig().getStringList(path));
        // The pose name is added with the casing from the clicked item.
        if (list.stream().noneMatch(s -> s.equalsIgnoreCase(poseName))) list.add(poseName);
        plugin.getConfig().set(path, list);
        plugin.saveConfigFile(); plugin.reload();
    }

    /**
     * Removes all entries matching ignoring case. A cause or mob pool left empty is deleted, while
     * the default pool is kept as an empty list.
     */
    private void removePoseFromRulePool(RuleEditContext ctx, String poseName) {
        String path = poolPath(ctx);
        List<String> list = new ArrayList<>(plugin.getConfig().getStringList(path));
        list.removeIf(s -> s.equalsIgnoreCase(poseName));

        // If this is an override rule pool and becomes empty, remove the key so it no longer exists.
        if (ctx.type != RuleType.DEFAULT && list.isEmpty()) {
            // Setting null removes the key, so the pool stops existing and stops counting as a
            // pool in the mob list, which reads the section's keys.
            plugin.getConfig().set(path, null); // delete section
        } else {
            plugin.getConfig().set(path, list);
        }

        plugin.saveConfigFile(); plugin.reload();
    }

    /**
     * Same rule as removal: a cause or mob pool key is deleted outright, while the default pool
     * becomes an empty list and keeps its key.
     */
    private void clearRulePool(RuleEditContext ctx) {
        String path = poolPath(ctx);
        if (ctx.type == RuleType.DEFAULT) {
            plugin.getConfig().set(path, new ArrayList<String>());
        } else {
            // delete override rule key entirely
            plugin.getConfig().set(path, null);
        }
        plugin.saveConfigFile(); plugin.reload();
    }
}
