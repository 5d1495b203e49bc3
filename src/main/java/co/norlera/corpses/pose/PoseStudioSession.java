/*
 * Runs an in-world pose editor for one player. create picks the ground in front of the player,
 * places a marker block and spawns an armor stand on it, backs up and clears the player's
 * inventory, makes them invulnerable, and fills the hotbar with tool items tagged under toolKey.
 * The action methods change the editor state (a degree triple per body part, X/Y/Z offsets, yaw,
 * scale and preview gear) and push it to the stand through applyPart and teleportStand. They do
 * not redraw the hotbar; refreshHotbar re-renders the tool labels and the action-bar status.
 * cleanup undoes the block, stand, inventory and invulnerability changes. setRepeat and
 * repeatIfPossible throttle hold-to-repeat edits.
 */
package co.norlera.corpses.pose;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.util.TextCompat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

/**
 * Holds what cleanup needs to undo the session plus the live editor state. Instances come only
 * from create, because the constructor is private.
 */
final class PoseStudioSession {
    // ---- UI tool ids ----
    static final String TOOL_PART = "part";
    /**
     * Each id, like TOOL_PART above, is stored as a STRING under toolKey in a hotbar item's
     * persistent data by tool(). isTool checks only that the key is present, and repeatIfPossible
     * switches on these values.
     */
    static final String TOOL_AXIS = "axis";
    static final String TOOL_STEP = "step";
    static final String TOOL_ROTATE = "rotate";
    static final String TOOL_YAW = "yaw";
    static final String TOOL_OFFSET = "offset";
    static final String TOOL_PREVIEW = "preview";
    static final String TOOL_MODE = "mode";
    static final String TOOL_SCALE = "scale";
    static final String TOOL_FINISH = "finish";
    static final String TOOL_SAVE = "save";
    static final String TOOL_CANCEL = "cancel";

    /**
     * Constant order is the cycle order of cyclePart, which wraps from RIGHT_LEG back to HEAD. The
     * label is what the hotbar and status bar show.
     */
    enum Part {
        HEAD("Head"),
        BODY("Body"),
        LEFT_ARM("Left Arm"),
        RIGHT_ARM("Right Arm"),
        LEFT_LEG("Left Leg"),
        RIGHT_LEG("Right Leg");

        final String label;

        Part(String label) {
            this.label = label;
        }
    }

    /**
     * Ordinal order X, Y, Z matches the index into each part's degree triple used by axisIndex. In
     * MOVE mode only X and Z are reachable.
     */
    enum Axis {
        X("X"),
        Y("Y"),
        Z("Z");

        final String label;

        Axis(String label) {
            this.label = label;
        }
    }

    /**
     * Decides whether applyEdit rotates the selected part or nudges the stand, and which step list
     * cycleStep and the labels use.
     */
    enum Mode {
        ROTATE("Rotate"),
        MOVE("Move");

        final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    // ---- core refs ----
    final CorpsesPlugin plugin;
    final Player player;
    final String poseName;
    /**
     * An item counts as an editor tool only when its persistent data has a STRING under this key.
     * It is used both when building tools and when stripping them during restore.
     */
    final NamespacedKey toolKey;

    // ---- backups ----
    private final ItemStack[] storageContents;
    /**
     * Deep copies taken before the inventory is cleared. armor follows getArmorContents order,
     * boots at index 0 up to helmet at 3, which the 'My' preview relies on.
     */
    private final ItemStack[] armor;
    private final ItemStack offhand;
    /**
     * Slot selected when the session began. It is restored clamped to 0..8, and it indexes
     * storageContents for the 'My' preview main hand, since the hotbar is the first nine storage
     * entries.
     */
    private final int heldSlot;

    // ---- world preview ----
    private final Block markerBlock;
    /**
     * Snapshot taken before the marker material is set. cleanup writes it back with update(true,
     * false), forcing the old block type back without a physics update.
     */
    private final BlockState markerPrevState;
    /**
     * Centre of the marker block's floor. Every stand position is this plus the offsets, so the
     * offsets stay relative to the marker.
     */
    private final Location baseLoc;
    private final ArmorStand stand;
    /**
     * The player's invulnerability before create forced it on; cleanup restores it.
     */
    private final boolean prevInvulnerable;

    // ---- editor state ----
    final double[] head = new double[]{0, 0, 0};
    /**
     * Each triple, including head above, is X, Y, Z rotation in degrees. Edits through
     * applyRotation keep it within -180..180, and applyPart converts it to radians.
     */
    final double[] body = new double[]{0, 0, 0};
    final double[] leftArm = new double[]{0, 0, 0};
    final double[] rightArm = new double[]{0, 0, 0};
    final double[] leftLeg = new double[]{0, 0, 0};
    final double[] rightLeg = new double[]{0, 0, 0};

    /**
     * Offsets are in blocks from baseLoc. X and Z change through nudge; Y changes through
     * adjustYOffset.
     */
    double offsetX = 0.0;
    double offsetY = 0.0;
    double offsetZ = 0.0;

    /**
     * standYaw is the current facing. baseYaw is what resetYaw returns to: the player's yaw at
     * start, or the yaw passed to the full loadPoseData overload.
     */
    float standYaw;
    float baseYaw;

