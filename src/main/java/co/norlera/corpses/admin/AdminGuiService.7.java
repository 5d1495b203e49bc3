package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.tasks.DespawnAnimation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Click handling for the admin menus. Each handler maps inventory slots to one config key and
 * persists every change straight away.
 */
public final class AdminGuiService implements Listener {

    private final CorpsesPlugin plugin;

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

    private enum RuleType {
        CAUSE,
        MOB,
        DEFAULT
    }

    private record RuleEditContext(RuleType type, String key) {
    }

    private final NamespacedKey stringItemKey;
    private final NamespacedKey worldItemKey;

    /**
     * Remembers which cause, mob or default rule each player is editing, keyed by player UUID. The
     * DEATH_CAUSE_EDIT and DEATH_MOB_EDIT branches of openMenu read it to reopen the right editor.
     */
    private final Map<UUID, RuleEditContext> ruleEditing = new HashMap<>();

    /**
     * Every Menu constant routes to its opener. Constants with no case here do nothing.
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
            // This menu serves both cause rules and the default pose pool. With no context, or a
            // MOB context, it falls back to the death poses menu.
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
            // Only a MOB context reopens the mob editor. Anything else falls back to the mob list.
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
            case FILTERS_MATERIALS -> openFilters(p);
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
     * Returns the server's own spelling of a loaded world name, or null for blank or unknown
     * input. An exact match is tried first, then a case-insensitive scan, so "WORLD" resolves to
     * "world" when only that world is loaded.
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
     * Turns a comma-separated admin entry into a list of animation names. A whole entry of "clear"
     * or "none" gives an empty pool, and so does a null or blank entry. Blank parts, names that
     * fromString cannot resolve and NONE are dropped. Duplicates are kept, and each entry is
     * stored as the enum constant name.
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
            out.add(anim.name());
        }
        return out;
    }

    /**
     * Each click writes the changed key, saves the file and reloads the plugin. The menu reopens
     * last, so it is redrawn after the reload.
     */
    private void handleCoreClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();
        switch (slot) {
            case 10 -> {
                int cur = c.getInt("lifetime-minutes", 10);
                // Shift steps by 5 and a plain click by 1, and a right click subtracts. The floor
                // is 1: at 3 minutes a shift-right click gives max(1, 3 - 5) = 1.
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
                // Not clamped or rounded. Repeated 0.05 steps add up in binary floating point, so
                // the stored value can be something like -0.24999999999999997 rather than -0.25.
                double cur = c.getDouble("spawn-y-offset", -0.30D);
                double step = click.isShiftClick() ? 0.25D : 0.05D;
                double next = cur + (click.isRightClick() ? -step : step);
                c.set("spawn-y-offset", next);
                plugin.saveConfigFile();
                plugin.reload();
                openCore(p);
            }
            case 14 -> {
                int cur = c.getInt("max-corpses", 150);
                int step = click.isShiftClick() ? 50 : 10;
                // The floor is 1, so a shift-right click at 40 stores 1, not -10.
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
            case 10 -> startPrompt(p, PromptType.CONTAINER_TITLE, Menu.CONTAINER,
                    "§eType a new container title format.",
                    "§7Use §f{player}§7 for the player name.",
                    "§7Type §fcancel§7 to abort.");
            case 11 -> {
                int cur = c.getInt("container-size", 54);
                int[] sizes = {27, 36, 45, 54};
                // A stored size outside the four allowed values is treated as index 0 (27). From
                // there a left click gives 36 and a right click gives 54.
                int idx = 0;
                for (int i = 0; i < sizes.length; i++) if (sizes[i] == cur) { idx = i; break; }
                // Adding the length before the modulo keeps the index non-negative. For example,
                // from 27 a right click gives (0 - 1 + 4) % 4 = 3, which is 54.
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
     * Slots 11, 13 and 15 open the material, PDC-key and lore-token filter menus. Other slots do
     * nothing.
     */
    private void handleFiltersMainClick(Player p, int slot) {
        switch (slot) {
            case 11 -> openFilters(p);
            case 13 -> openFiltersPdc(p);
            case 15 -> openFiltersLore(p);
            default -> { }
        }
    }

    private void handleFiltersPdcClick(Player p, int slot, ClickType click, ItemStack current) {
        FileConfiguration c = plugin.getConfig();
        // Slots 0 to 44 show list entries. The entry's value is read from the item's persistent
        // data under stringItemKey, not from its display name. Removal ignores case, so every case
        // variant of the key is removed together.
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

        // Slots 45 and up are the control row below the entry area.
        switch (slot) {
            case 45 -> startPrompt(p, PromptType.ADD_PDC_KEY, Menu.FILTERS_PDC,
                    "§eType a PDC key to block (example: §fnamespace:key§e).",
                    "§7Type §fcancel§7 to abort.");
            case 46 -> {
                // Clearing needs a shift-click so that a plain click cannot wipe the list.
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
        // Same entry-area rule as the PDC list: slots 0 to 44 remove the clicked token, matched
        // without regard to case.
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

    private void handleWorldsClick(Player p, int slot, ClickType click, ItemStack current) {
        FileConfiguration c = plugin.getConfig();
        // World entries carry their name under worldItemKey, separate from the string key used by
        // the filter lists.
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
                // The current world is added only if no entry already matches it
                // case-insensitively. When nothing changes, the save and reload are skipped, but
                // the menu still reopens.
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

    private void handleDebugClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();
        switch (slot) {
            // Each slot flips one debug flag whose default is off, then saves, reloads and
            // redraws.
            case 10 -> { c.set("debug.log-spawns", !c.getBoolean("debug.log-spawns", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            case 11 -> { c.set("debug.log-despawns", !c.getBoolean("debug.log-despawns", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            case 12 -> { c.set("debug.log-interactions", !c.getBoolean("debug.log-interactions", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            case 13 -> { c.set("debug.y-placement", !c.getBoolean("debug.y-placement", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            case 14 -> { c.set("debug.pose-log", !c.getBoolean("debug.pose-log", false)); plugin.saveConfigFile(); plugin.reload(); openDebug(p); }
            default -> { }
        }
    }

    /**
     * Combat settings live in their own file, not the main config. Edits are only saved here. They
     * take effect after slot 24 runs the reload command.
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
                c.set("combat-tag.enabled", !c.getBoolean("combat-tag.enabled", true));
                changed = true;
            }
            case 12 -> {
                c.set("combat-tag.tag-on-pvp", !c.getBoolean("combat-tag.tag-on-pvp", true));
                changed = true;
            }
            case 13 -> {
                c.set("combat-tag.tag-on-pve", !c.getBoolean("combat-tag.tag-on-pve", false));
                changed = true;
            }
            case 14 -> {
                int cur = c.getInt("combat-tag.duration-seconds", 15);
                int step = click.isShiftClick() ? 10 : 1;
                int next = Math.max(1, cur + (click.isRightClick() ? -step : step));
                c.set("combat-tag.duration-seconds", next);
                changed = true;
            }
            case 15 -> {
                c.set("proxy.enabled", !c.getBoolean("proxy.enabled", true));
                changed = true;
            }
            case 16 -> {
                int cur = c.getInt("proxy.despawn-seconds", 45);
                int step = click.isShiftClick() ? 30 : 5;
                // The floor here is 5 seconds, unlike the floor of 1 used for the tag duration.
                int next = Math.max(5, cur + (click.isRightClick() ? -step : step));
                c.set("proxy.despawn-seconds", next);
                changed = true;
            }
            // Returns before the changed check, so applying never re-saves the copy that was
            // loaded at the top of this method.
            case 24 -> {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "combatbodies reload");
                plugin.msg(p, "§aApplied combat-bodies.yml (combatbodies reload)." + (c.getBoolean("enabled", true) ? "" : " §7(If disabled, restart required.)"));
                openCombat(p);
                return;
            }
            default -> { }
        }
        // Only an edit saves and reopens the menu. A click on an unused slot changes nothing.
        if (changed) {
            saveCombatConfig(c);
            plugin.msg(p, "§aSaved combat-bodies.yml. §7Click 'Apply Now' to reload.");
            openCombat(p);
        }
    }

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
                // Upper-cased so the stored name has the same case as the candidate list passed to
                // cycle.
                String cur = String.valueOf(c.getString("animated-despawn.particle", "CLOUD")).toUpperCase(Locale.ROOT);
                String next = cycle(cur, List.of("CLOUD", "SMOKE", "ASH", "SOUL_FIRE_FLAME", "LARGE_SMOKE", "CRIT"));
                c.set("animated-despawn.particle", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 13 -> {
                int cur = c.getInt("animated-despawn.particle-count", 8);
                int step = click.isShiftClick() ? 5 : 1;
                // The floor is 0, so particles can be turned off entirely. There is no upper
                // bound.
                int next = Math.max(0, cur + (click.isRightClick() ? -step : step));
                c.set("animated-despawn.particle-count", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 14 -> {
                double cur = c.getDouble("animated-despawn.particle-head-offset-y", 0.0D);
                double step = click.isShiftClick() ? 0.25D : 0.05D;
                // Kept within -4 to 4. For example, a shift-click at 3.9 stores 4.0.
                double next = clamp(cur + (click.isRightClick() ? -step : step), -4.0D, 4.0D);
                c.set("animated-despawn.particle-head-offset-y", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 15 -> {
                // Lower-cased to match the candidate sound keys before cycling.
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
                // Volume is kept within 0 to 10.
                double next = clamp(cur + (click.isRightClick() ? -step : step), 0.0D, 10.0D);
                c.set("animated-despawn.sound-volume", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            case 17 -> {
                double cur = c.getDouble("animated-despawn.sound-pitch", 0.7D);
                double step = click.isShiftClick() ? 0.25D : 0.05D;
                // Pitch is kept within 0 to 2.
                double next = clamp(cur + (click.isRightClick() ? -step : step), 0.0D, 2.0D);
                c.set("animated-despawn.sound-pitch", next);
                plugin.saveConfigFile();
                plugin.reload();
                openEffects(p);
            }
            default -> { }
        }
    }

}
