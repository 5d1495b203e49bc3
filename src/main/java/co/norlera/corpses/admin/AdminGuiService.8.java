package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.model.Corpse;
import co.norlera.corpses.tasks.DespawnAnimation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Click handlers for the admin menus. Each edit changes the plugin config, saves it, reloads the
 * plugin and reopens the menu. Slot numbers must match the layout built by the matching open
 * method.
 */
public final class AdminGuiService implements Listener {

    private final CorpsesPlugin plugin;

    private final NamespacedKey poseItemKey;

    /**
     * Pending chat prompts, keyed by player UUID.
     */
    private final Map<UUID, ChatPrompt> prompts = new HashMap<>();

    // When the player right-clicks a head item in the Despawn Pose Overrides menu, we remember which pose they are editing.
    private final Map<UUID, String> despawnPoseEditing = new HashMap<>();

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
     * Pairs the kind of chat input expected with the menu to return to.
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
     * Slots not listed here do nothing.
     */
    private void handleDespawnAnimationsClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                String cur = String.valueOf(c.getString("animated-despawn.selection-mode", "SINGLE")).trim().toUpperCase(Locale.ROOT);
                // Any value other than SINGLE, including an unknown one, flips back to SINGLE.
                String next = cur.equals("SINGLE") ? "POOL" : "SINGLE";
                c.set("animated-despawn.selection-mode", next);
                // Every edit follows the same order: save the file, reload the plugin, then reopen
                // the menu so it shows the new value.
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 11 -> {
                String cur = String.valueOf(c.getString("animated-despawn.animation", "SINK")).trim().toUpperCase(Locale.ROOT);
                List<String> options = DespawnAnimation.labels();
                String next = cycle(cur, options);
                c.set("animated-despawn.animation", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 12 -> {
                // Only one prompt is kept per player. A new prompt replaces any pending one. The
                // inventory is closed so the player can type in chat.
                prompts.put(p.getUniqueId(), new ChatPrompt(PromptType.DESPAWN_GLOBAL_POOL, Menu.DESPAWN_ANIMATIONS));
                p.closeInventory();
                plugin.msg(p, "§eEnter a comma-separated list of despawn animations.");
                plugin.msg(p, "§7Valid: " + String.join(", ", DespawnAnimation.labels()));
                plugin.msg(p, "§7Example: §fSINK, SPIN_SINK, POP_SHRINK");
            }

            case 13 -> openDespawnPoseOverrides(p);

            case 14 -> {
                int cur = c.getInt("animated-despawn.duration-ticks", 40);
                // Left click adds and right click subtracts. Shift switches to the coarse step of
                // 20 ticks instead of 5.
                int step = click.isShiftClick() ? 20 : 5;
                // Keeps the duration at least one tick. For example, 5 right-clicked with step 5
                // gives 0, which is stored as 1.
                int next = Math.max(1, cur + (click.isRightClick() ? -step : step));
                c.set("animated-despawn.duration-ticks", next);
                plugin.saveConfigFile();
                plugin.reload();
                openDespawnAnimations(p);
            }

            case 15 -> {
                double cur = c.getDouble("animated-despawn.sink-depth-blocks", 1.0);
                double step = click.isShiftClick() ? 1.0 : 0.25;
                // Zero is allowed here, unlike tick durations, which stay at least 1.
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
                // Clamped to 0..1. For example, 0.08 plus a shift step of 0.05 gives 0.13.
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
                spawnDespawnPreview(p);
                openDespawnAnimations(p);
            }
        }
    }