    /**
     * Mirrors the stand's small flag; toggleScale and the full loadPoseData keep both in step.
     */
    boolean small;

    // editor-only preview loadout: 0 off, 1 A(chainmail), 2 B(iron), 3 My
    int previewMode;

    // editing state
    Mode mode = Mode.ROTATE;

    /**
     * Editing starts on BODY around X.
     */
    private Part part = Part.BODY;
    private Axis axis = Axis.X;

    // step lists from config
    private final List<Double> rotSteps;
    /**
     * When built by create these lists are never empty, because defaults replace a missing or
     * empty config list. The getters still return fallbacks for null or empty lists.
     */
    private final List<Double> moveSteps;

    // current step indices
    private int rotStepIndex = 1;
    /**
     * Starting at 1 selects the second option, so the defaults begin at 5 degrees and 0.05 blocks.
     */
    private int moveStepIndex = 1;

    // hotbar key repeat (hold left click)
    private String repeatTool = null; // TOOL_*
    /**
     * repeatTool is the tool id being held (null means no repeat), repeatDir is the direction to
     * repeat, and repeatLastMs is when the last step was applied.
     */
    private int repeatDir = 1; // +1 or -1
    private long repeatLastMs = 0L;

    /**
     * Only stores the collaborators and backups; all world and inventory changes happen in create
     * before this runs.
     */
    private PoseStudioSession(CorpsesPlugin plugin,
                              Player player,
                              String poseName,
                              NamespacedKey toolKey,
                              ItemStack[] storageContents,
                              ItemStack[] armor,
                              ItemStack offhand,
                              int heldSlot,
                              Block markerBlock,
                              BlockState markerPrevState,
                              Location baseLoc,
                              ArmorStand stand,
                              boolean prevInvulnerable,
                              List<Double> rotSteps,
                              List<Double> moveSteps) {
        this.plugin = plugin;
        this.player = player;
        this.poseName = poseName;
        this.toolKey = toolKey;

        this.storageContents = storageContents;
        this.armor = armor;
        this.offhand = offhand;
        this.heldSlot = heldSlot;

        this.markerBlock = markerBlock;
        this.markerPrevState = markerPrevState;

        this.baseLoc = baseLoc;
        this.stand = stand;
        this.prevInvulnerable = prevInvulnerable;

        this.rotSteps = rotSteps;
        this.moveSteps = moveSteps;

        // With a one-entry list, index 1 would be out of range, so it is clamped to 0. A null or
        // empty list also gets index 0, and the getters fall back to fixed values.
        if (this.rotSteps != null && !this.rotSteps.isEmpty()) {
            this.rotStepIndex = Math.min(this.rotStepIndex, this.rotSteps.size() - 1);
        } else {
            this.rotStepIndex = 0;
        }
        if (this.moveSteps != null && !this.moveSteps.isEmpty()) {
            this.moveStepIndex = Math.min(this.moveStepIndex, this.moveSteps.size() - 1);
        } else {
            this.moveStepIndex = 0;
        }
    }

