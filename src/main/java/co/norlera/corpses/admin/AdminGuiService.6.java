package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminGuiService implements Listener {

    private final CorpsesPlugin plugin;
    /**
     * Holds at most one pending chat prompt per player. A new prompt replaces the old one, and the
     * entry is removed by the first chat message that arrives.
     */
    private final Map<java.util.UUID, ChatPrompt> prompts = new HashMap<>();
    /**
     * Holds the pose name a DESPAWN_POSE_POOL prompt will write to. It is cleared when that prompt
     * is answered or cancelled.
     */
    private final Map<java.util.UUID, String> despawnPoseEditing = new HashMap<>();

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

    private static final class ChatPrompt {
        private final PromptType type;
        /**
         * Menu reopened when the player types cancel.
         */
        private final Menu returnMenu;

        private ChatPrompt(PromptType type, Menu returnMenu) {
            this.type = type;
            this.returnMenu = returnMenu;
        }
    }

    // Marks inventories opened by this GUI
    private static final class Holder implements InventoryHolder {
        private final Menu menu;

        private Holder(Menu menu) {
            this.menu = menu;
        }

        /**
         * Menus are recognised by an instanceof check on the holder, so this returns no inventory.
         */
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Slots match the nameplate menu layout, and any other slot is ignored. Each change is saved,
     * then reloaded so it takes effect, then the menu is reopened to show the new value.
     */
    private void handleNameplateClick(Player p, int slot, ClickType click) {
        FileConfiguration c = plugin.getConfig();

        switch (slot) {
            case 10 -> {
                // If the new key is missing, the toggle starts from the older player-model key but
                // always writes the new key. For example, with the new key unset and the old key
                // true, the new key becomes false.
                boolean next = !c.getBoolean("visuals.nameplate.enabled", c.getBoolean("visuals.player-model.nameplate.enabled", false));
                c.set("visuals.nameplate.enabled", next);
                plugin.saveConfigFile();
                plugin.reload();
                openNameplateSettings(p);
            }
            case 11 -> {
                // Trimming and upper-casing let " billboard" count as BILLBOARD. Any other stored
                // value flips to BILLBOARD.
                String cur = String.valueOf(c.getString("visuals.nameplate.style", "FLAT")).trim().toUpperCase(Locale.ROOT);
                String next = "BILLBOARD".equals(cur) ? "FLAT" : "BILLBOARD";
                c.set("visuals.nameplate.style", next);
                plugin.saveConfigFile();
                plugin.reload();
                openNameplateSettings(p);
            }
            case 12 -> startPrompt(p, PromptType.NAMEPLATE_FORMAT, Menu.NAMEPLATE,
                    "§7Enter the nameplate format.",
                    "§7Placeholders: §f{player} {seconds} {mmss}",
                    "§7Example: §f&7{player}&8's body &7(&f{mmss}&7)");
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
                // Renderer cycles AUTO, LIBSDISGUISES, PROTOCOLLIB, then back to AUTO. An
                // unrecognised value jumps to LIBSDISGUISES.
                String next = switch (cur) {
                    case "AUTO" -> "LIBSDISGUISES";
                    case "LIBSDISGUISES" -> "PROTOCOLLIB";
                    case "PROTOCOLLIB" -> "AUTO";
                    default -> "LIBSDISGUISES";
                };
                c.set("visuals.player-model.renderer", next);
                plugin.saveConfigFile();
                plugin.reload();

                // Reads the mode after the reload, so warnings show only when the mode is
                // PLAYER_MODEL.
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
                String[] order = new String[]{"SWIMMING", "SLEEPING", "CROUCHING", "RIDING", "SITTING", "FALL_FLYING", "RIPTIDE", "STANDING"};
                // An unknown pose keeps idx at 0, so the next click sets SLEEPING.
                int idx = 0;
                for (int i = 0; i < order.length; i++) {
                    if (order[i].equals(cur)) {
                        idx = i;
                        break;
                    }
                }
                // Wraps around, for example STANDING at index 7 gives (7 + 1) % 8 = 0, which is
                // SWIMMING.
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
                // Step is 0.05, or 0.25 with shift, kept within -2 to 4. For example, 3.9 plus a
                // shift-click of 0.25 stores 4.0.
                double cur = c.getDouble("visuals.player-model.pose-offsets.RIPTIDE", 0.0);
                c.set("visuals.player-model.pose-offsets.RIPTIDE", clamp(cur + delta, -2.0, 4.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 20 -> {
                double delta = click.isRightClick() ? -0.05 : 0.05;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.pose-offsets.SLEEPING", 0.10);
                c.set("visuals.player-model.pose-offsets.SLEEPING", clamp(cur + delta, -2.0, 4.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 21 -> {
                // Pitch steps by 1 degree, or 5 with shift, kept within -90 to 90.
                double delta = click.isRightClick() ? -1.0 : 1.0;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.pose-pitch-overrides.RIPTIDE", -5.0);
                c.set("visuals.player-model.pose-pitch-overrides.RIPTIDE", clamp(cur + delta, -90.0, 90.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 22 -> {
                double delta = click.isRightClick() ? -0.05 : 0.05;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.pose-offsets.FALL_FLYING", 0.20);
                c.set("visuals.player-model.pose-offsets.FALL_FLYING", clamp(cur + delta, -2.0, 4.0));
                plugin.saveConfigFile();
                plugin.reload();
                openPlayerModelSettings(p);
            }
            case 23 -> {
                double delta = click.isRightClick() ? -1.0 : 1.0;
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.pose-pitch-overrides.FALL_FLYING", 0.0);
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
                // An unset sitting offset starts from the riding offset. For example, riding -0.05
                // plus a left click stores sitting 0.0.
                double fallback = c.getDouble("visuals.player-model.riding.seat-y-offset", -0.05);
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
                // Shift turns the 5-degree step into 25. For example, 60 with a shift right click
                // gives 35. The result stays within 0 to 360.
                if (click.isShiftClick()) delta *= 5.0;
                double cur = c.getDouble("visuals.player-model.riptide.spin.degrees-per-tick", 60.0);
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
        // Dragging is blocked in GUI menus so items cannot be spread into menu slots.
        if (e.getInventory().getHolder() instanceof Holder) e.setCancelled(true);
    }

    /**
     * Prompts are not cleared on close. startPrompt closes the inventory itself, and the pending
     * prompt must survive that.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // no-op
    }

    // ---------------- Chat prompts ----------------

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        // Removing first means only one message answers a prompt. Later messages chat normally.
        ChatPrompt prompt = prompts.remove(e.getPlayer().getUniqueId());
        if (prompt == null) return;
        // The answer is kept out of public chat.
        e.setCancelled(true);

        Player p = e.getPlayer();
        // A null message is treated as empty text.
        String msg = e.getMessage() == null ? "" : e.getMessage().trim();

        // This event can fire off the main thread, so config, menu and message work is moved to
        // the server thread.
        Bukkit.getScheduler().runTask(plugin.owningPlugin(), () -> handlePrompt(p, prompt, msg));
    }

    /**
     * The prompt is stored before the inventory closes, so the close does not race the next chat
     * message.
     */
    private void startPrompt(Player p, PromptType type, Menu returnMenu, List<String> lines) {
        prompts.put(p.getUniqueId(), new ChatPrompt(type, returnMenu));
        p.closeInventory();
        plugin.msg(p, "§6§lDead Body" + plugin.helpTitleSuffix());
        for (String line : lines) plugin.msg(p, line);
        plugin.msg(p, "§7Type §fcancel §7to abort.");
        p.playSound(p.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 1f, 1.2f);
    }

    private void startPrompt(Player p, PromptType type, Menu returnMenu, String... lines) {
        List<String> list = new ArrayList<>();
        // Null varargs give an empty list, which sends only the header and the cancel hint.
        if (lines != null) java.util.Collections.addAll(list, lines);
        startPrompt(p, type, returnMenu, list);
    }

    private void handlePrompt(Player p, ChatPrompt prompt, String msg) {
        // Cancel is case-insensitive. It also drops any selected despawn pose so it cannot carry
        // into a later prompt.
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
                // A null result means the name matched no world.
                String worldName = resolveWorldName(msg);
                if (worldName == null) {
                    plugin.msg(p, "§cUnknown world: §f" + msg);
                    openWorlds(p);
                    return;
                }
                FileConfiguration c = plugin.getConfig();
                List<String> worlds = new ArrayList<>(c.getStringList("worlds-enabled"));
                // Adding an existing world leaves the list unchanged.
                if (!worlds.contains(worldName)) worlds.add(worldName);
                c.set("worlds-enabled", worlds);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aAdded world: §f" + worldName);
                openWorlds(p);
            }
            case ADD_PDC_KEY -> {
                // Keys are lower-cased before validation, and the lower-cased form is stored.
                // Input that is not a valid namespaced key is rejected.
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
                // Lore tokens keep their case, so duplicate detection is exact and case-sensitive.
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
                // "off" or "none" store an empty string, which the confirmation reports as
                // disabled.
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
                // Spaces become underscores, so "cave spider" becomes CAVE_SPIDER. valueOf throws
                // on names that are not EntityType constants.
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
                // Parts are split on commas, trimmed and upper-cased, and blank parts are dropped.
                // For example, " swimming, ,riptide" stores [SWIMMING, RIPTIDE]. Input of only
                // commas stores an empty list.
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
                List<String> list = parseDespawnAnimationPool(msg);
                plugin.getConfig().set("animated-despawn.pool", list);
                plugin.saveConfigFile();
                plugin.reload();
                plugin.msg(p, "§aUpdated despawn animation pool.");
                openDespawnAnimations(p);
            }
            case DESPAWN_POSE_POOL -> {
                // The selection is used up here. It is null if no pose was chosen before the
                // prompt.
                String poseName = despawnPoseEditing.remove(p.getUniqueId());
                if (poseName == null || poseName.isBlank()) {
                    plugin.msg(p, "§cNo pose selected.");
                    openDespawnPoseOverrides(p);
                    return;
                }
                List<String> list = parseDespawnAnimationPool(msg);
                FileConfiguration c = plugin.getConfig();
                // Any existing override for this pose is dropped, matching case-insensitively,
                // before the new one is appended. This keeps one entry per pose and moves it to
                // the end of the list.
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
}