    private void spawnDespawnPreview(Player p) {
        try {
            // A fresh, empty container with the configured size and title, so the preview goes
            // through the normal corpse spawn path.
            Inventory container = Bukkit.createInventory(null, plugin.getContainerSize(), plugin.formatTitle(p.getName()));
            Location base = p.getLocation().clone();
            Vector dir = base.getDirection().clone();
            dir.setY(0);
            // If the player looks straight up or down, the flattened direction is near zero and
            // normalizing it would divide by zero. In that case it falls back to +Z (below length
            // 0.01).
            if (dir.lengthSquared() < 0.0001) dir = new Vector(0, 0, 1);
            // Places the preview 1.5 blocks in front of the player, horizontally, at the player's
            // own height.
            dir.normalize().multiply(1.5);
            // Location.add mutates base and returns it, so base and spawn are the same object from
            // here.
            Location spawn = base.add(dir);

            Corpse corpse = plugin.getCorpseManager().spawnCorpse(p, container, spawn, null);

            // Despawn the preview corpse after a short delay.
            plugin.getCorpseManager().scheduleEarlyDespawn(corpse, 40L);

            plugin.msg(p, "§aPreview corpse spawned. It will despawn shortly.");
        } catch (Throwable t) {
            plugin.msg(p, "§cFailed to spawn preview corpse: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private void handleDespawnPoseOverridesClick(Player p, int slot, ClickType click, ItemStack current) {
        // Only handle clicks on pose heads.
        if (current == null || !current.hasItemMeta()) return;

        String poseName = current.getItemMeta().getPersistentDataContainer().get(poseItemKey, PersistentDataType.STRING);
        // Only items tagged with the pose key count as pose heads.
        if (poseName == null || poseName.isBlank()) return;

        FileConfiguration c = plugin.getConfig();
        // The list is edited as a copy and only written back through c.set.
        List<Map<?, ?>> overrides = new ArrayList<>(c.getMapList("animated-despawn.pose-overrides"));

        Map<String, Object> ov = findPoseOverride(overrides, poseName);

        // Shift-right must be tested before plain right, because a shift-right click also reports
        // isRightClick. In the other order, delete could never be reached.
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
        // global animation instead of cycling. An override without an "animation" key counts as
        // SINK.
        String currentAnim = (ov == null) ? "" : String.valueOf(ov.getOrDefault("animation", "SINK")).trim().toUpperCase(Locale.ROOT);
        String nextAnim;
        // For example, with global SPIN_SINK, the first click creates an override of SPIN_SINK.
        // Later clicks step through DespawnAnimation.labels().
        if (currentAnim.isBlank()) {
            nextAnim = String.valueOf(c.getString("animated-despawn.animation", "SINK")).trim().toUpperCase(Locale.ROOT);
        } else {
            nextAnim = cycle(currentAnim, options);
        }

        // The rewritten entry holds only pose, selection-mode and animation, in that order. Any
        // pool or other key on the old entry is dropped, and the mode is forced to SINGLE.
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
     * Returns the first entry whose "pose" matches ignoring case, or null if none does. Entries
     * without a "pose" key are skipped.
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

    private void handleHeadClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> openVisuals(p);
            case 11 -> {
                // Anything other than PLAYER_HEAD, compared ignoring case, switches to
                // PLAYER_HEAD.
                String cur = String.valueOf(c.getString("head-display.mode", "PLAYER_HEAD")).toUpperCase(Locale.ROOT);
                String next = cur.equals("PLAYER_HEAD") ? "CUSTOM_ITEM" : "PLAYER_HEAD";
                c.set("head-display.mode", next);
                plugin.saveConfigFile();
                plugin.reload();
                openHead(p);
            }
            case 13 -> {
                ItemStack held = p.getInventory().getItemInMainHand();
                // Rejects an empty main hand before any config is touched.
                if (held == null || held.getType() == Material.AIR) {
                    plugin.msg(p, "§cHold the item you want to use as the custom head.");
                    return;
                }
                c.set("head-display.custom-item.material", held.getType().name());
                // Stored as 0 when the held item has no custom model data.
                int cmd = 0;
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

    private void handleVisualsClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                String cur = String.valueOf(c.getString("visuals.mode", "ARMOR_STAND")).toUpperCase(Locale.ROOT);
                String next = cycle(cur, List.of("ARMOR_STAND", "ITEM_DISPLAY", "PLAYER_MODEL"));

                // Only allow PLAYER_MODEL if optional renderers are present.
                if ("PLAYER_MODEL".equalsIgnoreCase(next)) {
                    if (plugin.getPlayerModelVisualService() == null || !plugin.getPlayerModelVisualService().isAvailable()) {
                        plugin.msg(p, "§ePlayerModel requires LibsDisguises and/or ProtocolLib. Falling back to ArmorStand.");
                        next = "ARMOR_STAND";
                    }
                }

                // Warn if the packet renderer is used with STRICT sanity checks and the packet probe failed.
                if ("PLAYER_MODEL".equalsIgnoreCase(next)) {
                    String sanity = String.valueOf(c.getString("visuals.player-model.sanity-check", "LENIENT")).trim().toUpperCase(Locale.ROOT);
                    String renderer = String.valueOf(c.getString("visuals.player-model.renderer", "AUTO")).trim().toUpperCase(Locale.ROOT);
                    boolean libsPresent = org.bukkit.Bukkit.getPluginManager().isPluginEnabled("LibsDisguises");
                    // AUTO uses LibsDisguises whenever that plugin is enabled. The packet probe
                    // warning applies only to the non-LibsDisguises path.
                    boolean usingLibs = ("LIBSDISGUISES".equals(renderer) || ("AUTO".equals(renderer) && libsPresent));
                    // This only warns. The mode is still saved as PLAYER_MODEL.
                    if (!usingLibs && "STRICT".equals(sanity) && plugin.getPlayerModelVisualService() != null && plugin.getPlayerModelVisualService().isAvailable()) {
                        if (!plugin.getPlayerModelVisualService().isPacketStructuresOk()) {
                            plugin.msg(p, "§ePlayerModel packet probe failed (STRICT). Corpses will fall back at runtime unless you set sanity-check to LENIENT/OFF, or use LibsDisguises renderer.");
                        }
                    }
                }

                c.set("visuals.mode", next);
                plugin.saveConfigFile();
                plugin.reload();

                // Sent after the reload so the warnings reflect the saved configuration.
                if ("PLAYER_MODEL".equalsIgnoreCase(next)) {
                    plugin.sendPlayerModelSetupWarnings(p);
                }

                openVisuals(p);
            }
            case 11 -> {
                boolean shift = click.isShiftClick();
                double step = shift ? 0.25 : 0.05;
                double cur = c.getDouble("visuals.item-display.scale", 0.5);
                double next = cur + (click.isRightClick() ? -step : step);
                // Clamped to 0.01..4.0 and stored to two decimals. For example, 0.5
                // shift-right-clicked gives 0.25.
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
                // Never goes below 0. Shift changes the step from 1 to 10.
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
                // Shift edits height and a plain click edits width. Right click subtracts 0.1 and
                // left click adds 0.1. Both stay at least 0.1, so width 1.1 right-clicked gives
                // 1.0.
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
                adjustOffset(c, "visuals.item-display.offset.x", click);
                plugin.saveConfigFile();
                plugin.reload();
                openVisuals(p);
            }
            case 20 -> {
                adjustOffset(c, "visuals.item-display.offset.y", click);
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
                p.closeInventory();
                // The inventory closes even when no display studio is present.
                if (plugin.getDisplayStudio() != null) {
                    plugin.getDisplayStudio().start(p);
                }
            }
        }
    }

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
                // Sources are compared in lower case, while the other menus use upper case.
                String cur = String.valueOf(c.getString("display-items.right-hand.source", "selecteditem")).toLowerCase(Locale.ROOT);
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
            // These container toggles live in the display menu, but they edit the container
            // section.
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

}