    /**
     * Returns null when no ground is found below the target column, when the marker space stays
     * blocked, or when anything throws. A throw is logged with its stack trace.
     */
    static PoseStudioSession create(CorpsesPlugin plugin, Player p, String poseName, NamespacedKey toolKey) {
        try {
        // Horizontal distance in blocks from the player to the target column; the default is 2.
        double dist = plugin.getConfig().getDouble("pose-studio.marker-distance", 2.0);
        // An unknown or missing material name falls back to LIME_CARPET via materialOr.
        Material markerMat = materialOr(plugin.getConfig().getString("pose-studio.marker-block", "LIME_CARPET"), Material.LIME_CARPET);

        Block ground = findGroundBlockInFront(p, dist);
        if (ground == null) {
            return null;
        }
        // The marker goes in the block directly above the ground block.
        Block marker = ground.getRelative(0, 1, 0);

        // If the marker space is occupied, bump up to three times.
        int tries = 0;
        // A block blocks the marker only when it is neither empty nor passable. For example, with
        // ground at y=64 and solid blocks at 65 and 66, the marker lands at 67. Three bumps reach
        // at most y=68, and a solid block there makes create return null.
        while (tries < 3 && !marker.isEmpty() && !marker.isPassable()) {
            marker = marker.getRelative(0, 1, 0);
            tries++;
        }
        if (!marker.isEmpty() && !marker.isPassable()) {
            return null;
        }

        // The state is captured before setType so cleanup can put the original block back.
        BlockState prev = marker.getState();
        // Passing false skips the physics update when the marker is placed.
        marker.setType(markerMat, false);

        // Offsetting by 0.5 on X and Z centres the stand on the block; Y stays at the block's
        // floor.
        Location base = marker.getLocation().add(0.5, 0.0, 0.5);

        boolean prevInvulnerable = p.isInvulnerable();
        p.setInvulnerable(true);

        // Read once: the stand faces this way, and it becomes both standYaw and baseYaw.
        float yaw = p.getLocation().getYaw();

        // The consumer configures the stand before it is added to the world. setPersistent(false)
        // keeps it from being saved with the chunk, and gravity is off so teleports fully decide
        // its position.
        ArmorStand stand = base.getWorld().spawn(base, ArmorStand.class, as -> {
            as.setArms(true);
            as.setBasePlate(false);
            as.setGravity(false);
            as.setInvulnerable(true);
            as.setPersistent(false);
            as.setSilent(true);
            as.setCanPickupItems(false);
            as.setRemoveWhenFarAway(false);
            as.setRotation(yaw, 0f);
            as.setSmall(false);
        });

        // Backup and clear inventory
        PlayerInventory inv = p.getInventory();

        // Cloned item by item, so later changes to the live inventory cannot reach the backup.
        ItemStack[] storageContents = deepClone(inv.getStorageContents());
        ItemStack[] armor = deepClone(inv.getArmorContents());
        ItemStack offhand = inv.getItemInOffHand() == null ? null : inv.getItemInOffHand().clone();
        int held = inv.getHeldItemSlot();

        inv.clear();
        inv.setArmorContents(new ItemStack[4]);
        inv.setItemInOffHand(null);

        // step options
        List<Double> rotSteps = plugin.getConfig().getDoubleList("pose-studio.step-options");
        // getDoubleList gives an empty list when the key is missing, so these defaults apply then
        // too.
        if (rotSteps == null || rotSteps.isEmpty()) {
            rotSteps = List.of(1.0, 5.0, 15.0, 45.0);
        }

        List<Double> moveSteps = plugin.getConfig().getDoubleList("pose-studio.move-step-options");
        if (moveSteps == null || moveSteps.isEmpty()) {
            moveSteps = List.of(0.01, 0.05, 0.10, 0.25);
        }

        PoseStudioSession s = new PoseStudioSession(
                plugin, p, poseName, toolKey,
                storageContents, armor, offhand, held,
                marker, prev,
                base, stand, prevInvulnerable,
                rotSteps, moveSteps
        );

        // These fields are not constructor parameters, so they are set before the first draw.
        s.standYaw = yaw;
        s.baseYaw = yaw;
        s.small = false;
        s.previewMode = 0;
        s.mode = Mode.ROTATE;

        // giveTools draws the hotbar and selects slot 0. applyAll pushes the zero pose and places
        // the stand at baseLoc with the start yaw. refreshHotbar redraws so the labels match the
        // applied state.
        s.giveTools();
        s.applyAll();
        s.refreshHotbar();

        return s;
        } catch (Throwable t) {
            plugin.getLogger().severe("Pose Studio failed to start: " + t.getMessage());
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Each restore step sits in its own try, so a failure in one does not skip the rest. The order
     * is block, stand, inventory, invulnerability.
     */
    void cleanup() {
        // Restore marker block
        try {
            if (markerPrevState != null) {
                markerPrevState.update(true, false);
            } else if (markerBlock != null) {
                // With no snapshot, the marker is simply cleared to air.
                markerBlock.setType(Material.AIR, false);
            }
        } catch (Throwable ignored) {}

        // Remove armor stand
        try {
            if (stand != null && stand.isValid()) stand.remove();
        } catch (Throwable ignored) {}

        // Restore inventory
        try {
            restoreInventory();
        } catch (Throwable ignored) {}

        // Restore invulnerability
        try {
            player.setInvulnerable(prevInvulnerable);
        } catch (Throwable ignored) {}
    }

    /**
     * Matches by UUID. It returns false once the stand has been removed or is no longer valid.
     */
    boolean isPreviewStand(Entity entity) {
        if (entity == null) return false;
        return stand != null && stand.isValid() && stand.getUniqueId().equals(entity.getUniqueId());
    }

    /**
     * Writes BYTE 1 under the given key into the stand's persistent data. It does nothing for a
     * null key or an invalid stand, and errors are swallowed.
     */
    void markPreviewStand(NamespacedKey marker) {
        if (marker == null) return;
        try {
            if (stand != null && stand.isValid()) {
                stand.getPersistentDataContainer().set(marker, PersistentDataType.BYTE, (byte) 1);
            }
        } catch (Throwable ignored) {}
    }

    // ---- UI actions ----

    void cyclePart() {
        Part[] vals = Part.values();
        // Wraps with modulo; for example, RIGHT_LEG (ordinal 5) plus one is 6 % 6 = 0, which is
        // HEAD.
        int next = (part.ordinal() + 1) % vals.length;
        part = vals[next];
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
    }

    /**
     * In MOVE mode, Z switches to X and any other axis switches to Z, so Y is never selected
     * there. In ROTATE mode it cycles X, Y, Z.
     */
    void cycleAxis() {
        if (mode == Mode.MOVE) {
            // X/Z only
            axis = (axis == Axis.Z) ? Axis.X : Axis.Z;
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
            return;
        }
        Axis[] vals = Axis.values();
        int next = (axis.ordinal() + 1) % vals.length;
        axis = vals[next];
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
    }

    /**
     * Advances only the step list of the current mode; the other mode's index keeps its value.
     */
    void cycleStep() {
        if (mode == Mode.MOVE) {
            if (moveSteps == null || moveSteps.isEmpty()) return;
            // For example, with the four default move steps, index 3 (0.25) wraps to 0 (0.01).
            moveStepIndex = (moveStepIndex + 1) % moveSteps.size();
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
            return;
        }

        if (rotSteps == null || rotSteps.isEmpty()) return;
        rotStepIndex = (rotStepIndex + 1) % rotSteps.size();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
    }

    void toggleMode() {
        mode = (mode == Mode.ROTATE) ? Mode.MOVE : Mode.ROTATE;
        // clamp axis if switching into MOVE
        if (mode == Mode.MOVE && axis == Axis.Y) {
            axis = Axis.X;
        }
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.1f);
    }

    /**
     * dir is +1 or -1. In MOVE mode, sneaking resets X/Z instead of moving; in ROTATE mode
     * sneaking is ignored.
     */
    void applyEdit(int dir, boolean sneaking) {
        if (mode == Mode.MOVE) {
            if (sneaking) {
                resetXZ();
                return;
            }
            nudge(dir);
            return;
        }
        applyRotation(dir);
    }

    private void applyRotation(int dir) {
        double step = getRotationStep();
        // For example, step 15 with dir -1 on a value of -170 gives -185, which wrapDeg turns into
        // 175.
        double delta = dir * step;

        double[] target = partArray(part);
        int ax = axisIndex(axis);
        target[ax] = wrapDeg(target[ax] + delta);

        applyPart(part);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.4f);
    }

