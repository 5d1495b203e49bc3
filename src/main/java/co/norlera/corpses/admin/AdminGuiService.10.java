package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class AdminGuiService implements Listener {

    private final CorpsesPlugin plugin;

    private final NamespacedKey poseItemKey;   // stores pose name
    private final NamespacedKey stringItemKey; // stores arbitrary string (cause name, mob name)

    /**
     * Each player's pool currently being edited. Pose clicks and the picker look it up by player
     * UUID.
     */
    private final Map<UUID, RuleEditContext> ruleEditing = new HashMap<>();

    /* ----------- MobCorpses menu ----------- */

    private void handleMobCorpsesClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                c.set("mob-corpses.enabled", !c.getBoolean("mob-corpses.enabled", false));
                // Each change is saved and reloaded before the menu reopens, so the reopened menu
                // is built after the change.
                plugin.saveConfigFile(); plugin.reload();
                openMobCorpses(p);
            }
            case 11 -> {
                // Ensure we only cycle between ArmorStand and ItemDisplay.
                // If the config had PLAYER_MODEL, map it back to ItemDisplay.
                String cur = String.valueOf(c.getString("mob-corpses.visual-mode", "ITEM_DISPLAY")).toUpperCase(Locale.ROOT);
                if (cur.equalsIgnoreCase("PLAYER_MODEL")) cur = "ITEM_DISPLAY";

                // Anything other than ARMOR_STAND, including an unrecognised value, becomes
                // ARMOR_STAND, so PLAYER_MODEL ends up as ARMOR_STAND after one click.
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
                // A missing key reads as enabled here, unlike the other toggles, so the first
                // click on a fresh config writes false.
                c.set("mob-corpses.disguise.enabled", !c.getBoolean("mob-corpses.disguise.enabled", true));
                plugin.saveConfigFile(); plugin.reload();
                openMobCorpses(p);
            }
            case 17 -> {
                // Toggle the disguise pose between DYING and STANDING.
                String cur = String.valueOf(c.getString("mob-corpses.disguise.pose", "DYING")).toUpperCase(Locale.ROOT);
                // Any value other than DYING, including an unrecognised one, becomes DYING.
                String next = cur.equalsIgnoreCase("DYING") ? "STANDING" : "DYING";

                c.set("mob-corpses.disguise.pose", next);
                plugin.saveConfigFile(); plugin.reload();
                openMobCorpses(p);
            }

            case 18 -> {
                // Left-click from 0.0 gives 0.05 and shift-left gives 0.25. Right-click subtracts
                // the same step.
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

    private void handleMobCorpseTypeListClick(Player p, boolean allowed, int slot, ClickType click, ItemStack current) {
        // Slots 0 to 44 hold list entries and 45 onward hold controls. Clicking an entry removes
        // it.
        if (slot >= 0 && slot < 45 && current != null && current.getType() != Material.AIR) {
            String type = getString(current, stringItemKey);
            if (type == null || type.isEmpty()) return;

            FileConfiguration c = plugin.getConfig();
            String path = allowed ? "mob-corpses.allowed-types" : "mob-corpses.deny-types";
            // Edits a copy and writes it back with set, so the config only changes through that
            // call.
            List<String> list = new ArrayList<>(c.getStringList(path));
            // Matching ignores case, and every duplicate of the type is removed, not just the
            // first.
            list.removeIf(s -> String.valueOf(s).equalsIgnoreCase(type));
            c.set(path, list);
            plugin.saveConfigFile(); plugin.reload();

            if (allowed) openMobCorpseAllowedTypes(p);
            else openMobCorpseDenyTypes(p);
            return;
        }

        switch (slot) {
            // After the typed answer, the prompt returns to the same list menu.
            case 45 -> startPrompt(p, allowed ? PromptType.MOB_CORPSE_ALLOW_TYPE : PromptType.MOB_CORPSE_DENY_TYPE,
                    allowed ? Menu.MOB_CORPSE_ALLOWED_TYPES : Menu.MOB_CORPSE_DENY_TYPES,
                    List.of("§7Type an §eEntityType§7 name (example: §fZOMBIE§7).", "§7Type §e cancel §7 to abort."));
            case 46 -> {
                FileConfiguration c = plugin.getConfig();
                String path = allowed ? "mob-corpses.allowed-types" : "mob-corpses.deny-types";
                // Stores an empty list rather than deleting the key, so the path still exists
                // after clearing.
                c.set(path, new ArrayList<String>());
                plugin.saveConfigFile(); plugin.reload();
                if (allowed) openMobCorpseAllowedTypes(p);
                else openMobCorpseDenyTypes(p);
            }
        }
    }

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

    /* ----------- Death Poses menus ----------- */

    private void handleDeathCauseListClick(Player p, int slot, ClickType click, ItemStack item) {
        if (item == null || item.getType().isAir()) return;

        String causeName = getString(item, stringItemKey);
        if (causeName == null || causeName.isBlank()) return;
        openDeathCauseEdit(p, causeName);
    }

    private void handleDeathCauseEditClick(Player p, int slot, ClickType click, ItemStack item) {
        // Without a rule context for this player there is no pool to edit, so the click is
        // ignored.
        RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
        if (ctx == null) return;

        // Only items carrying a pose name act as removable entries. Other items in 0 to 44 fall
        // through to the slot switch, which ignores them.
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

    private void handleDeathMobListClick(Player p, int slot, ClickType click, ItemStack item) {
        if (slot == 45) {
            startPrompt(p, PromptType.DEATH_MOB_SEARCH, Menu.DEATH_MOB_LIST,
                    List.of("§7Type an entity type to edit its mob pose pool.", "§8Example: §fZOMBIE §8or §fSKELETON"));
            return;
        }

        if (slot == 46) {
            // Null deletes the whole mob-pools section, dropping every mob override at once.
            plugin.getConfig().set("death-poses.mob-pools", null);
            plugin.saveConfigFile(); plugin.reload();
            openDeathMobList(p);
            return;
        }

        if (item == null || item.getType().isAir()) return;
        String mobName = getString(item, stringItemKey);
        if (mobName == null || mobName.isBlank()) return;
        openDeathMobEdit(p, mobName);
    }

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
        if (item == null || item.getType().isAir()) return;

        String poseName = getString(item, poseItemKey);
        if (poseName == null || poseName.isBlank()) return;

        RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
        // Without an edit context a picked pose has no pool to join, so the player goes back to
        // the death poses menu.
        if (ctx == null) { openDeathPoses(p); return; }

        addPoseToRulePool(ctx, poseName);
        reopenRuleEdit(p, ctx);
    }

    /* ----------- Pool helpers ----------- */

    private void reopenRuleEdit(Player p, RuleEditContext ctx) {
        switch (ctx.type) {
            case CAUSE -> openDeathCauseEdit(p, ctx.key);
            case MOB -> openDeathMobEdit(p, ctx.key);
            case DEFAULT -> openDefaultPosePoolEdit(p);
        }
    }

    private String poolPath(RuleEditContext ctx) {
        return switch (ctx.type) {
            // Keys are upper-cased, so "zombie" and "ZOMBIE" edit the same pool.
            case CAUSE -> "death-poses.cause-pools." + ctx.key.toUpperCase(Locale.ROOT);
            case MOB -> "death-poses.mob-pools." + ctx.key.toUpperCase(Locale.ROOT);
            case DEFAULT -> "death-poses.default-poses";
        };
    }

    private void addPoseToRulePool(RuleEditContext ctx, String poseName) {
        String path = poolPath(ctx);
        List<String> list = new ArrayList<>(plugin.getConfig().getStringList(path));
        // Duplicates are skipped ignoring case. A new pose is stored with the casing it was picked
        // with.
        if (list.stream().noneMatch(s -> s.equalsIgnoreCase(poseName))) list.add(poseName);
        plugin.getConfig().set(path, list);
        plugin.saveConfigFile(); plugin.reload();
    }

    private void removePoseFromRulePool(RuleEditContext ctx, String poseName) {
        String path = poolPath(ctx);
        List<String> list = new ArrayList<>(plugin.getConfig().getStringList(path));
        list.removeIf(s -> s.equalsIgnoreCase(poseName));

        // If this is an override rule pool and becomes empty, remove the key so it no longer exists.
        if (ctx.type != RuleType.DEFAULT && list.isEmpty()) {
            plugin.getConfig().set(path, null); // delete section
        } else {
            plugin.getConfig().set(path, list);
        }

        plugin.saveConfigFile(); plugin.reload();
    }

    private void clearRulePool(RuleEditContext ctx) {
        String path = poolPath(ctx);
        // The default pool is kept as an empty list, while override pools are removed so the rule
        // no longer exists.
        if (ctx.type == RuleType.DEFAULT) {
            plugin.getConfig().set(path, new ArrayList<String>());
        } else {
            // delete override rule key entirely
            plugin.getConfig().set(path, null);
        }
        plugin.saveConfigFile(); plugin.reload();
    }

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

    /* =========================
       Menu holder
       ========================= */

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

    /* =========================
       Chat prompt for typed input
       ========================= */

    private static final class ChatPrompt {

        private final PromptType type;
        private final Menu returnMenu;

        private ChatPrompt(PromptType type, Menu returnMenu) {
            this.type = type;
            this.returnMenu = returnMenu;
        }
    }

    /* =========================
       Death pose pool editor context
       ========================= */

    private enum RuleType { CAUSE, MOB, DEFAULT }

    /**
     * The key is the cause or mob name. For DEFAULT it is not used by poolPath or reopenRuleEdit.
     */
    private record RuleEditContext(RuleType type, String key) {}
}
