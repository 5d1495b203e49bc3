package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Listener behind the admin menus. Each menu is tagged by the Holder it is created with, and
 * onClick uses that tag to route the click to the right handler.
 */
public final class AdminGuiService implements Listener {

    private final CorpsesPlugin plugin;

    /**
     * Builds the 45-slot PLAYER_MODEL menu from the current config on every open, so reopening
     * shows any value changed since.
     */
    private void openPlayerModelSettings(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.PLAYER_MODEL), 45, title("Dead Body - Player Model"));
        fillBorder(inv);

        // Renderer
        String renderer = String.valueOf(c.getString("visuals.player-model.renderer", "AUTO")).trim().toUpperCase(Locale.ROOT);
        // String.valueOf turns a null lookup into the text "null", so trim/toUpperCase cannot
        // throw. Values are shown upper-cased, e.g. "auto" displays as AUTO.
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
        inv.setItem(12, valueButton(Material.TURTLE_HELMET, "Fixed pose", fixedPose,
                "§7Used when Pose selection=FIXED",
                "§7Click: cycle (SWIMMING / SLEEPING / CROUCHING / RIDING / SITTING / FALL_FLYING / RIPTIDE / STANDING)"));

        // Pose pool summary
        List<String> pool = c.getStringList("visuals.player-model.pose-pool");
        // A missing or empty pool is shown as "(empty)" rather than a blank value.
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

// The nameplate settings are shared by every display mode, so they get their own submenu.
inv.setItem(16, button(Material.OAK_SIGN, "§dNameplate settings (all modes)", List.of(
                "§7Configure the corpse title above bodies",
                "§7- FLAT (fixed one-sided)",
                "§7- BILLBOARD (name-tag style)",
                "§7Applies to: ArmorStand / ItemDisplay / PlayerModel",
                "§8Click to open"
        )));

        // Pose tuning (anti-clipping)
        double riptideLift = c.getDouble("visuals.player-model.pose-offsets.RIPTIDE", 0.0);
        // Default lifts differ per pose: RIPTIDE 0.0, SLEEPING 0.10, FALL_FLYING 0.20. The lore
        // only describes the step sizes; the changes themselves happen in the click handler.
        inv.setItem(19, valueButton(Material.FEATHER, "RIPTIDE Y lift", fmt(riptideLift),
                "§7Fixes clipping for RIPTIDE pose",
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));

        double sleepLift = c.getDouble("visuals.player-model.pose-offsets.SLEEPING", 0.10);
        inv.setItem(20, valueButton(Material.WHITE_BED, "SLEEPING Y lift", fmt(sleepLift),
                "§7Fixes ground clipping for SLEEPING pose",
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));

        // The default pitch of -5.0 is negative, which the lore describes as slightly up.
        double riptidePitch = c.getDouble("visuals.player-model.pose-pitch-overrides.RIPTIDE", -5.0);
        inv.setItem(21, valueButton(Material.COMPASS, "RIPTIDE pitch override", fmt(riptidePitch),
                "§7Stabilizes RIPTIDE tilt (prevents burying when looking down)",
                "§7Negative = slightly up",
                "§7Left: +1  Right: -1",
                "§7Shift: +/-5"));
        double flyLift = c.getDouble("visuals.player-model.pose-offsets.FALL_FLYING", 0.20);
        inv.setItem(22, valueButton(Material.ELYTRA, "FALL_FLYING Y lift", fmt(flyLift),
                "§7Prevents FACE-DOWN gliding bodies from clipping",
                "§7Left: +0.05  Right: -0.05",
                "§7Shift: +/-0.25"));

        double flyPitch = c.getDouble("visuals.player-model.pose-pitch-overrides.FALL_FLYING", 0.0);
        inv.setItem(23, valueButton(Material.PHANTOM_MEMBRANE, "FALL_FLYING pitch override", fmt(flyPitch),
                "§7Locks the head tilt for gliding bodies",
                "§70 = straight forward (recommended)",
                "§7Left: +1  Right: -1",
                "§7Shift: +/-5"));

        // Safety marker
        boolean safety = c.getBoolean("visuals.player-model.safety-marker.enabled", true);
        // Read together with the marker toggle, but stored under its own key and shown in its own
        // slot.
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

        // An unset SITTING offset falls back to the RIDING value. For example, riding 0.10 with no
        // sitting key shows 0.10 here.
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

        // At the default 60 degrees per tick, the body makes a full turn every 6 ticks.
        double rSpinSpeed = c.getDouble("visuals.player-model.riptide.spin.degrees-per-tick", 60.0);
        inv.setItem(31, valueButton(Material.CLOCK, "RIPTIDE spin speed", fmt(rSpinSpeed),
                "§7Degrees added per tick (higher = faster)",
                "§7Left: +5  Right: -5",
                "§7Shift: +/-25"));