    /**
     * Any axis other than Z moves along X, so X is also the fallback.
     */
    private void nudge(int dir) {
        double step = getMoveStep();
        double delta = dir * step;

        // Only X/Z is supported for movement.
        if (axis == Axis.Z) {
            offsetZ += delta;
        } else {
            offsetX += delta;
        }

        teleportStand();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.4f);
    }

    /**
     * Only the horizontal offsets reset; offsetY and the yaw are kept.
     */
    void resetXZ() {
        offsetX = 0.0;
        offsetZ = 0.0;
        teleportStand();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.9f);
    }

    /**
     * Step sizes are read from config on every call. With the defaults, dir -1 with fast gives
     * -0.25 and without fast gives -0.05.
     */
    void adjustYOffset(int dir, boolean fast) {
        double small = plugin.getConfig().getDouble("pose-studio.y-step", 0.05);
        double big = plugin.getConfig().getDouble("pose-studio.y-step-shift", 0.25);
        double step = fast ? big : small;
        offsetY += dir * step;
        teleportStand();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.4f);
    }

    void adjustYaw(int dir) {
        // Uses the rotation step even in MOVE mode. For example, 170 + 15 = 185 wraps to -175.
        float step = (float) getRotationStep();
        standYaw = wrapYaw(standYaw + dir * step);
        teleportStand();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.4f);
    }

    void resetYaw() {
        standYaw = baseYaw;
        teleportStand();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.9f);
    }

    /**
     * Only the stand and the flag change; the hotbar's size label updates on the next refresh.
     */
    void toggleScale() {
        small = !small;
        if (stand != null && stand.isValid()) {
            stand.setSmall(small);
        }
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
    }

    void togglePreviewLoadout() {
        // Default behavior (click): toggle preset A <-> OFF
        togglePreviewLoadout(1);
    }

    /**
     * Only presets 1 and 2 are accepted here, and any other value becomes 1. Choosing the active
     * preset again turns the preview off; mode 3 is reachable only through setPreviewMode.
     */
    void togglePreviewLoadout(int preset) {
        if (preset != 1 && preset != 2) preset = 1;

        // Toggle: if currently ON and matches this preset -> OFF, otherwise set to preset.
        if (previewMode == preset) {
            setPreviewMode(0);
        } else {
            setPreviewMode(preset);
        }
    }

    void setPreviewMode(int mode) {
        // Values outside 0..3 turn the preview off rather than failing.
        if (mode < 0 || mode > 3) mode = 0;
        previewMode = mode;
        applyPreviewLoadout();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
    }

    /**
     * Clears all six equipment slots first, so switching presets never leaves items from the
     * previous one. Then it equips according to previewMode.
     */
    private void applyPreviewLoadout() {
        if (stand == null || !stand.isValid()) return;
        EntityEquipment eq = stand.getEquipment();
        if (eq == null) return;

        // Always start from a clean slate
        eq.setHelmet(null);
        eq.setChestplate(null);
        eq.setLeggings(null);
        eq.setBoots(null);
        eq.setItemInMainHand(null);
        eq.setItemInOffHand(null);

        if (previewMode == 0) return;

        if (previewMode == 3) {
            // My mode: equip the editor's real armor + hand items
            try {
                // Indices follow the armor backup order, boots first and helmet last. A shorter
                // array leaves the missing slots empty.
                ItemStack boots = (armor != null && armor.length > 0) ? armor[0] : null;
                ItemStack legs = (armor != null && armor.length > 1) ? armor[1] : null;
                ItemStack chest = (armor != null && armor.length > 2) ? armor[2] : null;
                ItemStack helm = (armor != null && armor.length > 3) ? armor[3] : null;

                // Air and null entries are skipped. Clones keep the stand from sharing item
                // instances with the backup that restoreInventory uses.
                if (helm != null && helm.getType() != Material.AIR) eq.setHelmet(helm.clone());
                if (chest != null && chest.getType() != Material.AIR) eq.setChestplate(chest.clone());
                if (legs != null && legs.getType() != Material.AIR) eq.setLeggings(legs.clone());
                if (boots != null && boots.getType() != Material.AIR) eq.setBoots(boots.clone());

                ItemStack main = (storageContents != null && heldSlot >= 0 && heldSlot < storageContents.length) ? storageContents[heldSlot] : null;
                if (main != null && main.getType() != Material.AIR) eq.setItemInMainHand(main.clone());
                if (offhand != null && offhand.getType() != Material.AIR) eq.setItemInOffHand(offhand.clone());
            } catch (Throwable ignored) {}

            return;
        }

        // Wear a player head for the preset preview
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        try {
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            OfflinePlayer op = Bukkit.getOfflinePlayer("PreviewDummy");
            meta.setOwningPlayer(op);
            head.setItemMeta(meta);
        } catch (Throwable ignored) {}
        eq.setHelmet(head);

        if (previewMode == 1) {
            // Chainmail + diamond pick (mode A)
            eq.setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
            eq.setLeggings(new ItemStack(Material.CHAINMAIL_LEGGINGS));
            eq.setBoots(new ItemStack(Material.CHAINMAIL_BOOTS));
            eq.setItemInMainHand(new ItemStack(Material.IRON_SWORD));
            eq.setItemInOffHand(new ItemStack(Material.DIAMOND_PICKAXE));
        } else {
            // Iron + diamond pick (mode B)
            eq.setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
            eq.setLeggings(new ItemStack(Material.IRON_LEGGINGS));
            eq.setBoots(new ItemStack(Material.IRON_BOOTS));
            eq.setItemInMainHand(new ItemStack(Material.IRON_SWORD));
            eq.setItemInOffHand(new ItemStack(Material.DIAMOND_PICKAXE));
        }
    }

    /**
     * Zeroes only the selected part's three angles and re-applies just that part.
     */
    void resetCurrentPart() {
        double[] a = partArray(part);
        a[0] = 0;
        a[1] = 0;
        a[2] = 0;
        applyPart(part);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.9f);
    }

    /**
     * Zeroes all six triples; applyAll also re-teleports the stand, which keeps the offsets and
     * yaw.
     */
    void resetAllParts() {
        head[0] = head[1] = head[2] = 0;
        body[0] = body[1] = body[2] = 0;
        leftArm[0] = leftArm[1] = leftArm[2] = 0;
        rightArm[0] = rightArm[1] = rightArm[2] = 0;
        leftLeg[0] = leftLeg[1] = leftLeg[2] = 0;
        rightLeg[0] = rightLeg[1] = rightLeg[2] = 0;
        applyAll();
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.8f);
    }

    // ---- preset loading ----

    void loadPoseData(double offsetY,
                      double[] head,
                      double[] body,
                      double[] leftArm,
                      double[] rightArm,
                      double[] leftLeg,
                      double[] rightLeg,
                      float standYaw,
                      boolean small) {
        // Values are copied as given, not wrapped. A null or shorter array zeroes that part
        // through copy3, and offsetX/offsetZ are left unchanged.
        this.offsetY = offsetY;
        copy3(head, this.head);
        copy3(body, this.body);
        copy3(leftArm, this.leftArm);
        copy3(rightArm, this.rightArm);
        copy3(leftLeg, this.leftLeg);
        copy3(rightLeg, this.rightLeg);
        this.standYaw = standYaw;
        // Setting baseYaw too makes resetYaw return to the loaded facing instead of the player's
        // start yaw.
        this.baseYaw = standYaw;
        this.small = small;

        try {
            if (stand != null && stand.isValid()) {
                stand.setSmall(this.small);
            }
        } catch (Throwable ignored) {}

        applyAll();
    }

    void loadPoseData(double offsetY,
                      double[] head,
                      double[] body,
                      double[] leftArm,
                      double[] rightArm,
                      double[] leftLeg,
                      double[] rightLeg) {
        // This overload keeps the current yaw, baseYaw and scale, and changes only offsetY and the
        // part angles.
        this.offsetY = offsetY;
        copy3(head, this.head);
        copy3(body, this.body);
        copy3(leftArm, this.leftArm);
        copy3(rightArm, this.rightArm);
        copy3(leftLeg, this.leftLeg);
        copy3(rightLeg, this.rightLeg);
        applyAll();
    }

    // ---- internals ----

    private static void copy3(double[] from, double[] to) {
        // A destination shorter than 3 is left alone. A null or short source zeroes the
        // destination, and otherwise only the first three values are copied.
        if (to == null || to.length < 3) return;
        if (from == null || from.length < 3) {
            to[0] = 0;
            to[1] = 0;
            to[2] = 0;
            return;
        }
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }

    /**
     * Re-applies every part and then the position, since a load changes both angles and offsetY.
     */
    private void applyAll() {
        applyPart(Part.HEAD);
        applyPart(Part.BODY);
        applyPart(Part.LEFT_ARM);
        applyPart(Part.RIGHT_ARM);
        applyPart(Part.LEFT_LEG);
        applyPart(Part.RIGHT_LEG);
        teleportStand();
    }

    private void applyPart(Part part) {
        if (stand == null || !stand.isValid()) return;
        double[] a = partArray(part);
        // Degrees become radians for EulerAngle; for example, 90 becomes about 1.5708.
        EulerAngle e = new EulerAngle(Math.toRadians(a[0]), Math.toRadians(a[1]), Math.toRadians(a[2]));
        switch (part) {
            case HEAD -> stand.setHeadPose(e);
            case BODY -> stand.setBodyPose(e);
            case LEFT_ARM -> stand.setLeftArmPose(e);
            case RIGHT_ARM -> stand.setRightArmPose(e);
            case LEFT_LEG -> stand.setLeftLegPose(e);
            case RIGHT_LEG -> stand.setRightLegPose(e);
        }
    }

    /**
     * Returns the live array, not a copy, so writes to the result change the editor state
     * directly.
     */
    private double[] partArray(Part part) {
        return switch (part) {
            case HEAD -> head;
            case BODY -> body;
            case LEFT_ARM -> leftArm;
            case RIGHT_ARM -> rightArm;
            case LEFT_LEG -> leftLeg;
            case RIGHT_LEG -> rightLeg;
        };
    }

    void refreshHotbar() {
        PlayerInventory inv = player.getInventory();

        // Save/restore held slot so refresh doesn't jump the hotbar
        int held = inv.getHeldItemSlot();
        // The held slot is clamped into the 0..8 hotbar range before being written back.
        if (held < 0 || held > 8) held = 0;

        // Layout:
        // [0] Part (click cycle, sneak-left reset part, sneak-right reset all)
        // [1] Axis
        // [2] Step
        // [3] Rotate / Move (LMB +, RMB -)
        // [4] Stand Yaw (LMB +, RMB -, sneak reset)
        // [5] Offset Y (LMB +, RMB -, sneak bigger steps)
        // [6] Preview loadout
        // [7] Mode toggle (click Rotate/Move, sneak-click Scale)
        // [8] Save/Cancel

        inv.setItem(0, tool(Material.CLOCK, TOOL_PART,
                "§ePart: §f" + part.label,
                "§7Click to cycle body part",
                "§7Sneak-left: reset this part",
                "§7Sneak-right: reset ALL parts"));

        String axisTitle = (mode == Mode.MOVE)
                ? "§eAxis: §f" + axis.label
                : "§eAxis: §f" + axis.label;

        inv.setItem(1, tool(Material.COMPASS, TOOL_AXIS,
                axisTitle,
                (mode == Mode.MOVE) ? "§7Click to cycle move axis (X/Z)" : "§7Click to cycle rotation axis (X/Y/Z)"));

        // Slot 2 shows the step of the active mode: two decimals in blocks for MOVE, degrees for
        // ROTATE.
        if (mode == Mode.MOVE) {
            inv.setItem(2, tool(Material.STONE_BUTTON, TOOL_STEP,
                    "§eMove step: §f" + fmt2(getMoveStep()),
                    "§7Click to cycle movement step"));
        } else {
            inv.setItem(2, tool(Material.STONE_BUTTON, TOOL_STEP,
                    "§eStep: §f" + fmt2(getRotationStep()) + "°",
                    "§7Click to cycle rotation step"));
        }

        // Slot 3 keeps the TOOL_ROTATE id in both modes; only its name and lore change. This is
        // what lets repeat continue across a mode switch.
        if (mode == Mode.MOVE) {
            inv.setItem(3, tool(Material.AMETHYST_SHARD, TOOL_ROTATE,
                    "§aMove Stand",
                    "§7Left-click: + step",
                    "§7Right-click: - step",
                    "§7Axis: §f" + axis.label,
                    "§7Sneak-click: §freset X/Z",
                    "§7X: §f" + fmt2(offsetX) + " §7Z: §f" + fmt2(offsetZ),
                    "§8Tip: hold left-click to repeat"));
        } else {
            inv.setItem(3, tool(Material.AMETHYST_SHARD, TOOL_ROTATE,
                    "§aRotate Part",
                    "§7Left-click: + step",
                    "§7Right-click: - step",
                    "§7Part: §f" + part.label + " §7Axis: §f" + axis.label,
                    "§8Tip: hold left-click to repeat"));
        }

        inv.setItem(4, tool(Material.ARROW, TOOL_YAW,
                "§bStand Yaw: §f" + fmt1(standYaw) + "°",
                "§7Rotate the whole corpse direction",
                "§7Left-click: + step",
                "§7Right-click: - step",
                "§7Sneak-click: reset yaw"));

        inv.setItem(5, tool(Material.FEATHER, TOOL_OFFSET,
                "§eOffset-Y: §f" + fmt2(offsetY),
                "§7Raises/lowers corpse to match the ground",
                "§7Left-click: +",
                "§7Right-click: -",
                "§7Sneak: bigger steps"));

        // Maps previewMode 1, 2 and 3 to A, B and My; any other value reads Off, as previewLabel
        // does.
        String preview = previewMode == 1 ? "A" : (previewMode == 2 ? "B" : (previewMode == 3 ? "My" : "Off"));
        inv.setItem(6, tool(Material.BOOK, TOOL_PREVIEW,
                "§ePreview: §f" + preview,
                "§7Left-click: Preset A (Chainmail)",
                "§7Right-click: Preset B (Iron)",
                "§7Sneak-click: Loadout menu",
                "§7Editor-only preview gear"));

        inv.setItem(7, tool(Material.ARMOR_STAND, TOOL_MODE,
                "§dMode: §f" + mode.label,
                "§7Click: toggle Rotate/Move",
                "§7Sneak-click: toggle size (" + (small ? "Small" : "Normal") + ")"));

        // Save and cancel share one item with id TOOL_FINISH, and the mouse button tells them
        // apart.
        inv.setItem(8, tool(Material.NETHER_STAR, TOOL_FINISH,
                "§aSave §7/ §cCancel",
                "§7Left-click: §cCancel",
                "§7Right-click: §aSave",
                "§7Saves to dead-body.yml"));

        // setItem does not change the selection; writing the saved slot back keeps the player's
        // current selection.
        inv.setHeldItemSlot(held);

        // Status line
        sendStatusBar();
    }

    private void sendStatusBar() {
        try {
            // ROTATE shows one decimal in degrees; MOVE shows two decimals with an 'm' suffix.
            String stepLabel = (mode == Mode.ROTATE)
                    ? fmt1(getRotationStep()) + "°"
                    : fmt2(getMoveStep()) + "m";

            String msg = "§6Pose§7:§f " + poseName
                    + " §8| §d" + mode.label
                    + " §8| §e" + part.label + "§7/" + axis.label
                    + " §8| §aStep§7:§f " + stepLabel
                    + " §8| §eOffY§7:§f " + fmt2(offsetY)
                    + " §8| §bYaw§7:§f " + fmt1(standYaw) + "°"
                    + " §8| §bPrev§7:§f " + previewLabel();

            if (mode == Mode.MOVE) {
                msg += " §8| §7X§f" + fmt2(offsetX) + " §7Z§f" + fmt2(offsetZ);
            }

            // Any failure while building or sending the status line is swallowed, so a hotbar
            // refresh never fails because of it.
            TextCompat.sendActionBar(player, msg);
        } catch (Throwable ignored) {}
    }

    private void giveTools() {
        refreshHotbar();
        try {
            // Slot 0 holds the part tool, so the session starts with it selected.
            player.getInventory().setHeldItemSlot(0);
        } catch (Throwable ignored) {}
    }

    private void restoreInventory() {
        PlayerInventory inv = player.getInventory();
        inv.clear();
        // The backups are cloned again, so the stored arrays stay unchanged even if restore runs
        // more than once.
        inv.setStorageContents(deepClone(storageContents));
        inv.setArmorContents(deepClone(armor));
        inv.setItemInOffHand(offhand == null ? null : offhand.clone());

        // Ensure tool items are removed (in case they were stored)
        stripTools(inv);

        // The saved slot is clamped into 0..8 before it is selected again.
        inv.setHeldItemSlot(Math.max(0, Math.min(8, heldSlot)));
        try {
            player.updateInventory();
        } catch (Throwable ignored) {}
    }

    /**
     * Removes any item carrying toolKey from storage, armor and off-hand. Each section writes back
     * only when something changed and swallows its own errors.
     */
    private void stripTools(PlayerInventory inv) {
        try {
            ItemStack[] storage = inv.getStorageContents();
            boolean changed = false;
            for (int i = 0; i < storage.length; i++) {
                if (isTool(storage[i])) {
                    storage[i] = null;
                    changed = true;
                }
            }
            if (changed) inv.setStorageContents(storage);
        } catch (Throwable ignored) {}

        try {
            ItemStack[] armor = inv.getArmorContents();
            boolean changed = false;
            for (int i = 0; i < armor.length; i++) {
                if (isTool(armor[i])) {
                    armor[i] = null;
                    changed = true;
                }
            }
            if (changed) inv.setArmorContents(armor);
        } catch (Throwable ignored) {}

        try {
            if (isTool(inv.getItemInOffHand())) inv.setItemInOffHand(null);
        } catch (Throwable ignored) {}
    }

    private boolean isTool(ItemStack it) {
        // Null, air, meta-less items and any lookup error all count as not a tool.
        if (it == null || it.getType() == Material.AIR) return false;
        try {
            ItemMeta meta = it.getItemMeta();
            if (meta == null) return false;
            return meta.getPersistentDataContainer().has(toolKey, PersistentDataType.STRING);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void teleportStand() {
        if (stand == null || !stand.isValid()) return;
        // For example, baseLoc (10.5, 65, -3.5) with offsets (0.25, -0.1, 0) sends the stand to
        // (10.75, 64.9, -3.5), facing standYaw with pitch 0.
        Location dest = baseLoc.clone().add(offsetX, offsetY, offsetZ);
        dest.setYaw(standYaw);
        dest.setPitch(0f);
        stand.teleport(dest);
    }

    // ---- hotbar repeat helpers ----

    void setRepeat(String tool, int dir) {
        // A null tool leaves any current repeat unchanged. dir is normalized, so 0 and positive
        // values mean +1 and negatives mean -1.
        if (tool == null) return;
        repeatTool = tool;
        repeatDir = (dir >= 0) ? 1 : -1;
        // Stamping the time now means the first repeat waits a full interval after the initial
        // click.
        repeatLastMs = System.currentTimeMillis();
    }

    void clearRepeat() {
        repeatTool = null;
    }

    boolean repeatIfPossible(String currentToolId, boolean sneaking) {
        // Repeats only when a repeat is armed and the player still holds the same tool id that
        // armed it.
        if (repeatTool == null) return false;
        if (currentToolId == null) return false;
        if (!repeatTool.equals(currentToolId)) return false;

        long now = System.currentTimeMillis();
        // Config sets the interval, default 70 ms, with a floor of 25 ms. For example, a config
        // value of 10 becomes 25.
        long min = Math.max(25, plugin.getConfig().getLong("pose-studio.repeat-min-interval-ms", 70));
        // Too soon to repeat: it returns false without updating the timestamp, so the next call
        // measures from the last applied step.
        if (now - repeatLastMs < min) return false;
        repeatLastMs = now;

        int dir = repeatDir;
        switch (currentToolId) {
            case TOOL_ROTATE -> {
                applyEdit(dir, sneaking);
                return true;
            }
            case TOOL_YAW -> {
                // Sneak-click on the yaw tool means reset, so it is not repeated.
                if (sneaking) return false;
                adjustYaw(dir);
                return true;
            }
            case TOOL_OFFSET -> {
                adjustYOffset(dir, sneaking);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    // ---- config helpers ----

    private double getRotationStep() {
        if (rotSteps == null || rotSteps.isEmpty()) return 15.0;
        // The index is clamped into the list's range as a guard, even though cycleStep keeps it in
        // range.
        return rotSteps.get(Math.max(0, Math.min(rotStepIndex, rotSteps.size() - 1)));
    }

    private double getMoveStep() {
        if (moveSteps == null || moveSteps.isEmpty()) return 0.05;
        return moveSteps.get(Math.max(0, Math.min(moveStepIndex, moveSteps.size() - 1)));
    }

    private String previewLabel() {
        return (previewMode == 1) ? "A" : (previewMode == 2) ? "B" : (previewMode == 3) ? "My" : "Off";
    }

    // ---- helpers ----

    private int axisIndex(Axis axis) {
        return switch (axis) {
            case X -> 0;
            case Y -> 1;
            case Z -> 2;
        };
    }

    /**
     * The loops pull values into -180..180; for example, 540 becomes 180, and 180 and -180 stay as
     * they are.
     */
    private double wrapDeg(double d) {
        while (d > 180) d -= 360;
        while (d < -180) d += 360;
        return d;
    }

    private float wrapYaw(float yaw) {
        while (yaw > 180f) yaw -= 360f;
        while (yaw < -180f) yaw += 360f;
        return yaw;
    }

    private String fmt1(double v) {
        // Locale.ROOT makes the decimal separator always '.', whatever the server's locale.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private String fmt2(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Builds a named item with optional lore and hides attribute and enchantment lines. It tags
     * the item with the tool id under toolKey, which is how isTool and click handling recognise
     * it.
     */
    private ItemStack tool(Material mat, String id, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        im.setDisplayName(name);
        if (lore != null && lore.length > 0) {
            im.setLore(Arrays.asList(lore));
        }
        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        im.getPersistentDataContainer().set(toolKey, PersistentDataType.STRING, id);
        it.setItemMeta(im);
        return it;
    }

    private static Material materialOr(String name, Material def) {
        if (name == null) return def;
        try {
            // Trims and upper-cases before the lookup; for example, " lime_carpet " resolves to
            // LIME_CARPET, and any unknown name returns def.
            return Material.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Copies the array and clones each non-null stack, keeping null slots. A null array gives
     * null.
     */
    private static ItemStack[] deepClone(ItemStack[] in) {
        if (in == null) return null;
        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) {
            ItemStack it = in[i];
            out[i] = (it == null) ? null : it.clone();
        }
        return out;
    }

    private static Block findGroundBlockInFront(Player p, double dist) {
        Location base = p.getLocation();
        // Only the horizontal facing is used. When the player looks nearly straight up or down,
        // the direction falls back to +X.
        Vector dir = base.getDirection().clone();
        dir.setY(0);
        if (dir.lengthSquared() < 0.01) dir = new Vector(1, 0, 0);
        dir.normalize().multiply(dist);

        // For example, a player at (0.5, 64, 0.5) facing +Z with dist 2 targets (0.5, 64, 2.5),
        // which is column x=0, z=2.
        Location target = base.clone().add(dir);

        int x = target.getBlockX();
        int z = target.getBlockZ();
        World w = p.getWorld();

        int startY = base.getBlockY();
        int minY = w.getMinHeight();

        // Scans down from the player's foot level to the world's minimum height and returns the
        // first non-passable block. It returns null if the whole column is passable.
        for (int y = startY; y >= minY; y--) {
            Block b = w.getBlockAt(x, y, z);
            if (!b.isPassable()) {
                return b;
            }
        }

        return null;
    }
}