// Back / Close
        inv.setItem(40, button(Material.ARROW, "§7Back", List.of("§7Return to Visuals")));
        // Back at 40 and Close at 44, the last slot of the 45-slot layout.
        inv.setItem(44, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

    /**
     * Builds the 27-slot NAMEPLATE menu. Its Back (22) and Close (26) sit where the shared
     * submenus have theirs.
     */
    private void openNameplateSettings(Player p) {
        FileConfiguration c = plugin.getConfig();
        Inventory inv = Bukkit.createInventory(new Holder(Menu.NAMEPLATE), 27, title("Dead Body - Nameplate"));
        fillBorder(inv);

        // The visuals.nameplate key wins, then the older player-model key, then false. A config
        // that set only the old path still shows its value.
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

        // Same fallback order as enabled. The format is trimmed and passed through trimValue
        // before it is shown.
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
        // See-through defaults to ON and shadow to OFF when their keys are missing.
        inv.setItem(16, valueButton(Material.GLASS_PANE, "See-through", bool(seeThrough), "§8Click: toggle"));
        inv.setItem(19, valueButton(Material.BLACK_DYE, "Shadow", bool(shadow), "§8Click: toggle"));

        inv.setItem(22, button(Material.ARROW, "§7Back", List.of("§7Return to Visuals")));
        inv.setItem(26, button(Material.BARRIER, "§cClose", List.of()));

        p.openInventory(inv);
    }

        /**
         * Tags an inventory with its Menu. getInventory() always returns null here, so only the
         * menu field is used to identify the screen.
         */
        private static final class Holder implements InventoryHolder {
        private final Menu menu;
        private Holder(Menu menu) { this.menu = menu; }
        @Override public Inventory getInventory() { return null; }
    }

    /**
     * Keyed by player UUID. It remembers which death-pose rule is being edited, so Back from
     * DEATH_CAUSE_EDIT and POSE_PICKER can return to the right place.
     */
    private final Map<UUID, RuleEditContext> ruleEditing = new HashMap<>();



    private enum RuleType { CAUSE, MOB, DEFAULT }
    /**
     * type picks the editor to reopen. key is the cause or mob name; for DEFAULT it is not used by
     * the back navigation.
     */
    private record RuleEditContext(RuleType type, String key) {}


    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Only inventories built with a Holder are handled here. Every other inventory is left
        // untouched.
        if (!(e.getInventory().getHolder() instanceof Holder h)) return;
        // Cancelled before the player check, so no clicker of any kind can take or place items in
        // a menu.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // Raw slots number the top inventory first, so the values match the setItem indices used
        // when the menus are built.
        int slot = e.getRawSlot();
        Menu menu = h.menu;

        // MAIN is dealt with entirely here and returns, so none of the shared back/close rules
        // below apply to it.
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

                // Reloads the config, then reopens MAIN, so the rebuilt menu shows the reloaded
                // values.
                case 40 -> { plugin.reload(); plugin.msg(p, "§aDead Body reloaded."); p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.4f); openMain(p); }
                case 44 -> p.closeInventory();
            }
            return;
        }

        // VISUALS is not in the shared slot-22 list below. Its back button therefore leads to
        // HEAD, not MAIN.
        if (slot == 22 && (menu == Menu.VISUALS)) { openHead(p); return; } // legacy back
        // Shared Back (22) and Close (26) for the 27-slot submenus. NAMEPLATE and PLAYER_MODEL are
        // not listed, so their own back/close clicks reach their handlers in the switch.
        if (slot == 22 && (menu == Menu.CORE || menu == Menu.CONTAINER || menu == Menu.EFFECTS || menu == Menu.HEAD || menu == Menu.POSE || menu == Menu.DISPLAY || menu == Menu.INTERACTION
            || menu == Menu.PLACEMENT || menu == Menu.FILTERS_MAIN || menu == Menu.DEBUG || menu == Menu.COMBAT || menu == Menu.DEATH_POSES || menu == Menu.MOB_CORPSES)) {
            openMain(p); return;
        }
        if (slot == 26 && (menu == Menu.CORE || menu == Menu.CONTAINER || menu == Menu.EFFECTS || menu == Menu.HEAD || menu == Menu.VISUALS || menu == Menu.POSE || menu == Menu.DISPLAY
            || menu == Menu.INTERACTION || menu == Menu.PLACEMENT || menu == Menu.FILTERS_MAIN || menu == Menu.DEBUG || menu == Menu.COMBAT || menu == Menu.DEATH_POSES
            || menu == Menu.MOB_CORPSES)) {
            p.closeInventory(); return;
        }
        // List-style menus use 49 for Back and 53 for Close. Each Back returns to the menu that
        // leads into it.
        if (slot == 49 && (menu == Menu.DESPAWN_ANIMATIONS)) { openEffects(p); return; }
        if (slot == 49 && (menu == Menu.DESPAWN_POSE_OVERRIDES)) { openDespawnAnimations(p); return; }
        if (slot == 49 && (menu == Menu.FILTERS_MATERIALS || menu == Menu.FILTERS_PDC || menu == Menu.FILTERS_LORE)) { openFiltersMain(p); return; }
        if (slot == 49 && menu == Menu.WORLDS) { openMain(p); return; }
        if (slot == 49 && menu == Menu.POSE_LIST) { openPose(p); return; }
        if (slot == 49 && menu == Menu.DEATH_CAUSE_LIST) { openDeathPoses(p); return; }
        if (slot == 49 && menu == Menu.DEATH_CAUSE_EDIT) {
            // Editing the default pool returns to the death pose menu instead of the cause list.
            RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
            // With no stored context, Back falls through to the cause list.
            if (ctx != null && ctx.type == RuleType.DEFAULT) openDeathPoses(p);
            else openDeathCauseList(p);
            return;
        }
        if (slot == 49 && menu == Menu.DEATH_MOB_LIST) { openDeathPoses(p); return; }
        if (slot == 49 && menu == Menu.DEATH_MOB_EDIT) { openDeathMobList(p); return; }

        if (slot == 49 && (menu == Menu.MOB_CORPSE_ALLOWED_TYPES || menu == Menu.MOB_CORPSE_DENY_TYPES)) { openMobCorpses(p); return; }

        // The picker returns to whichever editor opened it, based on the stored context. CAUSE and
        // MOB reopen with the saved key, DEFAULT reopens the default pool, and with no context it
        // falls back to the death pose menu.
        if (slot == 49 && menu == Menu.POSE_PICKER) {
            RuleEditContext ctx = ruleEditing.get(p.getUniqueId());
            if (ctx != null) {
                if (ctx.type == RuleType.CAUSE) openDeathCauseEdit(p, ctx.key);
                else if (ctx.type == RuleType.MOB) openDeathMobEdit(p, ctx.key);
                else openDefaultPosePoolEdit(p);
            } else openDeathPoses(p);
            return;
        }
        // Close for every list-style menu. This must stay after the slot-49 rules and before the
        // switch so that 53 never reaches a handler.
        if (slot == 53 && (menu == Menu.DESPAWN_ANIMATIONS || menu == Menu.DESPAWN_POSE_OVERRIDES || menu == Menu.FILTERS_MATERIALS || menu == Menu.FILTERS_PDC || menu == Menu.FILTERS_LORE
                || menu == Menu.WORLDS || menu == Menu.POSE_LIST || menu == Menu.DEATH_CAUSE_LIST || menu == Menu.DEATH_CAUSE_EDIT
                || menu == Menu.DEATH_MOB_LIST || menu == Menu.DEATH_MOB_EDIT || menu == Menu.POSE_PICKER
                || menu == Menu.MOB_CORPSE_ALLOWED_TYPES || menu == Menu.MOB_CORPSE_DENY_TYPES)) { p.closeInventory(); return; }

        // Everything not caught above goes to the menu's own handler. Handlers that act on the
        // clicked entry also receive getCurrentItem(); FILTERS_MAIN gets only the slot.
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
            case FILTERS_MATERIALS -> handleFiltersClick(p, slot, e.getClick(), e.getCurrentItem());
            case FILTERS_PDC -> handleFiltersPdcClick(p, slot, e.getClick(), e.getCurrentItem());
            case FILTERS_LORE -> handleFiltersLoreClick(p, slot, e.getClick(), e.getCurrentItem());

            case WORLDS -> handleWorldsClick(p, slot, e.getClick(), e.getCurrentItem());
            case DEBUG -> handleDebugClick(p, slot, e.getClick());
            case COMBAT -> handleCombatClick(p, slot, e.getClick());
            case POSE -> handlePoseClick(p, slot, e.getClick());
            case POSE_LIST -> handlePoseListClick(p, slot, e.getClick(), e.getCurrentItem());
        }
    }

}
