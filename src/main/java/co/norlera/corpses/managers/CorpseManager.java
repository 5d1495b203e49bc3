/*
 * Keeps the registry of live corpses and carries each one from spawn to removal. Player, offline,
 * mob and restored spawns each create an armor stand anchor whose UUID is the corpse id, mark it
 * in persistent data, and index the Corpse record by that id and by its container. New corpses
 * settle through scheduler tasks that end in finalizePlacement, which snaps, poses and marks the
 * anchor grounded; linked child entities follow it each tick until then. Two repeating tasks
 * refresh nameplate countdowns and lower grounded corpses whose ground vanished, and despawnNow
 * deletes linked entities and all index entries.
 */
package co.norlera.corpses.managers;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.hook.MythicMobInfo;
import co.norlera.corpses.model.Corpse;
import co.norlera.corpses.model.DeathContext;
import co.norlera.corpses.placement.PlacementMode;
import co.norlera.corpses.placement.SurfaceHit;
import co.norlera.corpses.placement.SurfaceResolver;
import co.norlera.corpses.storage.PersistedCorpseData;
import co.norlera.corpses.storage.StorageManager;
import co.norlera.corpses.tasks.AnimatedDespawnTask;
import co.norlera.corpses.tasks.DespawnAnimation;
import co.norlera.corpses.tasks.DespawnTask;
import co.norlera.corpses.util.CorpseKeys;
import co.norlera.corpses.util.ItemUtils;
import co.norlera.corpses.util.PDCUtil;
import co.norlera.corpses.util.TextCompat;
import co.norlera.corpses.visual.CorpseVisualMode;
import co.norlera.corpses.visual.mobmodel.MobCorpseVisuals;
import co.norlera.corpses.visual.playermodel.EquipmentSnapshot;
import co.norlera.corpses.visual.playermodel.PlayerModelVisuals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The registries are concurrent collections. The repeating work here is scheduled with the
 * synchronous runTask, runTaskLater and runTaskTimer calls, which Bukkit runs on the main server
 * thread.
 */
public class CorpseManager {

    // Scoreboard tags placed on every corpse anchor.
    private static final String SCOREBOARD_TAG_DEADBODY_CORPSE = "deadbody_corpse";
    /**
     * Both tags are added together by tagCorpseAnchor, which each of the four spawn paths calls
     * right after writing the anchor's corpse marker and corpse id.
     */
    private static final String SCOREBOARD_TAG_DEATHPLUS_CORPSE = "deathplus_corpse";

    /**
     * One probe result for a grounded anchor. location keeps the anchor's X, Z, yaw and pitch with
     * the new height. anchorY is that height (surface plus pose lift plus 0.01), and surfaceY is
     * the raw surface height the resolver found. The fall task compares the anchor's Y with
     * anchorY each tick and finishes by teleporting to location.
     */
    private static final class DynamicGroundTarget {
        final Location location;
        final double anchorY;
        final double surfaceY;

        DynamicGroundTarget(Location location, double anchorY, double surfaceY) {
            this.location = location;
            this.anchorY = anchorY;
            this.surfaceY = surfaceY;
        }
    }

    /**
     * Null anchors are ignored and any failure while tagging is swallowed, so tagging cannot abort
     * a spawn that has already created the entity.
     */
    private void tagCorpseAnchor(ArmorStand anchor) {
        if (anchor == null) return;
        try {
            anchor.addScoreboardTag(SCOREBOARD_TAG_DEADBODY_CORPSE);
            anchor.addScoreboardTag(SCOREBOARD_TAG_DEATHPLUS_CORPSE);
        } catch (Throwable ignored) {}
    }

    private final CorpsesPlugin plugin;
    private final PoseManager poseManager;
    private final StorageManager storage;
    /**
     * Registry of live corpses keyed by the anchor armor stand's UUID, which is also the corpse
     * id. byEntity, byId and the grounding and nameplate tasks look corpses up here, and
     * removeIndexes takes them out.
     */
    private final Map<UUID, Corpse> corpses = new ConcurrentHashMap<>();
    /**
     * Maps each corpse container back to its corpse id, so byInventory can answer for an open
     * inventory view. removeIndexes removes entries by scanning the values.
     */
    private final Map<Inventory, UUID> inventoryIndex = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending DespawnTask per corpse id. scheduleDespawn and
     * scheduleEarlyDespawn cancel the old entry before putting the new one, so rescheduling never
     * leaves two timers for the same corpse.
     */
    private final Map<UUID, BukkitTask> despawnTasks = new ConcurrentHashMap<>();
    private PlayerModelVisuals playerModelVisualService;
    private MobCorpseVisuals mobCorpseVisualService;
    /**
     * Ids whose animated despawn has started. despawn returns early for them, the grounding
     * monitor skips them, and removeIndexes clears the mark when the corpse is finally removed.
     */
    private final Set<UUID> despawning = ConcurrentHashMap.newKeySet();
    /**
     * Ids currently in a dynamic-grounding fall. add() serves as the start guard in
     * startDynamicGroundingFall, and each exit of the fall task removes the id again.
     */
    private final Set<UUID> dynamicGrounding = ConcurrentHashMap.newKeySet();
    /**
     * Shared random source for despawn-animation pools and player-model pose pools.
     */
    private final Random rng = new Random();

    /**
     * Handle for the once-per-second nameplate text refresher, kept so a second start call is
     * ignored.
     */
    private BukkitRunnable nameplateUpdater;
    /**
     * Handle for the one-second grounding timer. The actual check rate is throttled further by
     * nextDynamicGroundingCheckAtMs.
     */
    private BukkitTask dynamicGroundingMonitor;
    /**
     * Wall-clock time in ms before which runDynamicGroundingCheck returns at once. It starts at 0,
     * so the first timer run passes.
     */
    private long nextDynamicGroundingCheckAtMs;
    /**
     * Set once either player-model fallback warning has been logged, so each manager logs at most
     * one of them.
     */
    private boolean warnedPlayerModelUnavailable = false;

    /**
     * Both repeating tasks start from the constructor, before setPlayerModelVisualService and
     * setMobCorpseVisualService can run. The services therefore start out null, and the code that
     * uses them checks for null or wraps the calls in catch blocks.
     */
    public CorpseManager(CorpsesPlugin plugin, PoseManager poseManager, StorageManager storage) {
        this.plugin = plugin;
        this.poseManager = poseManager;
        this.storage = storage;
        startNameplateUpdater();
        startDynamicGroundingMonitor();
    }

    /**
     * The timer fires every 20 ticks after a 40-tick delay, and runDynamicGroundingCheck applies
     * check-interval-ticks on top. An interval below 20 ticks therefore still yields at most one
     * pass per second, while 60 ticks (3000 ms) lets only about every third firing do work.
     * Failures are swallowed and logged only when the debug flag is on.
     */
    private void startDynamicGroundingMonitor() {
        if (dynamicGroundingMonitor != null) return;
        dynamicGroundingMonitor = Bukkit.getScheduler().runTaskTimer(plugin.owningPlugin(), () -> {
            try {
                runDynamicGroundingCheck();
            } catch (Throwable t) {
                if (plugin.getConfig().getBoolean("placement.dynamic-grounding.debug", false)) {
                    plugin.getLogger().warning("[DeadBody] Dynamic grounding check failed: "
                            + t.getClass().getSimpleName() + ": " + t.getMessage());
                }
            }
        }, 40L, 20L); // First pass after two seconds, then once per second; interval is configurable below.
    }

    /**
     * Defaults to off, and any exception while reading the config also counts as off.
     */
    private boolean dynamicGroundingEnabled() {
        try {
            return plugin.getConfig().getBoolean("placement.dynamic-grounding.enabled", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Each pass walks the registered corpses and starts a fall for an anchor that meets all of
     * these: loaded, marked grounded, not already falling or despawning, optionally not being
     * looted, and now hanging at least min-drop-blocks above a surface that resolves.
     */
    private void runDynamicGroundingCheck() {
        if (!dynamicGroundingEnabled()) return;

        long now = System.currentTimeMillis();
        int intervalTicks = Math.max(1, plugin.getConfig().getInt("placement.dynamic-grounding.check-interval-ticks", 20));
        // Ticks become wall-clock ms at 50 ms per tick, so the default 20 ticks gives 1000 ms. The
        // tick count is floored at 1 first.
        long intervalMs = intervalTicks * 50L;
        if (now < nextDynamicGroundingCheckAtMs) return;
        // The next allowed time is stored before the empty-registry check, so even an empty pass
        // uses up its slot.
        nextDynamicGroundingCheckAtMs = now + intervalMs;

        if (corpses.isEmpty()) return;

        boolean pauseOpen = plugin.getConfig().getBoolean("placement.dynamic-grounding.pause-while-container-open", true);

        // Iterates a copied list of the current corpses, so registrations or removals made while
        // this pass runs do not change what it walks.
        for (Corpse corpse : new ArrayList<>(corpses.values())) {
            if (corpse == null) continue;
            UUID corpseId = corpse.getCorpseId();
            if (corpseId == null || dynamicGrounding.contains(corpseId) || despawning.contains(corpseId)) continue;

            // With pause-while-container-open on (the default), a corpse whose container has at
            // least one viewer is skipped for this pass and reconsidered on the next. A failure
            // while reading the viewers does not skip it.
            if (pauseOpen) {
                try {
                    Inventory inv = corpse.getContainer();
                    if (inv != null && !inv.getViewers().isEmpty()) continue;
                } catch (Throwable ignored) {}
            }

            // Bukkit.getEntity finds only loaded entities, so corpses in unloaded chunks are left
            // alone. The grounded test excludes anchors still settling after spawn, because they
            // hold grounded byte 0.
            Entity root = Bukkit.getEntity(corpseId);
            if (!(root instanceof ArmorStand)) continue;
            ArmorStand anchor = (ArmorStand) root;
            if (!anchor.isValid() || !isMarkedGrounded(anchor)) continue;

            DynamicGroundTarget target = resolveDynamicGroundTarget(anchor);
            if (target == null) continue;

            double drop = anchor.getLocation().getY() - target.anchorY;
            // min-drop-blocks is floored at 0.05, the smallest drop resolveDynamicGroundTarget
            // accepts. With the default 0.6, an anchor at Y 70.2 over a target anchorY of 64.01
            // (drop 6.19) starts falling, while one 0.4 above its target does not.
            double minDrop = Math.max(0.05, plugin.getConfig().getDouble("placement.dynamic-grounding.min-drop-blocks", 0.6));
            if (drop < minDrop) continue;

            startDynamicGroundingFall(corpse, anchor, target);
        }
    }

    /**
     * Only a stored byte equal to 1 counts as grounded. A missing key, the value 0, or an
     * exception all read as not grounded.
     */
    private boolean isMarkedGrounded(ArmorStand anchor) {
        if (anchor == null) return false;
        try {
            Byte grounded = PDCUtil.getByte(anchor, CorpsesPlugin.KEY_GROUNDED);
            return grounded != null && grounded == (byte) 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Probes straight down from the anchor's current position and turns the hit into the height
     * the anchor should rest at. It returns null when nothing usable is found or when the needed
     * drop lies outside 0.05 to max-drop-blocks.
     */
    private DynamicGroundTarget resolveDynamicGroundTarget(ArmorStand anchor) {
        if (anchor == null || !anchor.isValid()) return null;
        Location base = anchor.getLocation();
        if (base == null || base.getWorld() == null) return null;

        FileConfiguration cfg = plugin.getConfig();
        double rayStart = Math.max(0.05, cfg.getDouble("placement.dynamic-grounding.ray-start", 0.25));
        double maxDrop = Math.max(1.0, cfg.getDouble("placement.dynamic-grounding.max-drop-blocks", 128.0));
        // The ray is at least max-drop + ray-start + 1 deep, which is 129.25 with the defaults 128
        // and 0.25. A larger configured ray-depth is honoured and a smaller one is raised. The
        // snap limit uses the same sum.
        double rayDepth = Math.max(maxDrop + rayStart + 1.0, cfg.getDouble("placement.dynamic-grounding.ray-depth", maxDrop + rayStart + 1.0));
        double maxSnap = maxDrop + rayStart + 1.0;
        // Fluid surfaces are ignored by default. The final false turns off the resolver's
        // fallback, so only a real hit can produce a target.
        boolean fluids = cfg.getBoolean("placement.dynamic-grounding.allow-fluid-surfaces", false);

        SurfaceHit hit = SurfaceResolver.resolveSurfaceY(
                base,
                rayStart,
                rayDepth,
                maxSnap,
                fluids,
                false
        );
        if (hit == null || hit.resolution == SurfaceHit.Resolution.NONE) return null;

        double lift = dynamicAnchorLift(anchor);
        // Uses the same height formula as applyFinalSnap's surface branch: surface plus lift plus
        // 0.01. For example, surface 64.0 and lift 0.3 give 64.31.
        double anchorY = hit.y + lift + 0.01;
        double drop = base.getY() - anchorY;
        // A drop below 0.05 means the anchor already rests on that surface, and a negative drop
        // means the surface is above it. A drop larger than max-drop-blocks is refused, so the
        // anchor does not chase a surface that far down.
        if (drop < 0.05 || drop > maxDrop) return null;

        Location destination = new Location(base.getWorld(), base.getX(), anchorY, base.getZ(), base.getYaw(), base.getPitch());
        return new DynamicGroundTarget(destination, anchorY, hit.y);
    }

    /**
     * Rebuilds from the anchor's stored data the vertical lift that applyFinalSnap used when the
     * corpse was placed. It adds the locked pose offset and the per-pose player-model lift, clamps
     * that sum to the placement offset range, then adds the player-model offset.y outside the
     * clamp. For example, offset 0.2, pose lift 0.1 and offset.y 0.05 give 0.35. The player-model
     * parts stay 0 when no player-model pose is stored.
     */
    private double dynamicAnchorLift(ArmorStand anchor) {
        FileConfiguration cfg = plugin.getConfig();
        double poseOffsetY = 0.0;
        try {
            Double locked = anchor.getPersistentDataContainer().get(CorpsesPlugin.KEY_POSE_OFFSET, PersistentDataType.DOUBLE);
            if (locked != null) poseOffsetY = locked;
        } catch (Throwable ignored) {}

        double playerPoseLiftY = 0.0;
        double playerModelOffsetY = 0.0;
        try {
            String pmPose = anchor.getPersistentDataContainer().get(CorpseKeys.KEY_PLAYER_MODEL_POSE, PersistentDataType.STRING);
            if (pmPose != null && !pmPose.isBlank()) {
                String key = pmPose.trim().toUpperCase(Locale.ROOT);
                playerPoseLiftY = cfg.getDouble("visuals.player-model.pose-offsets." + key, 0.0);
                playerModelOffsetY = cfg.getDouble("visuals.player-model.offset.y", 0.0);
            }
        } catch (Throwable ignored) {}

        return clamp(poseOffsetY + playerPoseLiftY,
                cfg.getDouble("placement.clamp-y-offset-min", -3.0),
                cfg.getDouble("placement.clamp-y-offset-max", 3.0)) + playerModelOffsetY;
    }

    /**
     * Moves a grounded anchor down to a new surface by teleporting it in accelerating steps
     * instead of using entity gravity. Its followers and any rendered player model are carried
     * along.
     */
    private void startDynamicGroundingFall(Corpse corpse, ArmorStand anchor, DynamicGroundTarget initialTarget) {
        if (corpse == null || anchor == null || initialTarget == null) return;
        UUID corpseId = corpse.getCorpseId();
        // add() returns false when a fall for this id is already running, so the monitor cannot
        // start a second task on the same anchor.
        if (corpseId == null || !dynamicGrounding.add(corpseId)) return;

        // With gravity off and velocity zero, the scripted teleports below are the only motion.
        // Grounded byte 0 makes the monitor skip this anchor and keeps the restarted followers
        // moving until completion sets it back to 1.
        try {
            anchor.setGravity(false);
            anchor.setVelocity(new Vector(0, 0, 0));
            anchor.getPersistentDataContainer().set(CorpsesPlugin.KEY_GROUNDED, PersistentDataType.BYTE, (byte) 0);
        } catch (Throwable ignored) {}

        // Keep decorative entities glued to the same logical anchor while the physical body falls.
        restartLinkedEntityFollowers(corpse, anchor);
        // For player-model corpses, the render service gets the same preparation call that despawn
        // makes before an animation starts moving the anchor.
        if (isPlayerModelCorpse(corpse)) {
            try {
                if (playerModelVisualService != null) {
                    playerModelVisualService.prepareAnimatedDespawn(corpseId, anchor);
                }
            } catch (Throwable ignored) {}
        }

        // Fall tuning is read once per fall: acceleration is at least 0, the per-tick cap at least
        // 0.05, and the tick limit at least 1.
        double acceleration = Math.max(0.0, plugin.getConfig().getDouble("placement.dynamic-grounding.acceleration-blocks-per-tick", 0.08));
        double maxStep = Math.max(0.05, plugin.getConfig().getDouble("placement.dynamic-grounding.max-blocks-per-tick", 0.75));
        int maxTicks = Math.max(1, plugin.getConfig().getInt("placement.dynamic-grounding.max-fall-ticks", 240));
        boolean retarget = plugin.getConfig().getBoolean("placement.dynamic-grounding.retarget-during-fall", true);

        new BukkitRunnable() {
            int ticks = 0;
            // Worked example with the defaults: speed 0.12 grows by 0.08 before each step, so the
            // steps run 0.20, 0.28 and so on, reaching the 0.75 cap on the eighth tick. A
            // 6.19-block drop is covered in 12 steps and finished on the following run.
            double velocity = Math.max(0.05, plugin.getConfig().getDouble("placement.dynamic-grounding.initial-blocks-per-tick", 0.12));
            DynamicGroundTarget target = initialTarget;

            @Override
            public void run() {
                try {
                    // Stops without snapping when the anchor is gone or the corpse has left the
                    // registry. The guard id is cleared, so nothing else waits on it.
                    if (!anchor.isValid() || !corpses.containsKey(corpseId)) {
                        dynamicGrounding.remove(corpseId);
                        cancel();
                        return;
                    }

                    // Every fifth tick, starting with the first run, the surface is probed again,
                    // so a block placed or broken mid-fall moves the goal. A null probe, such as
                    // once the anchor is within 0.05 of the surface, keeps the previous target.
                    if (retarget && (ticks % 5 == 0)) {
                        DynamicGroundTarget updated = resolveDynamicGroundTarget(anchor);
                        if (updated != null) target = updated;
                    }

                    Location loc = anchor.getLocation();
                    if (loc == null || loc.getWorld() == null) {
                        dynamicGrounding.remove(corpseId);
                        cancel();
                        return;
                    }

                    double remaining = loc.getY() - target.anchorY;
                    // The fall ends within 0.03 of the target or after max-fall-ticks. Either way
                    // completeDynamicGroundingFall teleports straight to the target, so a
                    // timed-out fall jumps the remaining distance instead of stopping in mid-air.
                    if (remaining <= 0.03 || ticks >= maxTicks) {
                        completeDynamicGroundingFall(corpse, anchor, target);
                        dynamicGrounding.remove(corpseId);
                        cancel();
                        return;
                    }

                    velocity = Math.min(maxStep, velocity + acceleration);
                    // The step never goes past the target height, so the last step is shortened to
                    // land exactly on it.
                    double nextY = Math.max(target.anchorY, loc.getY() - velocity);
                    Location next = new Location(loc.getWorld(), loc.getX(), nextY, loc.getZ(), loc.getYaw(), loc.getPitch());
                    anchor.teleport(next);
                    // The player model is moved here after the anchor. Linked display entities are
                    // moved by their own follower tasks.
                    movePlayerModelVisual(corpse, anchor);
                    ticks++;
                } catch (Throwable t) {
                    // On any failure the grounded byte goes back to 1. That stops the followers
                    // and lets the monitor try this anchor again on a later pass.
                    dynamicGrounding.remove(corpseId);
                    try { anchor.getPersistentDataContainer().set(CorpsesPlugin.KEY_GROUNDED, PersistentDataType.BYTE, (byte) 1); } catch (Throwable ignored) {}
                    if (plugin.getConfig().getBoolean("placement.dynamic-grounding.debug", false)) {
                        plugin.getLogger().warning("[DeadBody] Dynamic grounding fall failed: "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
                    }
                    cancel();
                }
            }
        }.runTaskTimer(plugin.owningPlugin(), 1L, 1L);
    }

    /**
     * Puts the anchor exactly on the target and marks it grounded again, which ends the follower
     * tasks after their next move. It then updates the record, renders the mob or player visuals
     * again at the new spot, and asks storage to save.
     */
    private void completeDynamicGroundingFall(Corpse corpse, ArmorStand anchor, DynamicGroundTarget target) {
        if (corpse == null || anchor == null || target == null) return;
        try {
            anchor.teleport(target.location);
            anchor.setVelocity(new Vector(0, 0, 0));
            anchor.setGravity(false);
            anchor.getPersistentDataContainer().set(CorpsesPlugin.KEY_GROUNDED, PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {}

        // Each follow-up step is wrapped on its own, so a failure in one still lets the save
        // request run.
        try { corpse.setLocation(anchor.getLocation()); } catch (Throwable ignored) {}
        try { applyMobCorpseVisualsIfNeeded(anchor); } catch (Throwable ignored) {}
        if (isPlayerModelCorpse(corpse)) {
            try {
                if (playerModelVisualService != null) {
                    playerModelVisualService.ensureRendered(corpse.getCorpseId(), anchor);
                }
            } catch (Throwable ignored) {}
        }
        try { storage.requestSave(); } catch (Throwable ignored) {}
    }

    /**
     * Followers stop once an anchor is grounded, so a new fall needs new ones. Each of the three
     * child ids recorded on the Corpse gets a follower that keeps its current offset from the
     * anchor.
     */
    private void restartLinkedEntityFollowers(Corpse corpse, ArmorStand anchor) {
        if (corpse == null || anchor == null) return;
        Location base = anchor.getLocation();
        followExistingChild(anchor, corpse.getNameplateId(), base);
        followExistingChild(anchor, corpse.getDisplayMarkerId(), base);
        followExistingChild(anchor, corpse.getInteractionId(), base);
    }

    /**
     * The offset is measured from the child's present position, so a nameplate standing 1.0 above
     * the anchor stays 1.0 above it during the fall. Missing, invalid or other-world children are
     * skipped.
     */
    private void followExistingChild(ArmorStand anchor, UUID childId, Location anchorLoc) {
        if (anchor == null || childId == null || anchorLoc == null) return;
        Entity child = Bukkit.getEntity(childId);
        if (child == null || !child.isValid()) return;
        Location childLoc = child.getLocation();
        if (childLoc == null || childLoc.getWorld() == null || !Objects.equals(childLoc.getWorld(), anchorLoc.getWorld())) return;
        startAnchorFollowUntilGrounded(anchor, child, childLoc.getX() - anchorLoc.getX(), childLoc.getY() - anchorLoc.getY(), childLoc.getZ() - anchorLoc.getZ());
    }

    /**
     * Compares the stored visual-mode name case-insensitively. A null mode counts as not a player
     * model.
     */
    private boolean isPlayerModelCorpse(Corpse corpse) {
        if (corpse == null || corpse.getVisualMode() == null) return false;
        return "PLAYER_MODEL".equalsIgnoreCase(corpse.getVisualMode());
    }

    /**
     * Only player-model corpses with a render service set are moved. Failures are swallowed so the
     * fall tick continues.
     */
    private void movePlayerModelVisual(Corpse corpse, ArmorStand anchor) {
        if (!isPlayerModelCorpse(corpse) || playerModelVisualService == null) return;
        try {
            playerModelVisualService.moveRendered(corpse.getCorpseId(), anchor.getLocation());
        } catch (Throwable ignored) {}
    }

    /**
     * Defaults to enabled, and a config read failure also counts as enabled.
     */
    private boolean corpseScaleEnabled() {
        try {
            return plugin.getConfig().getBoolean("visuals.scale.enabled", true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Bounds come from visuals.scale.clamp-min and clamp-max, 0.25 and 4.0 by default. A
     * non-finite or non-positive min becomes 0.01, such a max becomes 1.0, and a max below min is
     * raised to it.
     */
    private double clampCorpseScale(double scale) {
        double min = 0.25;
        double max = 4.0;
        try {
            min = plugin.getConfig().getDouble("visuals.scale.clamp-min", min);
            max = plugin.getConfig().getDouble("visuals.scale.clamp-max", max);
        } catch (Throwable ignored) {
        }
        if (!Double.isFinite(min) || min <= 0.0) min = 0.01;
        if (!Double.isFinite(max) || max <= 0.0) max = 1.0;
        if (max < min) max = min;

        // A non-finite or non-positive scale returns 1.0, not the minimum. Any other value is
        // clamped, so 6.0 gives 4.0 and 0.1 gives 0.25 with the default bounds.
        if (!Double.isFinite(scale) || scale <= 0.0) return 1.0;
        if (scale < min) return min;
        if (scale > max) return max;
        return scale;
    }

    /**
     * Reads the entity's current scale attribute value, which includes modifiers, and clamps it.
     * The result is 1.0 when scaling is disabled, there is no entity, the attribute constant is
     * missing, or the entity has no attribute instance.
     */
    private double resolveEntityScale(LivingEntity entity) {
        if (!corpseScaleEnabled()) return 1.0;
        if (entity == null) return 1.0;

        double scale = 1.0;
        try {
            Attribute scaleAttr = null;
            try {
                // The attribute is looked up by constant name inside its own catch, so a server
                // API without that name leaves scaleAttr null instead of failing the spawn.
                scaleAttr = Attribute.valueOf("GENERIC_SCALE");
            } catch (Throwable ignored) {
                scaleAttr = null;
            }
            if (scaleAttr != null) {
                AttributeInstance inst = entity.getAttribute(scaleAttr);
                if (inst != null) scale = inst.getValue();
            }
        } catch (Throwable ignored) {
        }
        return clampCorpseScale(scale);
    }

    /**
     * Writes the clamped scale as the attribute's base value on the given entity, here the anchor
     * stand. Nothing changes when scaling is disabled or the attribute cannot be found.
     */
    private void applyScaleToLivingEntity(LivingEntity entity, double scale) {
        if (!corpseScaleEnabled()) return;
        if (entity == null) return;
        scale = clampCorpseScale(scale);

        try {
            Attribute scaleAttr = null;
            try {
                scaleAttr = Attribute.valueOf("GENERIC_SCALE");
            } catch (Throwable ignored) {
                scaleAttr = null;
            }
            if (scaleAttr == null) return;

            AttributeInstance inst = entity.getAttribute(scaleAttr);
            if (inst != null) inst.setBaseValue(scale);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The clamped scale is kept on the anchor, so nameplate, item display and hitbox sizing can
     * read it back through readCorpseScale without the original entity.
     */
    private void storeCorpseScale(ArmorStand anchor, double scale) {
        if (anchor == null) return;
        try {
            anchor.getPersistentDataContainer().set(CorpseKeys.KEY_CORPSE_SCALE, PersistentDataType.DOUBLE, clampCorpseScale(scale));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Missing, non-finite or non-positive stored values read as 1.0. A valid value is clamped
     * again, so narrower bounds set after the corpse was stored still apply.
     */
    private double readCorpseScale(ArmorStand anchor) {
        if (anchor == null) return 1.0;
        try {
            Double d = anchor.getPersistentDataContainer().get(CorpseKeys.KEY_CORPSE_SCALE, PersistentDataType.DOUBLE);
            if (d != null && Double.isFinite(d) && d > 0) return clampCorpseScale(d);
        } catch (Throwable ignored) {
        }
        return 1.0;
    }

    /**
     * Each of these four flags defaults to true. They decide whether the corpse scale multiplies,
     * in order, the item display size, the nameplate text size, the interaction hitbox size and
     * the nameplate offsets. A config failure also reads as true.
     */
    private boolean scaleAppliesToItemDisplay() {
        try { return plugin.getConfig().getBoolean("visuals.scale.apply-to.item-display", true); } catch (Throwable ignored) { return true; }
    }

    private boolean scaleAppliesToNameplate() {
        try { return plugin.getConfig().getBoolean("visuals.scale.apply-to.nameplate", true); } catch (Throwable ignored) { return true; }
    }

    private boolean scaleAppliesToInteraction() {
        try { return plugin.getConfig().getBoolean("visuals.scale.apply-to.interaction", true); } catch (Throwable ignored) { return true; }
    }

    private boolean scaleAppliesToNameplateOffsets() {
        try { return plugin.getConfig().getBoolean("visuals.scale.nameplate-offsets", true); } catch (Throwable ignored) { return true; }
    }

    /**
     * Set after construction. Until then, or if it is never set, player-model corpses fall back as
     * resolveVisualMode and spawnNonArmorStandVisual decide.
     */
    public void setPlayerModelVisualService(PlayerModelVisuals service) {
        this.playerModelVisualService = service;
    }

    /**
     * Set after construction. While it is null, mob corpses use their configured visual mode
     * instead of a disguise, and applyMobCorpseVisualsIfNeeded does nothing.
     */
    public void setMobCorpseVisualService(MobCorpseVisuals service) {
        this.mobCorpseVisualService = service;
    }

    /**
     * The stand must not be null. The lookup uses its own UUID, so only the anchor resolves, while
     * child entities such as the item display return null.
     */
    public Corpse byEntity(ArmorStand as) {
        UUID id = as.getUniqueId();
        return corpses.get(id);
    }

    public Corpse byId(UUID corpseId) { return corpses.get(corpseId); }

    /** True when as many corpses as max-corpses already stand. */
    public boolean isAtMaxCorpses() { return corpses.size() >= plugin.getConfig().getInt("max-corpses", 150); }

    /**
     * Returns null for inventories never indexed here or already removed by removeIndexes. It also
     * returns null when the id is still indexed but the corpse entry is gone.
     */
    public Corpse byInventory(Inventory inv) {
        UUID id = inventoryIndex.get(inv);
        return id == null ? null : corpses.get(id);
    }

    /**
     * lifetime-minutes is floored at 1. With the default 10, the expiry is now + 600,000 ms.
     */
    private long calcExpiryMs() {
        long minutes = Math.max(1, plugin.getConfig().getInt("lifetime-minutes", 10));
        return System.currentTimeMillis() + minutes * 60_000L;
    }

    /**
     * Same as the four-argument form with no death context, which choosePoseForDeath receives as
     * null.
     */
    public Corpse spawnCorpse(Player dead, Inventory container, Location deathLoc) {
        return spawnCorpse(dead, container, deathLoc, null);
    }

    /**
     * Builds a corpse for a player who just died. It picks the pose and visual mode, spawns and
     * tags the anchor, and dresses it for the visual mode. It then registers the record and
     * container and schedules both placement and despawn.
     */
    public Corpse spawnCorpse(Player dead, Inventory container, Location deathLoc, DeathContext ctx) {
        // The anchor starts placement.prelim-rise blocks above the death point (default 0.25). Its
        // final height is decided later by applyFinalSnap, which probes from wherever the stand is
        // at that moment.
        Location prelim = deathLoc.clone().add(0, plugin.getConfig().getDouble("placement.prelim-rise", 0.25), 0);
        FileConfiguration cfg = plugin.getConfig();
        String modeStr = cfg.getString("placement.mode", "SNAP_TO_SURFACE");
        PlacementMode mode;
        // An unknown placement mode name falls back to SNAP_TO_SURFACE instead of failing the
        // spawn.
        try { mode = PlacementMode.valueOf(modeStr.toUpperCase()); } catch (Exception e) { mode = PlacementMode.SNAP_TO_SURFACE; }

        // The pose is chosen first because a pose can carry its own visual mode. Its Y offset only
        // counts for ARMOR_STAND, and a client pose is only resolved for PLAYER_MODEL.
        PoseManager.Pose chosenPose = poseManager != null ? poseManager.choosePoseForDeath(ctx) : null;
        CorpseVisualMode visualMode = resolveVisualMode(cfg, chosenPose);
        double poseYOffset = (visualMode == CorpseVisualMode.ARMOR_STAND && chosenPose != null) ? chosenPose.yOffset : 0.0;
        String resolvedPlayerPose = visualMode == CorpseVisualMode.PLAYER_MODEL ? resolvePlayerModelPose(cfg, chosenPose) : null;

        // Water sinking takes priority over the configured mode when either the death block or the
        // block at the raised spawn point is water-like.
        boolean waterSink = cfg.getBoolean("placement.water-sink.enabled", true)
                && (isWaterLike(deathLoc) || isWaterLike(prelim));
        // Entity gravity is switched on only for a normal fall. Water sinking and the other modes
        // move the stand by teleport instead.
        boolean fallToGround = (mode == PlacementMode.FALL_TO_GROUND) && !waterSink;

        ArmorStand as = prelim.getWorld().spawn(prelim, ArmorStand.class, stand -> {
            stand.setArms(true);
            stand.setBasePlate(false);
            stand.setGravity(fallToGround);
            stand.setInvulnerable(true);
            stand.setPersistent(true);
            stand.setSilent(true);
            stand.setCanPickupItems(false);
            stand.setRemoveWhenFarAway(false);
        });

        // Grounded starts at 0, so followers spawned below keep following and the grounding
        // monitor ignores the stand until finalizePlacement sets it to 1.
        try { as.getPersistentDataContainer().set(CorpsesPlugin.KEY_GROUNDED, PersistentDataType.BYTE, (byte) 0); } catch (Throwable ignored) {}

        // The placement tasks first run one tick later. Everything this method still writes
        // (persistent-data keys, registry entry, unlock time) is therefore in place when
        // finalizePlacement reads it.
        if (waterSink) {
            startWaterSink(as, deathLoc, chosenPose, poseYOffset);
        } else if (mode == PlacementMode.FALL_TO_GROUND) {
            new BukkitRunnable() {
                int t = 0;
                @Override public void run() {
                    if (!as.isValid()) { cancel(); return; }
                    // fall-timeout-ticks is read again on each run. With the default 100,
                    // finalizePlacement runs once the stand reports it is on the ground, or on
                    // about the 101st run, whichever comes first.
                    if (t++ >= cfg.getInt("placement.fall-timeout-ticks", 100) || as.isOnGround()) {
                        finalizePlacement(as, deathLoc, chosenPose, poseYOffset);
                        cancel();
                    }
                }
            }.runTaskTimer(plugin.owningPlugin(), 1L, 1L);
        } else {
            // Other modes settle after a single tick, and only if the stand still exists then.
            Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), () -> {
                if (!as.isValid()) return;
                finalizePlacement(as, deathLoc, chosenPose, poseYOffset);
            }, 1L);
        }

        // The anchor is marked as a corpse and given its own UUID as corpse id. despawnNow later
        // matches on exactly these two keys.
        PDCUtil.setByte(as, CorpsesPlugin.KEY_IS_CORPSE, (byte) 1);
        UUID id = as.getUniqueId();
        PDCUtil.setUUID(as, CorpsesPlugin.KEY_CORPSE_ID, id);
        tagCorpseAnchor(as);

        // Corpse scale (player)
        double corpseScale = resolveEntityScale(dead);
        // The stored scale is what the nameplate and item display code read later. The same
        // clamped value is applied to the anchor's own scale attribute.
        storeCorpseScale(as, corpseScale);
        applyScaleToLivingEntity(as, corpseScale);

        // The pose offset is written even when it is 0, so applyFinalSnap and dynamicAnchorLift
        // find a locked value. Those methods use the player-model pose key to decide whether
        // player-model offsets and rotation apply.
        try {
            as.getPersistentDataContainer().set(CorpseKeys.KEY_VISUAL_MODE, PersistentDataType.STRING, visualMode.name());
            as.getPersistentDataContainer().set(CorpseKeys.KEY_OWNER_NAME, PersistentDataType.STRING, dead.getName());
            if (chosenPose != null && chosenPose.name != null) {
                as.getPersistentDataContainer().set(CorpsesPlugin.KEY_POSE_NAME, PersistentDataType.STRING, chosenPose.name);
            }
            as.getPersistentDataContainer().set(CorpsesPlugin.KEY_POSE_OFFSET, PersistentDataType.DOUBLE, poseYOffset);
            if (resolvedPlayerPose != null && !resolvedPlayerPose.isBlank()) {
                as.getPersistentDataContainer().set(CorpseKeys.KEY_PLAYER_MODEL_POSE, PersistentDataType.STRING, resolvedPlayerPose);
            }
        } catch (Throwable ignored) {}

        long now = System.currentTimeMillis();
        // open-delay-seconds is floored at 0, so 5 gives now + 5000 ms. applyFinalSnap may move
        // this later when the corpse lands.
        long fixedDelayMs = Math.max(0, plugin.getConfig().getLong("interaction.open-delay-seconds", 0L)) * 1000L;
        long unlockAt = now + fixedDelayMs;
        try {
            as.getPersistentDataContainer().set(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG, unlockAt);
        } catch (Throwable ignored) {}

        // Non-armor-stand modes use the anchor as a hidden or bare carrier. Only the player-model
        // mode can keep it visible, and only when the LibsDisguises renderer is in use.
        if (visualMode != CorpseVisualMode.ARMOR_STAND) {
            boolean hideAnchor = true;
            // With the LibsDisguises renderer the PLAYER_MODEL anchor stays visible.
            if (visualMode == CorpseVisualMode.PLAYER_MODEL) {
                hideAnchor = shouldHideAnchorForPlayerModel();
            }
            boolean showFallingGear = false;
            if (visualMode == CorpseVisualMode.PLAYER_MODEL && !hideAnchor) {
                showFallingGear = cfg.getBoolean("visuals.player-model.falling-visual.enabled", true);
            }

            try { as.setVisible(!hideAnchor); } catch (Throwable ignored) {}
            try { as.setBasePlate(false); } catch (Throwable ignored) {}

            // A player-model anchor gets arms and the dead player's gear whether or not it is
            // hidden. Any other non-armor-stand mode loses its arms and all six equipment slots.
            if (visualMode == CorpseVisualMode.PLAYER_MODEL) {
                try { as.setArms(true); } catch (Throwable ignored) {}
                applyFallingVisualGear(as, dead);
            } else if (!showFallingGear) {
                try { as.setArms(false); } catch (Throwable ignored) {}
                try {
                    if (as.getEquipment() != null) {
                        as.getEquipment().setHelmet(null);
                        as.getEquipment().setChestplate(null);
                        as.getEquipment().setLeggings(null);
                        as.getEquipment().setBoots(null);
                        as.getEquipment().setItemInMainHand(null);
                        as.getEquipment().setItemInOffHand(null);
                    }
                } catch (Throwable ignored) {}
            } else {
                try { as.setArms(true); } catch (Throwable ignored) {}
                applyFallingVisualGear(as, dead);
            }
        }

        // The helmet slot shows a generated head item, not the player's helmet. Armor pieces and
        // held items are cloned from the player inventory, so the stand keeps its own copies.
        if (visualMode == CorpseVisualMode.ARMOR_STAND) {
            if (plugin.getConfig().getBoolean("display-items.helmet.enabled", true)) {
                ItemStack head = createHeadItem(dead);
                if (head != null && head.getType() != Material.AIR) as.getEquipment().setHelmet(head);
            }

            PlayerInventory pinv = dead.getInventory();

            if (plugin.getConfig().getBoolean("display-items.chestplate", true) && pinv.getChestplate() != null) {
                as.getEquipment().setChestplate(pinv.getChestplate().clone());
            }
            if (plugin.getConfig().getBoolean("display-items.leggings", true) && pinv.getLeggings() != null) {
                as.getEquipment().setLeggings(pinv.getLeggings().clone());
            }
            if (plugin.getConfig().getBoolean("display-items.boots", true) && pinv.getBoots() != null) {
                as.getEquipment().setBoots(pinv.getBoots().clone());
            }

            ItemStack main = null, off = null;
            String rightSource = plugin.getConfig().getString("display-items.right-hand.source", "selecteditem");
            String offSource = plugin.getConfig().getString("display-items.off-hand.source", "offhand");
            if (plugin.getConfig().getBoolean("display-items.right-hand.enabled", true)) {
                // ItemUtils.selectDisplayItem decides which items count as right-hand and off-hand
                // display items, using the configured source names.
                main = ItemUtils.selectDisplayItem(pinv, rightSource);
            }
            if (plugin.getConfig().getBoolean("display-items.off-hand.enabled", true)) {
                off = ItemUtils.selectDisplayItem(pinv, offSource);
            }
            if (main != null) as.getEquipment().setItemInMainHand(main.clone());
            if (off != null) as.getEquipment().setItemInOffHand(off.clone());
        }

        // Each optional setter is wrapped separately, so a failure in one leaves the others
        // applied. The creation time and the lifetime-based expiry are fixed here.
        Corpse corpse = new Corpse(id, dead.getUniqueId(), dead.getName(), as.getWorld(), System.currentTimeMillis(), calcExpiryMs());
        corpse.setContainer(container);
        try { corpse.setCorpseScale(corpseScale); } catch (Throwable ignored) {}
        try { corpse.setLocation(as.getLocation()); } catch (Throwable ignored) {}
        try { corpse.setVisualMode(visualMode.name()); } catch (Throwable ignored) {}
        try { corpse.setPoseName(chosenPose == null ? null : chosenPose.name); } catch (Throwable ignored) {}
        try { corpse.setPoseYOffset(poseYOffset); } catch (Throwable ignored) {}
        try { corpse.setPlayerModelPose(resolvedPlayerPose); } catch (Throwable ignored) {}
        try { corpse.setUnlockAtEpochMs(unlockAt); } catch (Throwable ignored) {}
        // The snapshot is taken from what the stand actually wears after the branches above, with
        // AIR turned into null by cloneOrNull.
        try {
            if (as.getEquipment() != null) {
                corpse.setEquipmentSnapshot(
                    cloneOrNull(as.getEquipment().getHelmet()),
                    cloneOrNull(as.getEquipment().getChestplate()),
                    cloneOrNull(as.getEquipment().getLeggings()),
                    cloneOrNull(as.getEquipment().getBoots()),
                    cloneOrNull(as.getEquipment().getItemInMainHand()),
                    cloneOrNull(as.getEquipment().getItemInOffHand())
                );
            }
        } catch (Throwable ignored) {}

        // The container mapping lets byInventory resolve this corpse from an open inventory view.
        corpses.put(id, corpse);
        inventoryIndex.put(container, id);
        // After registering, so spawnItemDisplayVisual records the marker and interaction ids.
        spawnNonArmorStandVisual(as, visualMode, chosenPose, dead);

        try { storage.requestSave(); } catch (Throwable ignored) {}

        // The newer despawn.empty-auto-remove key falls back to the older despawn-on-empty key,
        // default true. An empty container then shortens the expiry to the grace period instead of
        // the full lifetime. The grace is at least 1 s and 3 s by default.
        boolean autoRemoveEmpty = cfg.getBoolean("despawn.empty-auto-remove", cfg.getBoolean("despawn-on-empty", true));
        boolean empty = ItemUtils.isEmpty(container);
        if (autoRemoveEmpty && empty) {
            long graceS = Math.max(1L, cfg.getLong("despawn.empty-grace-seconds", 3L));
            long newExp = System.currentTimeMillis() + graceS * 1000L;
            corpse.setExpiresAtEpochMs(newExp);
        }
        // The expiry is copied to the anchor only after the empty-container override, so the
        // stored value matches the one scheduleDespawn uses.
        try { as.getPersistentDataContainer().set(CorpsesPlugin.KEY_EXPIRES_AT, PersistentDataType.LONG, corpse.getExpiresAtEpochMs()); } catch (Throwable ignored) {}

        // The nameplate is spawned after the expiry is final because it seeds its countdown text
        // from it.
        scheduleDespawn(corpse);
        maybeSpawnNameplate(corpse, as);

        if (plugin.getConfig().getBoolean("debug.log-spawns", false))
            plugin.getLogger().info("Spawned corpse for " + dead.getName() + " at " + deathLoc);

        return corpse;
    }

    /**
     * Returns null for null, for AIR, or for any item that throws while being inspected or cloned,
     * so equipment snapshots never hold AIR stacks.
     */
    private static ItemStack cloneOrNull(ItemStack it) {
        try {
            if (it == null) return null;
            if (it.getType() == Material.AIR) return null;
            return it.clone();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A failure inside the pose is swallowed, so restoring a corpse continues without it.
     */
    private void applyArmorStandPose(ArmorStand stand, PoseManager.Pose pose) {
        if (stand == null || pose == null) {
            return;
        }
        try {
            pose.apply(stand);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a corpse that holds a killed mob's drops. It returns null when mob corpses are off,
     * the entity is a player or one of the entity kinds this class spawns for corpses, the type is
     * filtered out, or there are no drops and empty corpses are not allowed.
     */
    public Corpse spawnMobCorpse(LivingEntity mob, List<ItemStack> drops) {
        if (mob == null) return null;
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("mob-corpses.enabled", false)) return null;
        boolean useDisguise = cfg.getBoolean("mob-corpses.disguise.enabled", true)
                && mobCorpseVisualService != null
                && mobCorpseVisualService.isAvailable();
        if (mob instanceof Player) return null;
        if (mob instanceof ArmorStand) return null;
        if (mob instanceof Interaction) return null;
        if (mob instanceof TextDisplay) return null;
        if (mob instanceof ItemDisplay) return null;
        EntityType mobType = mob.getType();

        // The allow list is read from allowed-types, falling back to allow-types when that is
        // empty. The deny list is checked first, so a type on both lists is refused, and an empty
        // allow list admits every type not denied. Matching is case-insensitive against the
        // EntityType name.
        List<String> allow = cfg.getStringList("mob-corpses.allowed-types");
        if (allow == null || allow.isEmpty()) {
            allow = cfg.getStringList("mob-corpses.allow-types");
        }
        List<String> deny = cfg.getStringList("mob-corpses.deny-types");
        if (deny != null && !deny.isEmpty() && deny.stream().anyMatch(n -> n != null && n.equalsIgnoreCase(mobType.name()))) {
            return null;
        }
        if (allow != null && !allow.isEmpty() && allow.stream().noneMatch(n -> n != null && n.equalsIgnoreCase(mobType.name()))) {
            return null;
        }

        // With spawn-when-empty off (the default), a null or empty drop list creates nothing.
        boolean spawnWhenEmpty = cfg.getBoolean("mob-corpses.spawn-when-empty", false);
        if (!spawnWhenEmpty && (drops == null || drops.isEmpty())) return null;

        Location deathLoc = mob.getLocation();
        if (deathLoc == null || deathLoc.getWorld() == null) return null;

        CorpseVisualMode visualMode = CorpseVisualMode.parse(
                cfg.getString("mob-corpses.visual-mode", "ITEM_DISPLAY"),
                CorpseVisualMode.ITEM_DISPLAY);
        // When the disguise service is available, ARMOR_STAND is forced whatever visual mode is
        // configured; the configured mode otherwise defaults to ITEM_DISPLAY.
        if (useDisguise) {
            visualMode = CorpseVisualMode.ARMOR_STAND;
        }
        // PLAYER_MODEL is player-only.
        if (visualMode == CorpseVisualMode.PLAYER_MODEL) {
            visualMode = CorpseVisualMode.ITEM_DISPLAY;
        }
        DeathContext ctx = DeathContext.from(mob.getLastDamageCause());
        PoseManager.Pose poseFromContext = poseManager.choosePoseForDeath(ctx, visualMode);
        // A disguised corpse gets no pose. Otherwise the death-context pose is used, with
        // choosePose for the visual mode as the fallback.
        PoseManager.Pose chosenPose = useDisguise ? null : (poseFromContext != null ? poseFromContext : poseManager.choosePose(visualMode));

        double corpseScale = resolveEntityScale(mob);
        MythicMobInfo mythicInfo = plugin.getMythicMobsHook() != null
            ? plugin.getMythicMobsHook().getMobInfo(mob)
                : null;
        String title = resolveMobCorpseTitle(mob, mythicInfo);
        // The container is fixed at 54 slots. Drops that do not fit fall naturally at the death
        // point, so 60 non-stacking drops leave 6 on the ground.
        Inventory container = Bukkit.createInventory(null, 54, plugin.formatMobTitle(title));
        if (drops != null) {
            for (ItemStack item : drops) {
                if (item == null || item.getType() == Material.AIR) continue;
                Map<Integer, ItemStack> leftover = container.addItem(item);
                if (leftover != null && !leftover.isEmpty()) {
                    for (ItemStack l : leftover.values()) {
                        if (l == null || l.getType() == Material.AIR) continue;
                        deathLoc.getWorld().dropItemNaturally(deathLoc, l);
                    }
                }
            }
        }

        double prelimRise = cfg.getDouble("placement.prelim-rise", 0.25);
        Location prelim = deathLoc.clone().add(0, prelimRise, 0);
        // The anchor spawns invisible with gravity. The placement branch below sets gravity again
        // to match the chosen mode.
        ArmorStand as = prelim.getWorld().spawn(prelim, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setGravity(true);
            stand.setPersistent(true);
            stand.setRemoveWhenFarAway(false);
            stand.setCollidable(false);
            stand.setCustomNameVisible(false);
            stand.setBasePlate(false);
            stand.setArms(false);
        });

        UUID id = as.getUniqueId();
        PersistentDataContainer pdc = as.getPersistentDataContainer();
        PDCUtil.setByte(as, CorpsesPlugin.KEY_IS_CORPSE, (byte) 1);
        PDCUtil.setUUID(as, CorpsesPlugin.KEY_CORPSE_ID, id);
        tagCorpseAnchor(as);
        try { pdc.set(CorpsesPlugin.KEY_OWNER_NAME, PersistentDataType.STRING, title); } catch (Throwable ignored) {}
        try { pdc.set(CorpsesPlugin.KEY_VISUAL_MODE, PersistentDataType.STRING, visualMode.name()); } catch (Throwable ignored) {}
        // This mob-type key is written without a catch. It is what later marks the stand as a mob
        // corpse for applyMobCorpseVisualsIfNeeded and ensureMobInteractionHitbox.
        pdc.set(CorpseKeys.KEY_MOB_TYPE, PersistentDataType.STRING, mob.getType().name());
        storeMobModelMetadata(mob, as, mythicInfo);
        if (chosenPose != null && chosenPose.name != null) {
            try { pdc.set(CorpsesPlugin.KEY_POSE_NAME, PersistentDataType.STRING, chosenPose.name); } catch (Throwable ignored) {}
        }

        // Mob corpses use corpse.unlock-delay-seconds, not the player open delay. A value of 0 or
        // less writes no key and leaves the unlock time at 0, while 5 gives now + 5000 ms.
        int unlockDelaySeconds = cfg.getInt("corpse.unlock-delay-seconds", 0);
        long unlockAt = unlockDelaySeconds > 0 ? System.currentTimeMillis() + unlockDelaySeconds * 1000L : 0;
        if (unlockAt > 0) {
            try { pdc.set(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG, unlockAt); } catch (Throwable ignored) {}
        }

        storeCorpseScale(as, corpseScale);
        applyScaleToLivingEntity(as, corpseScale);

        Corpse corpse = new Corpse(id, mob.getUniqueId(), title, as.getWorld(),
            System.currentTimeMillis(), calcExpiryMs());
        corpse.setMobType(mob.getType().name());
        corpse.setContainer(container);
        inventoryIndex.put(container, id);
        corpse.setVisualMode(visualMode.name());
        corpse.setPoseName(chosenPose != null ? chosenPose.name : null);
        // The pose offset counts only for an undisguised armor stand pose. A disguise replaces it
        // with mob-corpses.disguise.y-offset, which placement then reads through
        // corpse.getPoseYOffset.
        corpse.setPoseYOffset(visualMode == CorpseVisualMode.ARMOR_STAND && chosenPose != null ? chosenPose.yOffset : 0.0);
        if (useDisguise) {
            corpse.setPoseYOffset(cfg.getDouble("mob-corpses.disguise.y-offset", 0.0));
        }
        corpse.setUnlockAtEpochMs(unlockAt);
        corpse.setCorpseScale(corpseScale);

        // Registered before the visuals, so spawnItemDisplayVisual can record its marker and
        // hitbox ids on this record.
        corpses.put(id, corpse);

        // An undisguised armor-stand corpse is made visible and dressed in copies of the mob's
        // equipment, with a mob head when it wore no helmet. A disguised one is stripped, and
        // applyMobCorpseVisualsIfNeeded renders it after placement.
        if (visualMode == CorpseVisualMode.ARMOR_STAND) {
            if (!useDisguise) {
                as.setInvisible(false);
                as.setArms(true);
                as.setBasePlate(false);
                as.setSmall(cfg.getBoolean("visuals.armor-stand.small", false));
                try {
                    EntityEquipment eq = mob.getEquipment();
                    if (eq != null) {
                        ItemStack h = cloneOrNull(eq.getHelmet());
                        ItemStack c = cloneOrNull(eq.getChestplate());
                        ItemStack l = cloneOrNull(eq.getLeggings());
                        ItemStack b = cloneOrNull(eq.getBoots());
                        ItemStack mh = cloneOrNull(eq.getItemInMainHand());
                        ItemStack oh = cloneOrNull(eq.getItemInOffHand());
                        if (as.getEquipment() != null) {
                            as.getEquipment().setHelmet(h);
                            as.getEquipment().setChestplate(c);
                            as.getEquipment().setLeggings(l);
                            as.getEquipment().setBoots(b);
                            as.getEquipment().setItemInMainHand(mh);
                            as.getEquipment().setItemInOffHand(oh);
                        }
                        // Fallback: use mob head if no helmet exists
                        try {
                            // isAir covers every air material, so an empty helmet slot gets
                            // mobHeadFor's head or spawn egg when one exists.
                            if ((h == null || h.getType().isAir())) {
                                ItemStack mobHead = mobHeadFor(mobType);
                                if (mobHead != null) {
                                    h = mobHead;
                                    if (as.getEquipment() != null) {
                                        as.getEquipment().setHelmet(h);
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}

                        try {
                            // The snapshot is read back from the dressed anchor, so it includes
                            // the fallback head.
                            EquipmentSnapshot snap = EquipmentSnapshot.captureFromAnchor(as, plugin);
                            corpse.setEquipmentSnapshot(snap.helmet, snap.chestplate, snap.leggings, snap.boots, snap.mainHand, snap.offhand);
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
                // The pose is applied now and again by finalizePlacement after the stand settles.
                if (chosenPose != null) {
                    chosenPose.apply(as);
                }
            } else {
                try {
                    as.getEquipment().clear();
                } catch (Throwable ignored) {}
            }
        } else {
            // Non-armor-stand mob corpses turn the anchor into a marker and build the item
            // display. No Player is passed, so spawnNonArmorStandVisual never takes its
            // player-model route for mobs.
            as.setMarker(true);
            spawnNonArmorStandVisual(as, visualMode, chosenPose, null);
        }
        maybeSpawnNameplate(corpse, as);

        String placementModeStr = cfg.getString("placement.mode", "SNAP_TO_SURFACE");
        PlacementMode mode;
        try { mode = PlacementMode.valueOf(placementModeStr.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { mode = PlacementMode.SNAP_TO_SURFACE; }
        int maxTicks = cfg.getInt("placement.fall-timeout-ticks", 100);
        boolean waterSinkEnabled = cfg.getBoolean("placement.water-sink.enabled", true);
        boolean waterSink = waterSinkEnabled && (isWaterLike(deathLoc) || isWaterLike(prelim));
        double poseYOffset = corpse.getPoseYOffset();

        // These are the same three placement routes as the player path, except for two differences
        // in the mob fall below.
        if (waterSink) {
            as.setGravity(false);
            startWaterSink(as, deathLoc, chosenPose, poseYOffset);
        } else if (mode == PlacementMode.FALL_TO_GROUND) {
            as.setGravity(true);
            new BukkitRunnable() {
                int ticks = 0;
                @Override public void run() {
                    if (!as.isValid()) { cancel(); return; }
                    // The mob fall also ends when the block at the stand's position is solid, and
                    // its timeout was read once before the task started.
                    if (as.isOnGround() || as.getLocation().getBlock().getType().isSolid()) {
                        finalizePlacement(as, deathLoc, chosenPose, poseYOffset);
                        cancel();
                        return;
                    }
                    ticks++;
                    if (ticks >= maxTicks) {
                        finalizePlacement(as, deathLoc, chosenPose, poseYOffset);
                        cancel();
                    }
                }
            }.runTaskTimer(plugin.owningPlugin(), 1L, 1L);
        } else {
            // Other modes keep the stand still and settle it one tick later.
            as.setGravity(false);
            Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), () -> {
                finalizePlacement(as, deathLoc, chosenPose, poseYOffset);
            }, 1L);
        }

        // The death point is recorded now. finalizePlacement runs at least a tick later and
        // replaces it with the settled anchor position.
        corpse.setLocation(deathLoc);

        // Expiry stays at the full lifetime from calcExpiryMs, because this path does not shorten
        // it for an empty container.
        scheduleDespawn(corpse);
        storage.requestSave();
        return corpse;
    }

    /**
     * Six mob types map to their head items. Any other type tries a material named after the type
     * plus _SPAWN_EGG, so COW yields COW_SPAWN_EGG. Types without such a material give null.
     */
    private static ItemStack mobHeadFor(EntityType type) {
        try {
            ItemStack head = switch (type) {
                case ZOMBIE -> new ItemStack(Material.ZOMBIE_HEAD);
                case SKELETON -> new ItemStack(Material.SKELETON_SKULL);
                case WITHER_SKELETON -> new ItemStack(Material.WITHER_SKELETON_SKULL);
                case CREEPER -> new ItemStack(Material.CREEPER_HEAD);
                case ENDER_DRAGON -> new ItemStack(Material.DRAGON_HEAD);
                case PIGLIN -> new ItemStack(Material.PIGLIN_HEAD);
                default -> null;
            };
            if (head != null) return head;
            // Fallback: attempt a spawn egg as a generic mob identifier item
            try {
                Material egg = Material.valueOf(type.name() + "_SPAWN_EGG");
                return new ItemStack(egg);
            } catch (Throwable ignored) {}
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Create a corpse for a player who is not currently online, from the given item snapshot.
     */
    public Corpse spawnOfflineCorpse(UUID playerId, String playerName,
                                     ItemStack[] contents,
                                     ItemStack[] armor,
                                     ItemStack offhand,
                                     Location deathLoc) {
        // Returns null without spawning when the id or location is missing, the world is not
        // enabled for corpses, or the corpse cap is reached.
        if (playerId == null || deathLoc == null || deathLoc.getWorld() == null) return null;
        if (!plugin.isWorldEnabled(deathLoc.getWorld())) return null;
        if (isAtMaxCorpses()) return null;

        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerId);
        // The name is chosen in this order: the given name, then the server's stored name for that
        // UUID, then the UUID string itself.
        String resolvedName = (playerName != null && !playerName.isBlank()) ? playerName : offline.getName();
        if (resolvedName == null || resolvedName.isBlank()) resolvedName = playerId.toString();

        FileConfiguration cfg = plugin.getConfig();
        boolean includeArmor = cfg.getBoolean("container.include-armor", true);
        boolean includeOffhand = cfg.getBoolean("container.include-offhand", true);

        // Unlike mob corpses, the container size comes from the plugin setting.
        Inventory container = Bukkit.createInventory(null, plugin.getContainerSize(), plugin.formatTitle(resolvedName));

        // Items are added as main contents first, then offhand, then armor, each skipping AIR and
        // non-positive amounts. Filtered items, armour or offhand left out by the settings, and
        // what does not fit fall at the death location, as on a death in game.
        List<ItemStack> falls = new ArrayList<>();
        if (contents != null) {
            for (ItemStack item : contents) {
                if (item == null || item.getType() == Material.AIR) continue;
                if (item.getAmount() <= 0) continue;
                if (plugin.getFilterService() != null && plugin.getFilterService().exclude(item)) { falls.add(item.clone()); continue; }
                falls.addAll(container.addItem(item.clone()).values());
            }
        }

        if (offhand != null && offhand.getType() != Material.AIR && offhand.getAmount() > 0) {
            if (includeOffhand && (plugin.getFilterService() == null || !plugin.getFilterService().exclude(offhand))) {
                falls.addAll(container.addItem(offhand.clone()).values());
            } else {
                falls.add(offhand.clone());
            }
        }
        if (armor != null) {
            for (ItemStack item : armor) {
                if (item == null || item.getType() == Material.AIR) continue;
                if (item.getAmount() <= 0) continue;
                if (!includeArmor || (plugin.getFilterService() != null && plugin.getFilterService().exclude(item))) { falls.add(item.clone()); continue; }
                falls.addAll(container.addItem(item.clone()).values());
            }
        }

        // Spawn corpse entity at death loc
        Location prelim = deathLoc.clone().add(0, cfg.getDouble("placement.prelim-rise", 0.25), 0);
        String modeStr = cfg.getString("placement.mode", "SNAP_TO_SURFACE");
        PlacementMode mode;
        try { mode = PlacementMode.valueOf(modeStr.toUpperCase()); } catch (Exception e) { mode = PlacementMode.SNAP_TO_SURFACE; }

        // An offline death has no death context and no player-model pose is resolved. The anchor
        // therefore gets no player-model pose key, and applyFinalSnap applies no player-model
        // offsets to it.
        PoseManager.Pose chosenPose = poseManager != null ? poseManager.choosePoseForDeath(null) : null;
        CorpseVisualMode visualMode = resolveVisualMode(cfg, chosenPose);
        double poseYOffset = (visualMode == CorpseVisualMode.ARMOR_STAND && chosenPose != null) ? chosenPose.yOffset : 0.0;

        boolean waterSink = cfg.getBoolean("placement.water-sink.enabled", true)
                && (isWaterLike(deathLoc) || isWaterLike(prelim));
        boolean fallToGround = (mode == PlacementMode.FALL_TO_GROUND) && !waterSink;

        ArmorStand as = prelim.getWorld().spawn(prelim, ArmorStand.class, stand -> {
            stand.setArms(true);
            stand.setBasePlate(false);
            stand.setGravity(fallToGround);
            stand.setInvulnerable(true);
            stand.setPersistent(true);
            stand.setSilent(true);
            stand.setCanPickupItems(false);
            stand.setRemoveWhenFarAway(false);
        });

        try { as.getPersistentDataContainer().set(CorpsesPlugin.KEY_GROUNDED, PersistentDataType.BYTE, (byte) 0); } catch (Throwable ignored) {}

        if (waterSink) {
            startWaterSink(as, deathLoc, chosenPose, poseYOffset);
        } else if (mode == PlacementMode.FALL_TO_GROUND) {
            new BukkitRunnable() {
                int t = 0;
                @Override public void run() {
                    if (!as.isValid()) { cancel(); return; }
                    if (t++ >= cfg.getInt("placement.fall-timeout-ticks", 100) || as.isOnGround()) {
                        finalizePlacement(as, deathLoc, chosenPose, poseYOffset);
                        cancel();
                    }
                }
            }.runTaskTimer(plugin.owningPlugin(), 1L, 1L);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), () -> {
                if (!as.isValid()) return;
                finalizePlacement(as, deathLoc, chosenPose, poseYOffset);
            }, 1L);
        }

        PDCUtil.setByte(as, CorpsesPlugin.KEY_IS_CORPSE, (byte) 1);
        UUID id = as.getUniqueId();
        PDCUtil.setUUID(as, CorpsesPlugin.KEY_CORPSE_ID, id);
        tagCorpseAnchor(as);

        // There is no living entity to read, so the scale comes from
        // visuals.scale.offline-default, clamped, or is 1.0 when scaling is off.
        double corpseScale = corpseScaleEnabled() ? clampCorpseScale(cfg.getDouble("visuals.scale.offline-default", 1.0)) : 1.0;
        storeCorpseScale(as, corpseScale);
        applyScaleToLivingEntity(as, corpseScale);

        try {
            as.getPersistentDataContainer().set(CorpseKeys.KEY_VISUAL_MODE, PersistentDataType.STRING, visualMode.name());
            as.getPersistentDataContainer().set(CorpseKeys.KEY_OWNER_NAME, PersistentDataType.STRING, resolvedName);
            if (chosenPose != null && chosenPose.name != null) {
                as.getPersistentDataContainer().set(CorpsesPlugin.KEY_POSE_NAME, PersistentDataType.STRING, chosenPose.name);
            }
            as.getPersistentDataContainer().set(CorpsesPlugin.KEY_POSE_OFFSET, PersistentDataType.DOUBLE, poseYOffset);
        } catch (Throwable ignored) {}

        long now = System.currentTimeMillis();
        long fixedDelayMs = Math.max(0, cfg.getLong("interaction.open-delay-seconds", 0L)) * 1000L;
        long unlockAt = now + fixedDelayMs;
        try {
            as.getPersistentDataContainer().set(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG, unlockAt);
        } catch (Throwable ignored) {}

        // Every non-armor-stand mode hides the anchor and empties its slots here, PLAYER_MODEL
        // included. The player model needs a live Player, which this path does not have.
        if (visualMode != CorpseVisualMode.ARMOR_STAND) {
            as.setVisible(false);
            try {
                if (as.getEquipment() != null) {
                    as.getEquipment().setHelmet(null);
                    as.getEquipment().setChestplate(null);
                    as.getEquipment().setLeggings(null);
                    as.getEquipment().setBoots(null);
                    as.getEquipment().setItemInMainHand(null);
                    as.getEquipment().setItemInOffHand(null);
                }
            } catch (Throwable ignored) {}
        }

        if (visualMode == CorpseVisualMode.ARMOR_STAND) {
            if (cfg.getBoolean("display-items.helmet.enabled", true)) {
                // The head is built from the OfflinePlayer looked up above.
                ItemStack head = createHeadItem(offline);
                if (head != null && head.getType() != Material.AIR) as.getEquipment().setHelmet(head);
            }

            // Equip the armor stand from the armor snapshot (boots, leggings, chestplate order)
            ItemStack boots = armor != null && armor.length > 0 ? armor[0] : null;
            ItemStack leggings = armor != null && armor.length > 1 ? armor[1] : null;
            ItemStack chestplate = armor != null && armor.length > 2 ? armor[2] : null;

            // The armor array is read as boots at index 0, leggings at 1 and chestplate at 2. A
            // shorter array leaves the later pieces unset, and the helmet slot shows the generated
            // head instead of any fourth entry.
            if (cfg.getBoolean("display-items.chestplate", true) && chestplate != null && chestplate.getType() != Material.AIR) {
                as.getEquipment().setChestplate(chestplate.clone());
            }
            if (cfg.getBoolean("display-items.leggings", true) && leggings != null && leggings.getType() != Material.AIR) {
                as.getEquipment().setLeggings(leggings.clone());
            }
            if (cfg.getBoolean("display-items.boots", true) && boots != null && boots.getType() != Material.AIR) {
                as.getEquipment().setBoots(boots.clone());
            }

            ItemStack main = null, off = null;
            String rightSource = cfg.getString("display-items.right-hand.source", "selecteditem");
            String offSource = cfg.getString("display-items.off-hand.source", "offhand");
            if (cfg.getBoolean("display-items.right-hand.enabled", true)) {
                // The array-based overload picks display items from the saved contents and
                // offhand, using the same source names as for an online player.
                main = ItemUtils.selectDisplayItem(contents, offhand, rightSource);
            }
            if (cfg.getBoolean("display-items.off-hand.enabled", true)) {
                off = ItemUtils.selectDisplayItem(contents, offhand, offSource);
            }
            if (main != null) as.getEquipment().setItemInMainHand(main.clone());
            if (off != null) as.getEquipment().setItemInOffHand(off.clone());
        }

        Corpse corpse = new Corpse(id, playerId, resolvedName, as.getWorld(), System.currentTimeMillis(), calcExpiryMs());
        corpse.setContainer(container);
        try { corpse.setLocation(as.getLocation()); } catch (Throwable ignored) {}
        try { corpse.setVisualMode(visualMode.name()); } catch (Throwable ignored) {}
        try { corpse.setPoseName(chosenPose == null ? null : chosenPose.name); } catch (Throwable ignored) {}
        try { corpse.setPoseYOffset(poseYOffset); } catch (Throwable ignored) {}
        try { corpse.setUnlockAtEpochMs(unlockAt); } catch (Throwable ignored) {}

        // Capture equipment snapshot
        if (as.getEquipment() != null) {
            try {
                corpse.setEquipmentSnapshot(
                        cloneOrNull(as.getEquipment().getHelmet()),
                        cloneOrNull(as.getEquipment().getChestplate()),
                        cloneOrNull(as.getEquipment().getLeggings()),
                        cloneOrNull(as.getEquipment().getBoots()),
                        cloneOrNull(as.getEquipment().getItemInMainHand()),
                        cloneOrNull(as.getEquipment().getItemInOffHand())
                );
            } catch (Throwable ignored) {}
        }

        corpses.put(id, corpse);
        inventoryIndex.put(container, id);
        // With no Player passed, a PLAYER_MODEL corpse here gets only the item display marker.
        spawnNonArmorStandVisual(as, visualMode, chosenPose, null);

        // Same empty-container grace as the online path: an empty container expires after
        // empty-grace-seconds, which is at least 1.
        boolean autoRemoveEmpty = cfg.getBoolean("despawn.empty-auto-remove", cfg.getBoolean("despawn-on-empty", true));
        boolean empty = ItemUtils.isEmpty(container);
        if (autoRemoveEmpty && empty) {
            long graceS = Math.max(1L, cfg.getLong("despawn.empty-grace-seconds", 3L));
            long newExp = System.currentTimeMillis() + graceS * 1000L;
            corpse.setExpiresAtEpochMs(newExp);
        }

        try { as.getPersistentDataContainer().set(CorpsesPlugin.KEY_EXPIRES_AT, PersistentDataType.LONG, corpse.getExpiresAtEpochMs()); } catch (Throwable ignored) {}

        scheduleDespawn(corpse);
        maybeSpawnNameplate(corpse, as);
        try { storage.requestSave(); } catch (Throwable ignored) {}

        // Excluded and overflow items are dropped only after the corpse is registered and saved.
        for (ItemStack item : falls) deathLoc.getWorld().dropItemNaturally(deathLoc, item);

        if (cfg.getBoolean("debug.log-spawns", false)) {
            plugin.getLogger().info("Spawned OFFLINE corpse for " + resolvedName + " at " + deathLoc);
        }
        return corpse;
    }

    /**
     * Recreates a corpse from saved data, skipping records whose world is not loaded or whose
     * expiry has passed. Unlike the other spawn paths, it places the anchor directly at the saved
     * location with gravity off and runs no placement task.
     */
    public void spawnPersistedCorpse(PersistedCorpseData data) {
        if (data == null) return;
        World world = Bukkit.getWorld(data.worldName);
        if (world == null) return;

        long now = System.currentTimeMillis();
        // An expiry of 0 or less means none was saved. Such records are kept and restored with a
        // fresh lifetime below.
        if (data.expiresAtEpochMs > 0 && now >= data.expiresAtEpochMs) {
            return;
        }

        // The stand spawned here gets a new UUID. That UUID becomes the corpse id of the restored
        // record and the link id of its children.
        Location loc = data.toLocation(world);
        ArmorStand as = (ArmorStand) world.spawnEntity(loc, EntityType.ARMOR_STAND);
        as.setRemoveWhenFarAway(false);
        try { as.setPersistent(true); } catch (Throwable ignored) {}
        try { as.setSilent(true); } catch (Throwable ignored) {}
        try { as.setInvulnerable(true); } catch (Throwable ignored) {}
        try { as.setGravity(false); } catch (Throwable ignored) {}
        try { as.setBasePlate(false); } catch (Throwable ignored) {}
        try { as.setCanPickupItems(false); } catch (Throwable ignored) {}

        // Core corpse marker tags.
        UUID id = as.getUniqueId();
        PersistentDataContainer pdc = as.getPersistentDataContainer();
        pdc.set(CorpsesPlugin.KEY_IS_CORPSE, PersistentDataType.BYTE, (byte) 1);
        PDCUtil.setUUID(as, CorpsesPlugin.KEY_CORPSE_ID, id);
        tagCorpseAnchor(as);
        pdc.set(CorpsesPlugin.KEY_OWNER_NAME, PersistentDataType.STRING, data.ownerName);

        // An unknown or missing saved mode becomes ARMOR_STAND. The mode is not checked again
        // against the available renderers.
        CorpseVisualMode visualMode = CorpseVisualMode.parse(data.visualMode, CorpseVisualMode.ARMOR_STAND);
        pdc.set(CorpsesPlugin.KEY_VISUAL_MODE, PersistentDataType.STRING, visualMode.name());

        // A missing expiry gets a fresh lifetime, a missing creation time becomes now, and a
        // negative unlock time becomes 0.
        long expiresAt = data.expiresAtEpochMs > 0 ? data.expiresAtEpochMs : calcExpiryMs();
        long createdAt = data.createdAtEpochMs > 0 ? data.createdAtEpochMs : now;
        long unlockAt = Math.max(0L, data.unlockAtEpochMs);

        try { pdc.set(CorpsesPlugin.KEY_EXPIRES_AT, PersistentDataType.LONG, expiresAt); } catch (Throwable ignored) {}
        try { pdc.set(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG, unlockAt); } catch (Throwable ignored) {}
        // Interaction is explicitly allowed on the restored anchor. This is the flag that despawn
        // turns off while an animation plays.
        try { pdc.set(CorpsesPlugin.KEY_ALLOW_INTERACT, PersistentDataType.BYTE, (byte) 1); } catch (Throwable ignored) {}
        // Grounded is set to 1 at once, so the followers started below make one move and stop. The
        // grounding monitor may later lower the corpse if its ground is gone.
        try { pdc.set(CorpsesPlugin.KEY_GROUNDED, PersistentDataType.BYTE, (byte) 1); } catch (Throwable ignored) {}

        PoseManager.Pose pose = null;
        // A saved pose name is looked up first. If it is absent or unknown, choosePose picks one
        // for the visual mode.
        if (data.poseName != null && !data.poseName.isEmpty()) {
            pose = poseManager.getPoseByName(data.poseName);
        }
        if (pose == null) {
            pose = poseManager.choosePose(visualMode);
        }
        // The saved Y offset is used as it is, not taken from the resolved pose.
        double poseYOffset = data.poseYOffset;
        try { pdc.set(CorpsesPlugin.KEY_POSE_NAME, PersistentDataType.STRING, pose.name); } catch (Throwable ignored) {}
        try { pdc.set(CorpsesPlugin.KEY_POSE_OFFSET, PersistentDataType.DOUBLE, poseYOffset); } catch (Throwable ignored) {}

        // Default to SWIMMING when no player-model pose was saved.
        String playerModelPose = data.playerModelPose != null ? data.playerModelPose : "SWIMMING";
        try { pdc.set(CorpsesPlugin.KEY_PLAYER_MODEL_POSE, PersistentDataType.STRING, playerModelPose); } catch (Throwable ignored) {}

        // Restore the mob type, if any.
        if (data.mobType != null && !data.mobType.isEmpty()) {
            try { pdc.set(CorpseKeys.KEY_MOB_TYPE, PersistentDataType.STRING, data.mobType); } catch (Throwable ignored) {}
        }

        // The saved scale is clamped with the current bounds.
        double corpseScale = corpseScaleEnabled() ? clampCorpseScale(data.corpseScale) : 1.0;
        storeCorpseScale(as, corpseScale);
        applyScaleToLivingEntity(as, corpseScale);

        // Restore full equipment snapshot (helmet/chest/legs/boots + main/offhand)
        if (as.getEquipment() != null) {
            // The saved six-slot equipment goes back on the stand for every visual mode. Each slot
            // is set separately, so one bad item does not block the rest.
            try { as.getEquipment().setHelmet(cloneOrNull(data.helmet)); } catch (Throwable ignored) {}
            try { as.getEquipment().setChestplate(cloneOrNull(data.chestplate)); } catch (Throwable ignored) {}
            try { as.getEquipment().setLeggings(cloneOrNull(data.leggings)); } catch (Throwable ignored) {}
            try { as.getEquipment().setBoots(cloneOrNull(data.boots)); } catch (Throwable ignored) {}
            try { as.getEquipment().setItemInMainHand(cloneOrNull(data.mainHand)); } catch (Throwable ignored) {}
            try { as.getEquipment().setItemInOffHand(cloneOrNull(data.offHand)); } catch (Throwable ignored) {}
        }

        // ARMOR_STAND anchors become visible with arms, and other modes hide the stand.
        if (visualMode == CorpseVisualMode.ARMOR_STAND) {
            try { as.setVisible(true); } catch (Throwable ignored) {}
            // Arms, as on a fresh corpse, so the held items show again.
            try { as.setArms(true); } catch (Throwable ignored) {}
        } else {
            try { as.setVisible(false); } catch (Throwable ignored) {}
        }

        // A mob corpse keeps the mob title it was spawned with.
        String restoredTitle = (data.mobType != null) ? plugin.formatMobTitle(data.ownerName) : plugin.formatTitle(data.ownerName);
        // The container uses the plugin's container size. Saved slots with a null key or outside
        // that size are skipped, for example slot 50 when the size is 45.
        Inventory container = Bukkit.createInventory(null, plugin.getContainerSize(), restoredTitle);
        for (Map.Entry<Integer, ItemStack> e : data.inventory.entrySet()) {
            int slot = e.getKey() == null ? -1 : e.getKey();
            if (slot < 0 || slot >= container.getSize()) continue;
            ItemStack it = e.getValue();
            if (it == null) continue;
            container.setItem(slot, it.clone());
        }

        // The record keeps the saved owner id and name together with the new anchor id.
        Corpse corpse = new Corpse(id, data.ownerId, data.ownerName, world, createdAt, expiresAt);
        corpse.setContainer(container);
        corpse.setCorpseScale(corpseScale);
        corpse.setLocation(loc);
        corpse.setVisualMode(visualMode.name());
        corpse.setPoseName(pose != null ? pose.name : null);
        corpse.setPoseYOffset(poseYOffset);
        corpse.setPlayerModelPose(playerModelPose);
        if (data.mobType != null && !data.mobType.isEmpty()) {
            corpse.setMobType(data.mobType);
        }
        corpse.setUnlockAtEpochMs(unlockAt);
        corpse.setEquipmentSnapshot(
            cloneOrNull(data.helmet),
            cloneOrNull(data.chestplate),
            cloneOrNull(data.leggings),
            cloneOrNull(data.boots),
            cloneOrNull(data.mainHand),
            cloneOrNull(data.offHand)
        );

        corpses.put(id, corpse);
        inventoryIndex.put(container, id);

        // The nameplate is spawned before the visuals. Because the grounded byte is already set,
        // its follower stops after one move.
        maybeSpawnNameplate(corpse, as);

        // The visual is rebuilt per mode: pose plus mob disguise for ARMOR_STAND, an item display
        // for ITEM_DISPLAY, and for PLAYER_MODEL a render call plus the optional safety marker.
        if (visualMode == CorpseVisualMode.ARMOR_STAND) {
            applyArmorStandPose(as, pose);
            try { applyMobCorpseVisualsIfNeeded(as); } catch (Throwable ignored) {}
        } else if (visualMode == CorpseVisualMode.ITEM_DISPLAY) {
            spawnItemDisplayVisual(as, pose);
        } else if (visualMode == CorpseVisualMode.PLAYER_MODEL) {
            // A missing render service throws inside this catch, which leaves only the marker.
            try { playerModelVisualService.ensureRendered(id, as); } catch (Throwable ignored) {}
            boolean markerEnabled = plugin.getConfig().getBoolean("visuals.player-model.safety-marker.enabled", true);
            if (markerEnabled) {
                spawnItemDisplayVisual(as, pose);
            }
        }

        scheduleDespawn(corpse);
        try { storage.requestSave(); } catch (Throwable ignored) {}
    }

    /**
     * Cancels any pending task, then waits out the remaining lifetime converted at 50 ms per tick,
     * with at least 1 tick. An expiry 90,000 ms ahead gives 1800 ticks, and one already passed
     * gives 1.
     */
    public void scheduleDespawn(Corpse c) {
        if (c == null) return;
        cancelDespawnTask(c.getCorpseId());
        long delayTicks = Math.max(1, (c.getExpiresAtEpochMs() - System.currentTimeMillis()) / 50L);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), new DespawnTask(plugin, this, c), delayTicks);
        despawnTasks.put(c.getCorpseId(), task);
    }

    /**
     * The delay is the caller's tick count. The stored expiry does not change, so the nameplate
     * keeps counting toward the old time.
     */
    public void scheduleEarlyDespawn(Corpse c, long delayTicks) {
        if (c == null) return;
        cancelDespawnTask(c.getCorpseId());
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), new DespawnTask(plugin, this, c), delayTicks);
        despawnTasks.put(c.getCorpseId(), task);
    }

    /**
     * The task is removed from the map before it is cancelled, so a task that is being replaced is
     * never left in the map.
     */
    private void cancelDespawnTask(UUID corpseId) {
        if (corpseId == null) return;
        try {
            BukkitTask existing = despawnTasks.remove(corpseId);
            if (existing != null) existing.cancel();
        } catch (Throwable ignored) {}
    }

    /**
     * Removes a corpse with its despawn effects. Pending timers are cancelled first, and a second
     * call during a running animation is ignored. Depending on config, the corpse is then removed
     * at once, removed after a burst of effects, or handed to AnimatedDespawnTask.
     */
    public void despawn(Corpse c) {
        if (c == null) return;
        UUID id = c.getCorpseId();
        if (id == null) {
            despawnNow(c);
            return;
        }

        // Prevent double-scheduled/racing despawn attempts.
        cancelDespawnTask(id);
        if (despawning.contains(id)) return;

        boolean enabled = true;
        try { enabled = plugin.getConfig().getBoolean("animated-despawn.enabled", true); } catch (Throwable ignored) {}
        // With animations disabled, the corpse is removed at once with no particles or sound.
        if (!enabled) {
            despawnNow(c);
            return;
        }

        DespawnAnimation anim = resolveDespawnAnimation(c);
        // The NONE animation still plays the particle and sound burst before removal.
        if (anim == DespawnAnimation.NONE) {
            playDespawnFx(c);
            despawnNow(c);
            return;
        }

        // The id is marked before the task starts. removeIndexes clears the mark once despawnNow
        // runs.
        despawning.add(id);

        // Prevent interaction while it plays.
        try {
            Entity root = Bukkit.getEntity(id);
            if (root instanceof ArmorStand) {
                ArmorStand as = (ArmorStand) root;
                // Interaction is switched off on the anchor so the corpse cannot be opened while
                // it animates, and the player-model service is prepared for the motion.
                try { as.getPersistentDataContainer().set(CorpsesPlugin.KEY_ALLOW_INTERACT, PersistentDataType.BYTE, (byte) 0); } catch (Throwable ignored) {}
                try {
                    if (playerModelVisualService != null) {
                        playerModelVisualService.prepareAnimatedDespawn(id, as);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // The animation task runs every tick, starting on the next tick.
        new AnimatedDespawnTask(plugin, this, c, anim).runTaskTimer(plugin.owningPlugin(), 1L, 1L);
    }

    /**
     * Resolution order: the first pose override whose pose matches the anchor's stored pose name,
     * then the global pool when selection-mode is POOL, then the single global animation,
     * defaulting to SINK. The pose name is read from the loaded anchor, so an unloaded one skips
     * the overrides.
     */
    private DespawnAnimation resolveDespawnAnimation(Corpse c) {
        FileConfiguration cfg = plugin.getConfig();
        String poseName = null;
        try {
            Entity root = Bukkit.getEntity(c.getCorpseId());
            if (root != null) {
                poseName = root.getPersistentDataContainer().get(CorpsesPlugin.KEY_POSE_NAME, PersistentDataType.STRING);
            }
        } catch (Throwable ignored) {}

        // Pose-specific overrides
        try {
            List<?> overrides = cfg.getMapList("animated-despawn.pose-overrides");
            if (poseName != null && !poseName.isBlank() && overrides != null && !overrides.isEmpty()) {
                for (Object o : overrides) {
                    if (!(o instanceof Map<?, ?> m)) continue;
                    Object pn = m.get("pose");
                    if (pn == null) continue;
                    String p = String.valueOf(pn);
                    if (!p.equalsIgnoreCase(poseName)) continue;

                    Object selModeObj = m.get("selection-mode");
                    String mode = String.valueOf(selModeObj == null ? "SINGLE" : selModeObj).trim().toUpperCase(Locale.ROOT);
                    // In a matching override with POOL mode, pickFromPool has SINK as its default
                    // and so never returns null. The animation key below is therefore reached only
                    // for other modes.
                    if ("POOL".equals(mode)) {
                        Object poolObj = m.get("pool");
                        List<String> pool = new ArrayList<>();
                        if (poolObj instanceof List<?>) {
                            for (Object x : (List<?>) poolObj) {
                                if (x == null) continue;
                                pool.add(String.valueOf(x));
                            }
                        }
                        DespawnAnimation picked = pickFromPool(pool, DespawnAnimation.SINK);
                        if (picked != null) return picked;
                    }

                    String a = m.get("animation") == null ? null : String.valueOf(m.get("animation"));
                    return DespawnAnimation.parse(a, DespawnAnimation.SINK);
                }
            }
        } catch (Throwable ignored) {}

        // Global selection
        String mode = String.valueOf(cfg.getString("animated-despawn.selection-mode", "SINGLE")).trim().toUpperCase(Locale.ROOT);
        // The global pool has no default, so an empty or wholly unparsable pool falls through to
        // animated-despawn.animation.
        if ("POOL".equals(mode)) {
            List<String> pool = cfg.getStringList("animated-despawn.pool");
            DespawnAnimation picked = pickFromPool(pool, null);
            if (picked != null) return picked;
        }

        return DespawnAnimation.parse(cfg.getString("animated-despawn.animation", "SINK"), DespawnAnimation.SINK);
    }

    /**
     * Blank and unparsable names are dropped, and one of the rest is chosen uniformly. Two valid
     * names and one unknown give each valid name a 50% chance. An empty result returns the
     * caller's default.
     */
    private DespawnAnimation pickFromPool(List<String> pool, DespawnAnimation def) {
        if (pool == null || pool.isEmpty()) return def;
        List<DespawnAnimation> parsed = new ArrayList<>();
        for (String s : pool) {
            if (s == null || s.isBlank()) continue;
            DespawnAnimation a = DespawnAnimation.parse(s, null);
            if (a != null) parsed.add(a);
        }
        if (parsed.isEmpty()) return def;
        return parsed.get(rng.nextInt(parsed.size()));
    }

    /**
     * Plays the particle burst and sound at the anchor when it is loaded. An unknown particle name
     * or a count of 0 skips the particles, and a blank sound skips the sound.
     */
    private void playDespawnFx(Corpse corpse) {
        if (corpse == null) return;
        UUID rootId = corpse.getCorpseId();
        Entity root = Bukkit.getEntity(rootId);
        if (root == null) return;

        FileConfiguration cfg = plugin.getConfig();
        Particle particle = null;
        String particleName = cfg.getString("animated-despawn.particle", "CLOUD");
        try {
            if (particleName != null) particle = Particle.valueOf(particleName.trim().toUpperCase(Locale.ROOT));
        } catch (Throwable ignored) {}

        String soundKey = cfg.getString("animated-despawn.sound", "block.gravel.break");
        int count = Math.max(0, cfg.getInt("animated-despawn.particle-count", 8));
        double headOffset = cfg.getDouble("animated-despawn.particle-head-offset-y", 0.0);
        float vol = (float) cfg.getDouble("animated-despawn.sound-volume", 1.0);
        float pitch = (float) cfg.getDouble("animated-despawn.sound-pitch", 0.7);

        Location at = root.getLocation().clone().add(0, headOffset, 0);
        if (particle != null && count > 0) {
            try {
                // Particles spread 0.25 by 0.15 by 0.25 blocks around the point, which is raised
                // by particle-head-offset-y, with zero speed.
                at.getWorld().spawnParticle(particle, at, count, 0.25, 0.15, 0.25, 0.0);
            } catch (Throwable ignored) {}
        }

        if (soundKey != null && !soundKey.isBlank()) {
            String raw = soundKey.trim();
            // A name containing a dot or colon, or written all in lower case, is sent as a sound
            // key string, such as "block.gravel.break". Any other name is tried as a Sound
            // constant first and then as a string.
            boolean looksLikeKey = raw.contains(".") || raw.contains(":") || raw.equals(raw.toLowerCase(Locale.ROOT));
            if (looksLikeKey) {
                // Namespaced sound keys go through the String overload.
                try { at.getWorld().playSound(at, raw, vol, pitch); } catch (Throwable ignored) {}
            } else {
                try {
                    at.getWorld().playSound(at, Sound.valueOf(raw.toUpperCase(Locale.ROOT)), vol, pitch);
                } catch (Throwable ignored) {
                    try { at.getWorld().playSound(at, raw, vol, pitch); } catch (Throwable ignored2) {}
                }
            }
        }
    }

    /**
     * Removes the corpse at once. The player-model render goes first, then every entity in the
     * corpse's world that carries the corpse marker and this corpse id. The anchor itself matches
     * too, since it links to its own UUID. The method's only return value is true.
     */
    public boolean despawnNow(Corpse c) {
        World w = c.getWorld();
        UUID rootId = c.getCorpseId();

        // Clean up player model visuals immediately.
        if (playerModelVisualService != null) {
            playerModelVisualService.despawn(rootId);
        }

        boolean removedAny = false;

        // Strict removal: remove ONLY entities linked to this corpse via PDC keys.
        for (Entity e : w.getEntities()) {
            // World.getEntities lists loaded entities only, so linked children in unloaded chunks
            // are not found by this scan.
            if (!PDCUtil.hasByte(e, CorpsesPlugin.KEY_IS_CORPSE)) continue;
            UUID link;
            try {
                link = PDCUtil.getUUID(e, CorpsesPlugin.KEY_CORPSE_ID);
            } catch (Throwable ignored) {
                continue;
            }
            if (link != null && link.equals(rootId)) {
                e.remove();
                removedAny = true;
            }
        }

        // Fallback: root-only.
        if (!removedAny) {
            // When no linked entity matched, the anchor is looked up by id and removed if it is
            // loaded.
            Entity root = Bukkit.getEntity(rootId);
            if (root != null) root.remove();
        }

        // Index cleanup and removal of the storage record run even when no entity was found.
        removeIndexes(c);
        if (plugin.getConfig().getBoolean("debug.log-despawns", false))
            plugin.getLogger().info("Despawned corpse of " + c.getPlayerName());
        return true;
    }

    /**
     * Clears everything this class holds for the corpse: the pending timer, the despawning mark,
     * the registry entry, all container mappings pointing at this id, and the storage record.
     */
    private void removeIndexes(Corpse c) {
        try { cancelDespawnTask(c.getCorpseId()); } catch (Throwable ignored) {}
        try { despawning.remove(c.getCorpseId()); } catch (Throwable ignored) {}
        corpses.remove(c.getCorpseId());
        inventoryIndex.values().removeIf(uuid -> uuid.equals(c.getCorpseId()));
        storage.removeRecord(c);
    }

    /**
     * Restarts the full lifetime from now (10 minutes by default) instead of adding to the old
     * expiry. It then updates the anchor's copy, the timer and storage.
     */
    public void refreshLifetime(Corpse c) {
        if (c == null) return;
        long newExpiry = calcExpiryMs();
        c.setExpiresAtEpochMs(newExpiry);

        try {
            Entity ent = Bukkit.getEntity(c.getCorpseId());
            if (ent instanceof ArmorStand as) {
                as.getPersistentDataContainer().set(CorpsesPlugin.KEY_EXPIRES_AT, PersistentDataType.LONG, newExpiry);
            }
        } catch (Throwable ignored) {}

        // reschedule main despawn task
        scheduleDespawn(c);
        storage.requestSave();
    }

    /**
     * A read-only live view that reflects corpses added or removed later. Iterating it while
     * corpses change does not throw, because the map is concurrent.
     */
    public Collection<Corpse> getAllCorpses() { return Collections.unmodifiableCollection(corpses.values()); }

    /**
     * Remaining time is shown in whole seconds by integer division, so 59,900 ms shows as 59s.
     */
    public void listTo(CommandSender sender) {
        if (corpses.isEmpty()) { plugin.msg(sender, "§7No active corpses."); return; }
        plugin.msg(sender, "§6Active corpses: " + corpses.size());
        corpses.values().forEach(c -> {
            long ms = c.getExpiresAtEpochMs() - System.currentTimeMillis();
            plugin.msg(sender, "§e- " + c.getPlayerName() + " §7(" + c.getCorpseId() + ") §f" + (ms/1000) + "s left");
        });
    }

    /**
     * Non-player senders clear nothing. The search is a box reaching radius blocks from the player
     * along every axis. The return value counts registered corpses removed, not orphan entities.
     */
    public int clearNear(CommandSender sender, double radius) {
        if (!(sender instanceof Player p)) return 0;
        Location loc = p.getLocation();
        World w = loc.getWorld();
        if (w == null) return 0;

        // Collect root IDs near the player, and remove everything linked to them (root+children).
        Set<UUID> rootIds = new LinkedHashSet<>();
        List<Corpse> toClear = new ArrayList<>();
        // A nearby anchor that is in the registry is queued for despawnNow. Any marked entity
        // nearby also adds its linked root id, which the orphan pass below uses.
        for (Entity e : w.getNearbyEntities(loc, radius, radius, radius)) {
            if (e instanceof ArmorStand) {
                Corpse c = corpses.get(e.getUniqueId());
                if (c != null) {
                    toClear.add(c);
                    rootIds.add(c.getCorpseId());
                }
            }

            // If a child (display/interaction) is nearby, capture its link id so we can clean it up too.
            try {
                if (PDCUtil.hasByte(e, CorpsesPlugin.KEY_IS_CORPSE)) {
                    UUID link = PDCUtil.getUUID(e, CorpsesPlugin.KEY_CORPSE_ID);
                    if (link != null) rootIds.add(link);
                }
            } catch (Throwable ignored) {}
        }

        int removed = 0;
        for (Corpse c : toClear) {
            try { despawnNow(c); removed++; } catch (Throwable ignored) {}
        }

        // Clean any orphaned children that were missed (no registry entry).
        for (UUID rootId : rootIds) {
            // Roots still in the registry are skipped. Unregistered roots, including those just
            // removed above, have every linked entity in the world and the root itself removed.
            if (corpses.containsKey(rootId)) continue;
            try {
                for (Entity ent : w.getEntities()) {
                    if (!PDCUtil.hasByte(ent, CorpsesPlugin.KEY_IS_CORPSE)) continue;
                    UUID link;
                    try {
                        link = PDCUtil.getUUID(ent, CorpsesPlugin.KEY_CORPSE_ID);
                    } catch (Throwable ignored) {
                        continue;
                    }
                    if (rootId.equals(link)) ent.remove();
                }

                Entity root = Bukkit.getEntity(rootId);
                if (root != null) root.remove();
            } catch (Throwable ignored) {}
        }

        return removed;
    }

    /**
     * Spawns a corpse from the named online player's current inventory at their position, without
     * killing them or changing their inventory. Filtered items are left out of the container.
     */
    public void debugKill(String playerName, CommandSender sender) {
        Player p = Bukkit.getPlayerExact(playerName);
        if (p == null) { plugin.msg(sender, "§cPlayer not online."); return; }
        PlayerInventory inv = p.getInventory();
        List<ItemStack> all = ItemUtils.snapshotInventory(inv, plugin.getConfig());
        Inventory chest = Bukkit.createInventory(null, plugin.getContainerSize(), plugin.formatTitle(p.getName()));
        for (ItemStack it : all) if (it != null && it.getType() != Material.AIR && !plugin.getFilterService().exclude(it)) chest.addItem(it.clone());
        spawnCorpse(p, chest, p.getLocation());
    }

    /**
     * Steps down from loc in quarter-block steps for up to ground-snap.max-fall-blocks. It returns
     * the top of the first non-passable block plus the spawn Y offset, or loc raised by that
     * offset when no such block is in range. Example: from Y 70.3 above a stone block at Y 67,
     * probes at 70.3, 70.05 and so on down to 67.8 reach the stone and return 68 plus the offset.
     */
    private Location snapToGround(Location loc) {
        if (!plugin.getConfig().getBoolean("ground-snap.enabled", true)) return loc;
        Location check = loc.clone();
        double max = plugin.getConfig().getDouble("ground-snap.max-fall-blocks", 4.0);
        World w = check.getWorld();
        for (double walked = 0; walked <= max; walked += 0.25) {
            Block b = w.getBlockAt(check);
            if (!b.isPassable()) {
                check.setY(b.getY() + 1.0 + plugin.spawnYOffset());
                return check;
            }
            check.subtract(0, 0.25, 0);
        }
        return loc.clone().add(0, plugin.spawnYOffset(), 0);
    }

    private double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Treats water, bubble columns, any liquid other than lava, underwater plants and waterlogged
     * blocks as water for the sink decision.
     */
    private boolean isWaterLike(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Block b = loc.getBlock();
        Material t = b.getType();

        // Most reliable checks first.
        if (t == Material.WATER || t == Material.BUBBLE_COLUMN) return true;
        if (b.isLiquid() && t != Material.LAVA) return true; // water-like (avoid lava)

        // Underwater plants / common water-ish blocks.
        if (t == Material.SEAGRASS || t == Material.TALL_SEAGRASS ||
            t == Material.KELP || t == Material.KELP_PLANT ||
            t == Material.SEA_PICKLE) {
            return true;
        }

        // Waterlogged blocks (slabs/stairs/etc).
        try {
            if (b.getBlockData() instanceof Waterlogged wl) {
                return wl.isWaterlogged();
            }
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * A pose's own visual mode overrides visuals.mode. A PLAYER_MODEL result drops to ARMOR_STAND
     * when the render service is missing or unavailable. It also drops when sanity-check is
     * STRICT, the LibsDisguises renderer is not in use, and the packet structures did not
     * validate. Only one fallback warning is logged per manager.
     */
    private CorpseVisualMode resolveVisualMode(FileConfiguration cfg, PoseManager.Pose chosenPose) {
        CorpseVisualMode global = CorpseVisualMode.parse(cfg.getString("visuals.mode", "ARMOR_STAND"), CorpseVisualMode.ARMOR_STAND);
        CorpseVisualMode perPose = (chosenPose != null) ? chosenPose.visualMode : null;
        CorpseVisualMode resolved = (perPose != null) ? perPose : global;

        if (resolved == CorpseVisualMode.PLAYER_MODEL) {
            if (playerModelVisualService == null || !playerModelVisualService.isAvailable()) {
                if (!warnedPlayerModelUnavailable) {
                    warnedPlayerModelUnavailable = true;
                    plugin.getLogger().warning("[Visuals] visuals.mode=PLAYER_MODEL requires LibsDisguises and/or ProtocolLib. Falling back to ARMOR_STAND.");
                }
                return CorpseVisualMode.ARMOR_STAND;
            }

            // If LibsDisguises is present and selected as renderer, packet-structure validation
            // is not required for PLAYER_MODEL.
            String sanity = String.valueOf(cfg.getString("visuals.player-model.sanity-check", "LENIENT")).trim().toUpperCase();
            String renderer = String.valueOf(cfg.getString("visuals.player-model.renderer", "AUTO")).trim().toUpperCase(Locale.ROOT);
            boolean libsPresent = Bukkit.getPluginManager().isPluginEnabled("LibsDisguises");
            // The renderer counts as LibsDisguises when named explicitly, or when it is set to
            // AUTO and that plugin is enabled. isUsingLibsDisguisesRenderer repeats the same test.
            boolean usingLibs = "LIBSDISGUISES".equals(renderer) || ("AUTO".equals(renderer) && libsPresent);
            if (!usingLibs && "STRICT".equals(sanity) && !playerModelVisualService.isPacketStructuresOk()) {
                if (!warnedPlayerModelUnavailable) {
                    warnedPlayerModelUnavailable = true;
                    plugin.getLogger().warning("[Visuals] visuals.mode=PLAYER_MODEL is set to STRICT sanity-check, but ProtocolLib packet structures did not validate. Falling back to ARMOR_STAND.");
                }
                return CorpseVisualMode.ARMOR_STAND;
            }
        }

        return resolved;
    }

    private boolean isUsingLibsDisguisesRenderer() {
        String renderer = String.valueOf(plugin.getConfig().getString("visuals.player-model.renderer", "AUTO")).trim().toUpperCase(Locale.ROOT);
        boolean libsPresent = Bukkit.getPluginManager().isPluginEnabled("LibsDisguises");
        return "LIBSDISGUISES".equals(renderer) || ("AUTO".equals(renderer) && libsPresent);
    }

    private boolean shouldHideAnchorForPlayerModel() {
        // Hide the anchor unless the LibsDisguises renderer is in use.
        return !isUsingLibsDisguisesRenderer();
    }

    /**
     * Order: a random entry from the pose's pool, then the pose's single client pose, then a
     * random entry from the config pool when pose-selection is RANDOM, then
     * visuals.player-model.pose (SWIMMING by default). Each result goes through
     * normalizePlayerPose.
     */
    private String resolvePlayerModelPose(FileConfiguration cfg, PoseManager.Pose pose) {
        // Pose-level overrides (and pools) can specify the client pose to render.
        try {
            if (pose != null && pose.playerModelPosePool != null && !pose.playerModelPosePool.isEmpty()) {
                return normalizePlayerPose(pose.playerModelPosePool.get(rng.nextInt(pose.playerModelPosePool.size())));
            }
        } catch (Throwable ignored) {}
        try {
            if (pose != null && pose.playerModelPose != null && !pose.playerModelPose.isBlank()) {
                return normalizePlayerPose(pose.playerModelPose);
            }
        } catch (Throwable ignored) {}

        String mode = String.valueOf(cfg.getString("visuals.player-model.pose-selection", "FIXED")).trim().toUpperCase(Locale.ROOT);
        if ("RANDOM".equals(mode)) {
            List<String> pool = cfg.getStringList("visuals.player-model.pose-pool");
            if (pool != null && !pool.isEmpty()) {
                return normalizePlayerPose(pool.get(rng.nextInt(pool.size())));
            }
        }
        return normalizePlayerPose(String.valueOf(cfg.getString("visuals.player-model.pose", "SWIMMING")));
    }

    /**
     * Null, blank and unknown names become SWIMMING. A few aliases are mapped first, so "lying"
     * becomes SLEEPING and "gliding" becomes FALL_FLYING. The eight accepted names pass through
     * upper-cased.
     */
    private static String normalizePlayerPose(String raw) {
        if (raw == null) return "SWIMMING";
        String s = raw.trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty()) return "SWIMMING";

        // Common aliases
        if ("LAYING".equals(s) || "LYING".equals(s) || "SLEEP".equals(s)) return "SLEEPING";
        if ("STAND".equals(s)) return "STANDING";
        if ("SNEAKING".equals(s)) return "CROUCHING";
        if ("GLIDING".equals(s)) return "FALL_FLYING";
        if ("SPIN_ATTACK".equals(s)) return "RIPTIDE";
        if ("MOUNTED".equals(s)) return "RIDING";

        return switch (s) {
            case "SWIMMING", "SLEEPING", "CROUCHING", "FALL_FLYING", "RIPTIDE", "RIDING", "SITTING", "STANDING" -> s;
            default -> "SWIMMING";
        };
    }

    /**
     * Once per second, starting after one second, rewrites each corpse's nameplate with the live
     * countdown. It cancels itself when the owning plugin is disabled and skips the pass while
     * nameplates are off.
     */
    private void startNameplateUpdater() {
        if (nameplateUpdater != null) return;
        nameplateUpdater = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    if (!plugin.owningPlugin().isEnabled()) { cancel(); return; }
                    if (!isNameplateEnabled()) return;

                    // The format is read once per pass and shared by all corpses.
                    String format = getNameplateFormat();
                    for (Corpse c : corpses.values()) {
                        if (c == null) continue;
                        UUID npId = c.getNameplateId();
                        if (npId == null) continue;
                        Entity ent = Bukkit.getEntity(npId);
                        // A nameplate that cannot be found or is no longer valid is forgotten, and
                        // the corpse keeps running without one. In an unloaded chunk it is only out
                        // of reach, so its id is kept.
                        if (!(ent instanceof TextDisplay td) || !ent.isValid()) {
                            Location at = c.getLocation();
                            // Chunk coordinates come from block coordinates shifted right by 4, so
                            // block X -17 lies in chunk -2.
                            if (at.getWorld() != null && !at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) continue;
                            c.setNameplateId(null);
                            continue;
                        }

                        // The countdown stops at 0. With 125 seconds left, {seconds} becomes 125
                        // and {mmss} and {time} become 2:05.
                        long remainingMs = Math.max(0, c.getExpiresAtEpochMs() - System.currentTimeMillis());
                        long seconds = remainingMs / 1000L;
                        long mins = seconds / 60L;
                        long secs = seconds % 60L;
                        String mmss = mins + ":" + (secs < 10 ? ("0" + secs) : String.valueOf(secs));

                        String msg = format
                                .replace("{player}", String.valueOf(c.getPlayerName()))
                                .replace("{seconds}", String.valueOf(seconds))
                                .replace("{mmss}", mmss)
                                .replace("{time}", mmss);
                        TextCompat.setTextDisplayText(plugin.owningPlugin(), td, plugin.formatNameplateText(msg));
                    }
                } catch (Throwable ignored) {}
            }
        };
        nameplateUpdater.runTaskTimer(plugin.owningPlugin(), 20L, 20L);
    }

    /**
     * An explicit visuals.nameplate.enabled wins even when it is false. Only when that key is
     * absent is the older player-model key read. Both default to off.
     */
    private boolean isNameplateEnabled() {
        // Prefer global nameplate config, fall back to the player-model nameplate keys.
        try {
            if (plugin.getConfig().contains("visuals.nameplate.enabled")) {
                return plugin.getConfig().getBoolean("visuals.nameplate.enabled", false);
            }
        } catch (Throwable ignored) {}
        return plugin.getConfig().getBoolean("visuals.player-model.nameplate.enabled", false);
    }

    /**
     * A format under the new key wins. Otherwise the older key is used, with default "&7{player}",
     * trimmed.
     */
    private String getNameplateFormat() {
        try {
            String fmt = plugin.getConfig().getString("visuals.nameplate.format", null);
            if (fmt != null) return String.valueOf(fmt).trim();
        } catch (Throwable ignored) {}
        return String.valueOf(plugin.getConfig().getString("visuals.player-model.nameplate.format", "&7{player}")).trim();
    }

    /**
     * Uses the visuals.nameplate key for the axis when present, else the older player-model key,
     * else the given default.
     */
    private double getNameplateOffset(String axis, double def) {
        String keyNew = "visuals.nameplate." + axis + "-offset";
        String keyOld = "visuals.player-model.nameplate." + axis + "-offset";
        try {
            if (plugin.getConfig().contains(keyNew)) return plugin.getConfig().getDouble(keyNew, def);
        } catch (Throwable ignored) {}
        return plugin.getConfig().getDouble(keyOld, def);
    }

    /**
     * Same new-then-old key lookup as getNameplateOffset, for booleans.
     */
    private boolean getNameplateFlag(String keyTail, boolean def) {
        String keyNew = "visuals.nameplate." + keyTail;
        String keyOld = "visuals.player-model.nameplate." + keyTail;
        try {
            if (plugin.getConfig().contains(keyNew)) return plugin.getConfig().getBoolean(keyNew, def);
        } catch (Throwable ignored) {}
        return plugin.getConfig().getBoolean(keyOld, def);
    }

    /**
     * A missing style or a read failure gives FLAT, which billboardForNameplateStyle maps to
     * FIXED.
     */
    private String getNameplateStyle() {
        try {
            String s = plugin.getConfig().getString("visuals.nameplate.style", null);
            if (s == null) return "FLAT";
            return s.trim().toUpperCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "FLAT";
        }
    }

    /**
     * BILLBOARD, NAME_TAG, NAMETAG and AUTO turn toward the viewer around the vertical axis, with
     * CENTER tried if VERTICAL is unavailable. Every other style, FLAT included, stays FIXED.
     */
    private Display.Billboard billboardForNameplateStyle(String style) {
        if (style == null) return Display.Billboard.FIXED;
        String s = style.trim().toUpperCase(Locale.ROOT);
        if ("BILLBOARD".equals(s) || "NAME_TAG".equals(s) || "NAMETAG".equals(s) || "AUTO".equals(s)) {
            try { return Display.Billboard.valueOf("VERTICAL"); } catch (Throwable ignored) {}
            try { return Display.Billboard.valueOf("CENTER"); } catch (Throwable ignored) {}
        }
        return Display.Billboard.FIXED;
    }

    /**
     * Spawns one text display per corpse. It is skipped when nameplates are disabled, the anchor
     * is gone, or the corpse already has one. The display is linked to the anchor, follows it
     * until grounded, and is seeded with the countdown so it does not wait for the next updater
     * pass.
     */
    private void maybeSpawnNameplate(Corpse corpse, ArmorStand anchor) {
        if (corpse == null || anchor == null) return;
        if (!anchor.isValid()) return;
        if (!isNameplateEnabled()) return;
        if (corpse.getNameplateId() != null) return;

        // Offsets default to 1.0 above the anchor. When the corpse scale applies to offsets, they
        // are multiplied by it, so scale 2 puts the text 2.0 above.
        double y = getNameplateOffset("y", 1.0);
        double x = getNameplateOffset("x", 0.0);
        double z = getNameplateOffset("z", 0.0);

        double corpseScale = readCorpseScale(anchor);
        if (corpseScaleEnabled() && scaleAppliesToNameplateOffsets()) {
            x *= corpseScale;
            y *= corpseScale;
            z *= corpseScale;
        }
        boolean seeThrough = getNameplateFlag("see-through", true);
        boolean shadow = getNameplateFlag("shadow", false);
        String style = getNameplateStyle();
        Display.Billboard bb = billboardForNameplateStyle(style);

        Location base = anchor.getLocation().clone().add(x, y, z);
        TextDisplay td;
        try {
            td = anchor.getWorld().spawn(base, TextDisplay.class, d -> {
                try { d.setPersistent(true); } catch (Throwable ignored) {}
                try { d.setInvulnerable(true); } catch (Throwable ignored) {}
                try { d.setBillboard(bb); } catch (Throwable ignored) {}
                try { d.setSeeThrough(seeThrough); } catch (Throwable ignored) {}
                try { d.setShadowed(shadow); } catch (Throwable ignored) {}

                // Full text opacity and a fixed line width.
                try { d.setTextOpacity((byte) -1); } catch (Throwable ignored) {}
                try { d.setLineWidth(200); } catch (Throwable ignored) {}

                try { d.setViewRange((float) plugin.getConfig().getDouble("visuals.nameplate.view-range", 4.0)); } catch (Throwable ignored) {}
            });
        } catch (Throwable t) {
            // A failed nameplate spawn must not break corpse spawning.
            if (plugin.getConfig().getBoolean("debug.log-spawns", false)) {
                plugin.getLogger().warning("[Visuals] Failed to spawn nameplate TextDisplay: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            return;
        }

        if (td == null) return;

        try {
            // Text size is visuals.nameplate.scale times the corpse scale when that applies, so
            // 1.0 × 0.5 gives 0.5. A result of exactly 1 leaves the transformation untouched.
            float baseScale = (float) plugin.getConfig().getDouble("visuals.nameplate.scale", 1.0);
            float finalScale = baseScale;
            if (corpseScaleEnabled() && scaleAppliesToNameplate()) {
                finalScale *= (float) corpseScale;
            }
            if (finalScale != 1.0f) {
                Transformation t = td.getTransformation();
                Vector3f sc = new Vector3f(t.getScale()).mul(finalScale);
                td.setTransformation(new Transformation(t.getTranslation(), t.getLeftRotation(), sc, t.getRightRotation()));
            }
        } catch (Throwable ignored) {}

        // despawnNow and clearNear use the corpse marker and anchor id on the display to remove it
        // along with the corpse.
        try {
            PDCUtil.setByte(td, CorpsesPlugin.KEY_IS_CORPSE, (byte) 1);
            PDCUtil.setUUID(td, CorpsesPlugin.KEY_CORPSE_ID, anchor.getUniqueId());
        } catch (Throwable ignored) {}

        // Storing the id prevents a second nameplate from being spawned and lets the updater and
        // dynamic grounding find this one.
        corpse.setNameplateId(td.getUniqueId());
        startAnchorFollowUntilGrounded(anchor, td, x, y, z);

        try {
            // Seed with current remaining time.
            long remainingMs = Math.max(0, corpse.getExpiresAtEpochMs() - System.currentTimeMillis());
            long seconds = remainingMs / 1000L;
            long mins = seconds / 60L;
            long secs = seconds % 60L;
            String mmss = mins + ":" + (secs < 10 ? ("0" + secs) : String.valueOf(secs));

            String msg = getNameplateFormat()
                    .replace("{player}", String.valueOf(corpse.getPlayerName()))
                    .replace("{seconds}", String.valueOf(seconds))
                    .replace("{mmss}", mmss)
                    .replace("{time}", mmss);
            TextCompat.setTextDisplayText(plugin.owningPlugin(), td, plugin.formatNameplateText(msg));
        } catch (Throwable ignored) {}
    }

    /**
     * ARMOR_STAND and null modes build nothing here. PLAYER_MODEL uses the render service only
     * when it is available and a live Player is given; otherwise the item display is spawned
     * instead.
     */
    private void spawnNonArmorStandVisual(ArmorStand anchor, CorpseVisualMode visualMode, PoseManager.Pose pose, Player dead) {
        if (anchor == null || !anchor.isValid()) return;
        if (visualMode == null || visualMode == CorpseVisualMode.ARMOR_STAND) return;

        switch (visualMode) {
            case ITEM_DISPLAY -> spawnItemDisplayVisual(anchor, pose);
            case PLAYER_MODEL -> {
                if (playerModelVisualService != null && playerModelVisualService.isAvailable() && dead != null) {
                    playerModelVisualService.spawnWhenGrounded(anchor.getUniqueId(), anchor, dead);

                    // Optional safety marker; can be turned off while LibsDisguises renders the model.
                    boolean safetyEnabled = plugin.getConfig().getBoolean("visuals.player-model.safety-marker.enabled", true);
                    boolean disableWhenLibs = plugin.getConfig().getBoolean("visuals.player-model.safety-marker.disable-when-libsdisguises", true);
                    String renderer = String.valueOf(plugin.getConfig().getString("visuals.player-model.renderer", "AUTO")).trim().toUpperCase(Locale.ROOT);
                    boolean libsPresent = Bukkit.getPluginManager().isPluginEnabled("LibsDisguises");
                    boolean usingLibs = "LIBSDISGUISES".equals(renderer) || ("AUTO".equals(renderer) && libsPresent);

                    // The marker is spawned when the safety marker is on and either
                    // disable-when-libsdisguises is off or the LibsDisguises renderer is not in
                    // use. With both flags on and that renderer active, no marker appears.
                    if (safetyEnabled && (!disableWhenLibs || !usingLibs)) {
                        spawnItemDisplayVisual(anchor, pose);
                    }
                } else {
                    spawnItemDisplayVisual(anchor, pose);
                }
            }
            default -> {}
        }
    }

    /**
     * Spawns the item display, and optionally an interaction hitbox, at an offset from the anchor.
     * Both are linked to the anchor id, recorded on the registered corpse, and follow the anchor
     * until it is grounded. Every caller in this class registers the corpse before calling.
     */
    private void spawnItemDisplayVisual(ArmorStand anchor, PoseManager.Pose pose) {
        FileConfiguration cfg = plugin.getConfig();
        World w = anchor.getWorld();
        UUID rootId = anchor.getUniqueId();

        // A pose's item display settings replace the config only when they name a material.
        // Offsets, scale, rotation and transform then all come from the pose.
        PoseManager.Pose.ItemDisplaySettings s = (pose != null) ? pose.itemDisplay : null;
        boolean usePoseModel = (s != null && s.material != null);

        ItemStack item = usePoseModel ? buildItemDisplayItem(s.material, s.customModelData) : buildItemDisplayItem(cfg);

        double ox = usePoseModel ? s.offX : cfg.getDouble("visuals.item-display.offset.x", 0.0);
        double oy = usePoseModel ? s.offY : cfg.getDouble("visuals.item-display.offset.y", 0.5);
        double oz = usePoseModel ? s.offZ : cfg.getDouble("visuals.item-display.offset.z", 0.0);
        double baseScale = usePoseModel ? s.scale : cfg.getDouble("visuals.item-display.scale", 0.75);
        double corpseScale = readCorpseScale(anchor);
        // Final size is the base scale times the corpse scale when that applies, so 0.75 × 2 gives
        // 1.5.
        double scale = (corpseScaleEnabled() && scaleAppliesToItemDisplay()) ? (baseScale * corpseScale) : baseScale;

        Location base = anchor.getLocation().clone();
        // Spawn at a neutral yaw/pitch; the rotation is applied after spawning.
        base.setYaw(0f);
        base.setPitch(0f);
        base.add(ox, oy, oz);

        float yaw = usePoseModel ? s.yaw : (float) cfg.getDouble("visuals.item-display.rotation.yaw", 0.0);
        float pitch = usePoseModel ? s.pitch : (float) cfg.getDouble("visuals.item-display.rotation.pitch", 0.0);
        float roll = usePoseModel ? s.roll : 0f;

        // Optional randomization (purely for visuals). Pose-based models skip randomization.
        boolean randomRot = !usePoseModel && cfg.getBoolean("visuals.item-display.random-rotation.enabled", false);
        // Random rotation applies only to config-based displays. Yaw and pitch are drawn uniformly
        // between their bounds, 0 to 360 and -12 to 12 by default.
        if (randomRot) {
            double yawMin = cfg.getDouble("visuals.item-display.random-rotation.yaw-min", 0.0);
            double yawMax = cfg.getDouble("visuals.item-display.random-rotation.yaw-max", 360.0);
            double pitchMin = cfg.getDouble("visuals.item-display.random-rotation.pitch-min", -12.0);
            double pitchMax = cfg.getDouble("visuals.item-display.random-rotation.pitch-max", 12.0);
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            yaw = (float) (yawMin + (yawMax - yawMin) * rnd.nextDouble());
            pitch = (float) (pitchMin + (pitchMax - pitchMin) * rnd.nextDouble());
        }

        ItemDisplay d = w.spawn(base, ItemDisplay.class, disp -> {
            disp.setItemStack(item);
            disp.setPersistent(true);
            disp.setInvulnerable(true);
            disp.setSilent(true);
            try { disp.setViewRange((float) cfg.getDouble("visuals.item-display.view-range", 4.0)); } catch (Throwable ignored) {}

            // An unknown transform name falls back to GROUND.
            String transform = usePoseModel ? String.valueOf(s.transform) : String.valueOf(cfg.getString("visuals.item-display.transform", "GROUND"));
            try {
                ItemDisplay.ItemDisplayTransform t = ItemDisplay.ItemDisplayTransform.valueOf(transform.toUpperCase(Locale.ROOT));
                disp.setItemDisplayTransform(t);
            } catch (Exception ignored) {
                disp.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GROUND);
            }

            // Scale + roll are applied through the display transformation. Yaw/pitch are applied via
            // entity rotation (set after spawn).
            try {
                Transformation t = disp.getTransformation();
                Vector3f sc = new Vector3f((float) scale, (float) scale, (float) scale);
                Quaternionf left = new Quaternionf(t.getLeftRotation());
                // A roll larger than 0.0001 degrees becomes a Z rotation that replaces the
                // existing left rotation. Otherwise that rotation is kept and only the scale
                // changes.
                if (Math.abs(roll) > 0.0001f) {
                    left = new Quaternionf().rotateZ((float) Math.toRadians(roll));
                }
                disp.setTransformation(new Transformation(t.getTranslation(), left, sc, t.getRightRotation()));
            } catch (Throwable ignored) {}

            try {
                PDCUtil.setByte(disp, CorpsesPlugin.KEY_IS_CORPSE, (byte) 1);
                PDCUtil.setUUID(disp, CorpsesPlugin.KEY_CORPSE_ID, rootId);
            } catch (Throwable ignored) {}
        });

        // Apply spawn rotation (if supported)
        try {
            // Yaw and pitch are applied by teleporting the spawned display, since it was spawned
            // at 0 and 0.
            Location at = d.getLocation();
            at.setYaw(yaw);
            at.setPitch(pitch);
            d.teleport(at);
        } catch (Throwable ignored) {}

        // Record the marker on the corpse if it is already registered.
        Corpse corpse = corpses.get(rootId);
        if (corpse != null) corpse.setDisplayMarkerId(d.getUniqueId());

        // Optional interaction hitbox for the item display (click to open corpse).
        boolean hitboxEnabled = cfg.getBoolean("visuals.item-display.interaction.enabled", true);
        // The hitbox defaults to 1.1 wide and 0.6 tall, is scaled by the corpse scale when that
        // applies, and is never smaller than 0.1. It sits at the same offset as the display and
        // carries the allow-interact byte.
        if (hitboxEnabled) {
            double widthCfg = cfg.getDouble("visuals.item-display.interaction.width", 1.1);
            double heightCfg = cfg.getDouble("visuals.item-display.interaction.height", 0.6);
            double interactionScale = (corpseScaleEnabled() && scaleAppliesToInteraction()) ? corpseScale : 1.0;
            double width = widthCfg * interactionScale;
            double height = heightCfg * interactionScale;

            Location hitLoc = anchor.getLocation().clone().add(ox, oy, oz);
            try {
                Interaction it = w.spawn(hitLoc, Interaction.class, inter -> {
                    inter.setPersistent(true);
                    inter.setInvulnerable(true);
                    inter.setSilent(true);
                    inter.setInteractionWidth((float) Math.max(0.1, width));
                    inter.setInteractionHeight((float) Math.max(0.1, height));
                    try {
                        PDCUtil.setByte(inter, CorpsesPlugin.KEY_IS_CORPSE, (byte) 1);
                        PDCUtil.setUUID(inter, CorpsesPlugin.KEY_CORPSE_ID, rootId);
                        PDCUtil.setByte(inter, CorpsesPlugin.KEY_ALLOW_INTERACT, (byte) 1);
                    } catch (Throwable ignored) {}
                });
                if (corpse != null) corpse.setInteractionId(it.getUniqueId());
                startAnchorFollowUntilGrounded(anchor, it, ox, oy, oz);
            } catch (Throwable ignored) {}
        }

        // Each display gets its own follower with the same offset.
        startAnchorFollowUntilGrounded(anchor, d, ox, oy, oz);
    }

    /**
     * Unknown material names fall back to PAPER. Custom model data is set only when it is
     * positive.
     */
    private ItemStack buildItemDisplayItem(FileConfiguration cfg) {
        String matRaw = String.valueOf(cfg.getString("visuals.item-display.item.material", "PAPER")).trim();
        Material mat = Material.matchMaterial(matRaw);
        if (mat == null) mat = Material.PAPER;

        ItemStack it = new ItemStack(mat);
        int cmd = cfg.getInt("visuals.item-display.item.custom-model-data", 0);
        try {
            if (cmd > 0 && it.getItemMeta() != null) {
                ItemMeta meta = it.getItemMeta();
                meta.setCustomModelData(cmd);
                it.setItemMeta(meta);
            }
        } catch (Throwable ignored) {}
        return it;
    }

    /**
     * Builds the item the same way for a pose's material; a null material becomes PAPER.
     */
    private ItemStack buildItemDisplayItem(Material mat, int cmd) {
        if (mat == null) mat = Material.PAPER;
        ItemStack it = new ItemStack(mat);
        try {
            if (cmd > 0 && it.getItemMeta() != null) {
                ItemMeta meta = it.getItemMeta();
                meta.setCustomModelData(cmd);
                it.setItemMeta(meta);
            }
        } catch (Throwable ignored) {}
        return it;
    }

    /**
     * Each tick, moves the child to the anchor position plus the fixed offset. It removes the
     * child if the anchor vanishes and stops if the child vanishes. It also stops after the move
     * on which the anchor reads grounded, and gives up after 1200 ticks, about one minute at 20
     * ticks per second.
     */
    private void startAnchorFollowUntilGrounded(ArmorStand anchor, Entity child, double ox, double oy, double oz) {
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (anchor == null || !anchor.isValid()) {
                    // Anchor can disappear abruptly (despawn/removal). Make sure the follower doesn't linger.
                    try {
                        if (child != null && child.isValid()) {
                            child.remove();
                        }
                    } catch (Throwable ignored) {}
                    cancel();
                    return;
                }
                if (child == null || !child.isValid()) {
                    cancel();
                    return;
                }

                // The teleport happens before the grounded check, so on the tick it stops the
                // child still gets one last move to the final anchor position. The child keeps its
                // own yaw and pitch.
                Location base = anchor.getLocation().clone().add(ox, oy, oz);
                base.setYaw(child.getLocation().getYaw());
                base.setPitch(child.getLocation().getPitch());
                try {
                    child.teleport(base);
                } catch (Throwable ignored) {}

                Byte grounded = null;
                try {
                    grounded = PDCUtil.getByte(anchor, CorpsesPlugin.KEY_GROUNDED);
                } catch (Throwable ignored) {}
                if (grounded != null && grounded == (byte) 1) {
                    cancel();
                    return;
                }
                ticks++;
                if (ticks > 1200) cancel(); // safety
            }
        }.runTaskTimer(plugin.owningPlugin(), 1L, 1L);
    }

    /**
     * Lowers a stand through water by teleport until it leaves water, reaches the bottom surface,
     * or hits the tick limit. Each of these exits calls finalizePlacement.
     */
    private void startWaterSink(ArmorStand stand, Location deathLoc, PoseManager.Pose pose, double poseOffsetY) {
        FileConfiguration cfg = plugin.getConfig();
        // The step is at least 0.005 blocks per tick (default 0.05, one block per second at 20
        // ticks per second). The limit is at least 20 ticks (default 2000). With the default step,
        // 3 blocks of water take about 60 ticks.
        double step = Math.max(0.005, cfg.getDouble("placement.water-sink.step-per-tick", 0.05));
        int maxTicks = Math.max(20, cfg.getInt("placement.water-sink.max-ticks", 2000));
        boolean uprightUntilGround = cfg.getBoolean("placement.water-sink.upright-until-ground", true);

        try { stand.setGravity(false); } catch (Throwable ignored) {}

        // While sinking, keep the stand upright (unless disabled). Pose will be applied on final placement.
        if (!uprightUntilGround && pose != null) {
            // With upright-until-ground off, the pose is applied at the start. Otherwise only
            // finalizePlacement applies it.
            try { pose.apply(stand); } catch (Throwable ignored) {}
        }

        new BukkitRunnable() {
            int t = 0;
            @Override public void run() {
                if (!stand.isValid()) { cancel(); return; }
                if (!isWaterLike(stand.getLocation())) {
                    finalizePlacement(stand, deathLoc, pose, poseOffsetY);
                    cancel();
                    return;
                }
                // Sink until we hit the bottom surface.
                // Ignore fluid surfaces and allow fallback so the body settles on the bottom.
                SurfaceHit hit = SurfaceResolver.resolveSurfaceY(
                    stand.getLocation(),
                    cfg.getDouble("placement.ray-start", 2.0),
                    cfg.getDouble("placement.ray-depth", 6.0),
                    cfg.getDouble("placement.max-snap-distance", 6.0),
                    false,
                    true
                );
                // The target sits 0.01 above the surface found below the stand, and being within
                // 0.02 of it counts as landed.
                double groundTargetY = hit.y + 0.01;
                Location l = stand.getLocation();
                if (l.getY() <= groundTargetY + 0.02) {
                    finalizePlacement(stand, deathLoc, pose, poseOffsetY);
                    cancel();
                    return;
                }
                // Each step is clamped so the stand never goes below the target.
                double newY = Math.max(groundTargetY, l.getY() - step);
                stand.teleport(new Location(l.getWorld(), l.getX(), newY, l.getZ(), l.getYaw(), l.getPitch()));
                t++;
                if (t >= maxTicks) {
                    finalizePlacement(stand, deathLoc, pose, poseOffsetY);
                    cancel();
                }
            }
        }.runTaskTimer(plugin.owningPlugin(), 1L, 1L);
    }

    /**
     * Common end of every placement route. It snaps the stand, applies the pose, turns gravity off
     * and sets grounded byte 1. It then copies the final position and unlock time into the
     * registered record, renders mob visuals, and requests a save.
     */
    private void finalizePlacement(ArmorStand stand, Location deathLoc, PoseManager.Pose pose, double poseOffsetY) {
        if (stand == null || deathLoc == null) return;
        applyFinalSnap(stand, deathLoc, poseOffsetY);
        // The pose is applied after the snap teleport.
        if (pose != null) {
            try { pose.apply(stand); } catch (Throwable ignored) {}
        }
        try {
            stand.setGravity(false);
            // Grounded 1 here ends the follower tasks on their next run and makes the corpse
            // eligible for dynamic grounding.
            stand.getPersistentDataContainer().set(CorpsesPlugin.KEY_GROUNDED, PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {}
        try {
            Corpse c = corpses.get(stand.getUniqueId());
            if (c != null) {
                c.setLocation(stand.getLocation());

                // If config requires grounded / post-landing delay, the grounded logic can shift UNLOCK_AT.
                // Store it back so plugin restarts won't "forget" the interaction delay.
                Long unlockAt = stand.getPersistentDataContainer().get(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG);
                // The unlock time copied here is the one applyFinalSnap just wrote on the anchor.
                if (unlockAt != null) c.setUnlockAtEpochMs(unlockAt);
            }
        } catch (Throwable ignored) {}

        // Apply mob disguise visuals, then persist.
        try { applyMobCorpseVisualsIfNeeded(stand); } catch (Throwable ignored) {}
        try { storage.requestSave(); } catch (Throwable ignored) {}
    }

    /**
     * Computes and applies the resting position. ABSOLUTE places the stand relative to the death
     * point's own height. The other modes probe for a surface from the stand's current position,
     * with fallback disabled for FALL_TO_GROUND. In both cases X and Z come from the death point,
     * plus any player-model offset.
     */
    private void applyFinalSnap(ArmorStand stand, Location deathLoc, double poseOffsetY) {
        FileConfiguration cfg = plugin.getConfig();
        String modeStr = cfg.getString("placement.mode", "SNAP_TO_SURFACE");
        PlacementMode mode;
        try { mode = PlacementMode.valueOf(modeStr.toUpperCase()); } catch (Exception e) { mode = PlacementMode.SNAP_TO_SURFACE; }

        // Prefer locked pose offset if present
        try {
            // The offset stored on the anchor at spawn replaces the passed value when present.
            Double locked = stand.getPersistentDataContainer().get(CorpsesPlugin.KEY_POSE_OFFSET, PersistentDataType.DOUBLE);
            if (locked != null) poseOffsetY = locked;
        } catch (Throwable ignored) {}

        // Player model pose offsets (per pose)
        double playerPoseLiftY = 0.0;
        try {
            String pmPose = stand.getPersistentDataContainer().get(CorpseKeys.KEY_PLAYER_MODEL_POSE, PersistentDataType.STRING);
            if (pmPose != null && !pmPose.isBlank()) {
                playerPoseLiftY = cfg.getDouble("visuals.player-model.pose-offsets." + pmPose.trim().toUpperCase(Locale.ROOT), 0.0);
            }
        } catch (Throwable ignored) {}

        // The pose offset and the player-model pose lift are summed and clamped to the placement
        // range, -3 to 3 by default, so 2.5 + 1.0 becomes 3.0.
        double sum = clamp(poseOffsetY + playerPoseLiftY, cfg.getDouble("placement.clamp-y-offset-min", -3.0), cfg.getDouble("placement.clamp-y-offset-max", 3.0));

        // For ABSOLUTE, the destination Y is death Y + sum + 0.01 + offset.y. A death at 64.0 with
        // sum 0.2 therefore lands at 64.21 whatever lies below.
        if (mode == PlacementMode.ABSOLUTE) {
            // Absolute: place relative to the death location itself.
            float destYaw = deathLoc.getYaw();
            float destPitch = deathLoc.getPitch();
            double ox = 0.0;
            double oy = 0.0;
            double oz = 0.0;

            // Player model display tuning (applied also for ABSOLUTE teleports)
            try {
                String pmPose = stand.getPersistentDataContainer().get(CorpseKeys.KEY_PLAYER_MODEL_POSE, PersistentDataType.STRING);
                if (pmPose != null && !pmPose.isBlank()) {
                    ox = cfg.getDouble("visuals.player-model.offset.x", 0.0);
                    oy = cfg.getDouble("visuals.player-model.offset.y", 0.0);
                    oz = cfg.getDouble("visuals.player-model.offset.z", 0.0);

                    boolean lockYaw = cfg.getBoolean("visuals.player-model.rotation.lock-yaw", false);
                    double yawFixed = cfg.getDouble("visuals.player-model.rotation.yaw", 0.0);
                    double yawOffset = cfg.getDouble("visuals.player-model.rotation.yaw-offset", 0.0);
                    // With lock-yaw on, yaw is fixed to rotation.yaw; otherwise it is the death
                    // yaw plus yaw-offset. Pitch starts at rotation.pitch, a per-pose override
                    // replaces it, and the result is clamped to plus or minus 90 degrees.
                    if (lockYaw) {
                        destYaw = (float) yawFixed;
                    } else {
                        destYaw = (float) (destYaw + yawOffset);
                    }

                    double basePitch = cfg.getDouble("visuals.player-model.rotation.pitch", 0.0);
                    destPitch = (float) basePitch;
                    String poseKey = pmPose.trim().toUpperCase(Locale.ROOT);
                    String pKey = "visuals.player-model.pose-pitch-overrides." + poseKey;
                    if (cfg.contains(pKey)) {
                        destPitch = (float) cfg.getDouble(pKey, basePitch);
                    }
                    if (destPitch > 90f) destPitch = 90f;
                    if (destPitch < -90f) destPitch = -90f;
                }
            } catch (Throwable ignored) {}

            Location dest = new Location(deathLoc.getWorld(),
                    deathLoc.getX() + ox,
                    deathLoc.getY() + sum + 0.01 + oy,
                    deathLoc.getZ() + oz,
                    destYaw,
                    destPitch);

            // Teleport now and again on the next tick to override post-death knockback.
            stand.teleport(dest);
            stand.setGravity(false);

            // Ensure interaction delay does not start before it lands (if enabled in config).
            try {
                boolean requireGrounded = plugin.getConfig().getBoolean("interaction.require-grounded", true);
                long extraSec = Math.max(0L, plugin.getConfig().getLong("interaction.post-landing-extra-seconds", 0L));
                // When require-grounded is on (the default) or extra seconds are set, the unlock
                // time becomes the later of its current value and now plus the extra. Say the open
                // delay ends at t0+5000 and the extra is 3 seconds. Landing at t0+4000 gives
                // t0+7000, while landing at t0+1000 keeps t0+5000.
                if (requireGrounded || extraSec > 0L) {
                    long now = System.currentTimeMillis();
                    long extra = extraSec * 1000L;
                    PersistentDataContainer pdc = stand.getPersistentDataContainer();
                    Long existing = pdc.get(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG);
                    long candidate = now + extra;
                    long finalUnlock = (existing == null) ? candidate : Math.max(existing, candidate);
                    pdc.set(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG, finalUnlock);
                }
            } catch (Throwable ignored) {}

            // The next-tick pass repeats the teleport and the unlock calculation, so the unlock
            // time is measured again from that later moment.
            Bukkit.getScheduler().runTask(plugin.owningPlugin(), () -> {
                try { stand.setVelocity(new Vector(0, 0, 0)); } catch (Throwable ignored) {}
                stand.teleport(dest);
                stand.setGravity(false);

                // Re-apply grounded-unlock delay after we resettle.
                try {
                    boolean requireGrounded = plugin.getConfig().getBoolean("interaction.require-grounded", true);
                    long extraSec = Math.max(0L, plugin.getConfig().getLong("interaction.post-landing-extra-seconds", 0L));
                    if (requireGrounded || extraSec > 0L) {
                        long now = System.currentTimeMillis();
                        long extra = extraSec * 1000L;
                        PersistentDataContainer pdc = stand.getPersistentDataContainer();
                        Long existing = pdc.get(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG);
                        long candidate = now + extra;
                        long finalUnlock = (existing == null) ? candidate : Math.max(existing, candidate);
                        pdc.set(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG, finalUnlock);
                    }
                } catch (Throwable ignored) {}
            });
            // surfaceY is logged as NaN because this mode makes no probe, and the global column is
            // passed as 0.0.
            debugY(deathLoc, Double.NaN, 0.0, 0.0, poseOffsetY, dest.getY(), "ABSOLUTE", "NONE");
            return;
        }

        Location base = stand.getLocation();
        // FALL_TO_GROUND passes allowFallback false, so the probe must find a real surface. The
        // other modes may accept the resolver's fallback height.
        boolean allowFallback = (mode != PlacementMode.FALL_TO_GROUND);
        SurfaceHit hit = SurfaceResolver.resolveSurfaceY(
            base,
            cfg.getDouble("placement.ray-start", 2.0),
            cfg.getDouble("placement.ray-depth", 6.0),
            cfg.getDouble("placement.max-snap-distance", 6.0),
            cfg.getBoolean("placement.allow-in-fluids", false),
            allowFallback
        );
        // finalY is surface + clamped sum + 0.01, so surface 64.0 and sum 0.2 give 64.21. The
        // player-model offset.y is added afterwards.
        double finalY = hit.y + sum + 0.01;

        float destYaw = deathLoc.getYaw();
        float destPitch = deathLoc.getPitch();
        double ox = 0.0;
        double oy = 0.0;
        double oz = 0.0;

        // Player model display tuning (use per-pose key left in PDC so it can vary by pose)
        try {
            String pmPose = stand.getPersistentDataContainer().get(CorpseKeys.KEY_PLAYER_MODEL_POSE, PersistentDataType.STRING);
            if (pmPose != null && !pmPose.isBlank()) {
                ox = cfg.getDouble("visuals.player-model.offset.x", 0.0);
                oy = cfg.getDouble("visuals.player-model.offset.y", 0.0);
                oz = cfg.getDouble("visuals.player-model.offset.z", 0.0);

                boolean lockYaw = cfg.getBoolean("visuals.player-model.rotation.lock-yaw", false);
                double yawFixed = cfg.getDouble("visuals.player-model.rotation.yaw", 0.0);
                double yawOffset = cfg.getDouble("visuals.player-model.rotation.yaw-offset", 0.0);
                // Same yaw and pitch rules as the ABSOLUTE branch: fixed or offset yaw, base or
                // per-pose pitch, and pitch clamped to plus or minus 90.
                if (lockYaw) destYaw = (float) yawFixed;
                else destYaw = (float) (destYaw + yawOffset);

                double basePitch = cfg.getDouble("visuals.player-model.rotation.pitch", 0.0);
                destPitch = (float) basePitch;
                String poseKey = pmPose.trim().toUpperCase(Locale.ROOT);
                String pKey = "visuals.player-model.pose-pitch-overrides." + poseKey;
                if (cfg.contains(pKey)) destPitch = (float) cfg.getDouble(pKey, basePitch);
                if (destPitch > 90f) destPitch = 90f;
                if (destPitch < -90f) destPitch = -90f;
            }
        } catch (Throwable ignored) {}

        Location dest = new Location(deathLoc.getWorld(), deathLoc.getX() + ox, finalY + oy, deathLoc.getZ() + oz, destYaw, destPitch);

        // Teleport now and again on the next tick to override post-death knockback.
        stand.teleport(dest);
        stand.setGravity(false);

        // Ensure interaction delay does not start before it lands (if enabled in config).
        try {
            boolean requireGrounded = plugin.getConfig().getBoolean("interaction.require-grounded", true);
            long extraSec = Math.max(0L, plugin.getConfig().getLong("interaction.post-landing-extra-seconds", 0L));
            if (requireGrounded || extraSec > 0L) {
                long now = System.currentTimeMillis();
                long extra = extraSec * 1000L;
                PersistentDataContainer pdc = stand.getPersistentDataContainer();
                Long existing = pdc.get(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG);
                long candidate = now + extra;
                long finalUnlock = (existing == null) ? candidate : Math.max(existing, candidate);
                pdc.set(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG, finalUnlock);
            }
        } catch (Throwable ignored) {}

        Bukkit.getScheduler().runTask(plugin.owningPlugin(), () -> {
            try { stand.setVelocity(new Vector(0, 0, 0)); } catch (Throwable ignored) {}
            stand.teleport(dest);
            stand.setGravity(false);

            // Re-apply grounded-unlock delay after we resettle.
            try {
                boolean requireGrounded = plugin.getConfig().getBoolean("interaction.require-grounded", true);
                long extraSec = Math.max(0L, plugin.getConfig().getLong("interaction.post-landing-extra-seconds", 0L));
                if (requireGrounded || extraSec > 0L) {
                    long now = System.currentTimeMillis();
                    long extra = extraSec * 1000L;
                    PersistentDataContainer pdc = stand.getPersistentDataContainer();
                    Long existing = pdc.get(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG);
                    long candidate = now + extra;
                    long finalUnlock = (existing == null) ? candidate : Math.max(existing, candidate);
                    pdc.set(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG, finalUnlock);
                }
            } catch (Throwable ignored) {}
        });
        // Logs the probe height, its adjustment and how it was resolved when debug.y-placement is
        // on.
        debugY(deathLoc, hit.y, hit.adjustment, 0.0, poseOffsetY, finalY, mode.name(), hit.resolution.name());
    }

		/**
		 * Dresses a player-model anchor with the same head, armor and hand choices as an
		 * armor-stand corpse. All steps share one catch, so a failure stops the remaining slots.
		 */
		private void applyFallingVisualGear(ArmorStand as, Player dead) {
			if (as == null || dead == null) return;
			try {
				if (as.getEquipment() == null) return;
			} catch (Throwable ignored) {
				return;
			}

			try {
				if (plugin.getConfig().getBoolean("display-items.helmet.enabled", true)) {
					ItemStack head = createHeadItem(dead);
					if (head != null && head.getType() != Material.AIR) {
						as.getEquipment().setHelmet(head);
					}
				}

				PlayerInventory pinv = dead.getInventory();
				if (plugin.getConfig().getBoolean("display-items.chestplate", true) && pinv.getChestplate() != null) {
					as.getEquipment().setChestplate(pinv.getChestplate().clone());
				}
				if (plugin.getConfig().getBoolean("display-items.leggings", true) && pinv.getLeggings() != null) {
					as.getEquipment().setLeggings(pinv.getLeggings().clone());
				}
				if (plugin.getConfig().getBoolean("display-items.boots", true) && pinv.getBoots() != null) {
					as.getEquipment().setBoots(pinv.getBoots().clone());
				}

				ItemStack main = null, off = null;
				String rightSource = plugin.getConfig().getString("display-items.right-hand.source", "selecteditem");
				String offSource = plugin.getConfig().getString("display-items.off-hand.source", "offhand");
				if (plugin.getConfig().getBoolean("display-items.right-hand.enabled", true)) {
					main = ItemUtils.selectDisplayItem(pinv, rightSource);
				}
				if (plugin.getConfig().getBoolean("display-items.off-hand.enabled", true)) {
					off = ItemUtils.selectDisplayItem(pinv, offSource);
				}
				if (main != null) as.getEquipment().setItemInMainHand(main.clone());
				if (off != null) as.getEquipment().setItemInOffHand(off.clone());
			} catch (Throwable ignored) {}
		}

    /**
     * CUSTOM_ITEM mode builds the configured material, with unknown names becoming CARVED_PUMPKIN,
     * and sets custom model data when it is positive. Any other mode builds a player head owned by
     * the given player.
     */
    private ItemStack createHeadItem(OfflinePlayer ownerPlayer) {
        FileConfiguration cfg = plugin.getConfig();
        String mode = String.valueOf(cfg.getString("head-display.mode", "PLAYER_HEAD")).toUpperCase(Locale.ROOT);
        if (mode.equals("CUSTOM_ITEM")) {
            String matName = cfg.getString("head-display.custom-item.material", "CARVED_PUMPKIN");
            Material mat;
            try { mat = Material.valueOf(matName.trim().toUpperCase(Locale.ROOT)); } catch (Exception ex) { mat = Material.CARVED_PUMPKIN; }
            ItemStack it = new ItemStack(mat);
            var meta = it.getItemMeta();
            if (meta != null) {
                int cmd = cfg.getInt("head-display.custom-item.custom-model-data", 0);
                if (cmd > 0) meta.setCustomModelData(cmd);
                it.setItemMeta(meta);
            }
            return it;
        }
        ItemStack head = new ItemStack(Material.PLAYER_HEAD, 1);
        ItemMeta meta = head.getItemMeta();
        if (meta instanceof SkullMeta sm) {
            sm.setOwningPlayer(ownerPlayer);
            head.setItemMeta(sm);
        }
        return head;
    }

    /**
     * Logs one formatted line of placement values, and only when debug.y-placement is on.
     */
    private void debugY(Location deathLoc, double surfaceY, double surfaceAdj, double global, double pose, double finalY, String mode, String via) {
        if (!plugin.getConfig().getBoolean("debug.y-placement", false)) return;
        plugin.getLogger().info(String.format("[Y-PLACE] deathY=%.3f surfaceY=%.3f surfaceAdj=%.3f global=%.3f pose=%.3f finalY=%.3f mode=%s via=%s", deathLoc.getY(), surfaceY, surfaceAdj, global, pose, finalY, mode, via));
    }

    /**
     * Title order: first the Mythic name, when info exists and use-mythic-name is on (the
     * default). Then, with use-custom-name, the colour-stripped custom name followed by getName.
     * Finally the prettified type name.
     */
    private String resolveMobCorpseTitle(LivingEntity mob, MythicMobInfo mythicInfo) {
        FileConfiguration cfg = plugin.getConfig();
        boolean useCustomName = cfg.getBoolean("mob-corpses.use-custom-name", false);
        boolean useMythicName = cfg.getBoolean("mob-corpses.mythic-mobs.use-mythic-name", true);

        if (mythicInfo != null && useMythicName) {
            String best = mythicInfo.bestName();
            if (best != null && !best.isBlank()) return best;
        }

        if (useCustomName) {
            try {
                String custom = mob.getCustomName();
                if (custom != null) {
                    String plain = ChatColor.stripColor(custom);
                    if (plain != null && !plain.isBlank()) return plain;
                }
            } catch (Throwable ignored) {}

            try {
                String name = mob.getName();
                if (name != null && !name.isBlank()) return name;
            } catch (Throwable ignored) {}
        }

        return prettyEntityTypeName(mob.getType());
    }

    /**
     * Lower-cases the type name, splits it on underscores and capitalises each word, so
     * ZOMBIE_VILLAGER becomes "Zombie Villager". A null type gives "Mob".
     */
    private static String prettyEntityTypeName(EntityType type) {
        if (type == null) return "Mob";
        String s = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        String[] parts = s.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) sb.append(p.substring(1));
        }
        return sb.toString();
    }

    /**
     * Records mob details on the anchor. These are the Mythic internal name when present, a baby
     * flag that is set or removed, villager profession, type and level, and the mob's hitbox width
     * and height, which ensureMobInteractionHitbox later reads.
     */
    private void storeMobModelMetadata(LivingEntity mob, ArmorStand anchor, MythicMobInfo mythicInfo) {
        if (mob == null || anchor == null) return;

        if (mythicInfo != null) {
            try {
                PDCUtil.setString(anchor, CorpseKeys.KEY_MYTHIC_MOB_ID, mythicInfo.internalName());
            } catch (Throwable ignored) {}
        }

        Boolean baby = tryGetBabyFlag(mob);
        if (baby != null && baby) {
            PDCUtil.setByte(anchor, CorpseKeys.KEY_MOB_BABY, (byte) 1);
        } else {
            try { anchor.getPersistentDataContainer().remove(CorpseKeys.KEY_MOB_BABY); } catch (Throwable ignored) {}
        }

        if (mob instanceof Villager villager) {
            try {
                PDCUtil.setString(anchor, CorpseKeys.KEY_VILLAGER_PROFESSION, villager.getProfession().name());
                PDCUtil.setString(anchor, CorpseKeys.KEY_VILLAGER_TYPE, villager.getVillagerType().name());
                PDCUtil.setInt(anchor, CorpseKeys.KEY_VILLAGER_LEVEL, villager.getVillagerLevel());
            } catch (Throwable ignored) {}
        }

        try {
            BoundingBox bb = mob.getBoundingBox();
            // Width is the larger of the X and Z extents, so a zombie's 0.6 by 0.6 footprint gives
            // 0.6.
            double width = Math.max(bb.getWidthX(), bb.getWidthZ());
            double height = bb.getHeight();
            PDCUtil.setDouble(anchor, CorpseKeys.KEY_MOB_HITBOX_W, width);
            PDCUtil.setDouble(anchor, CorpseKeys.KEY_MOB_HITBOX_H, height);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true or false when the entity reports it, or null when neither check applies.
     */
    private static Boolean tryGetBabyFlag(LivingEntity mob) {
        if (mob == null) return null;
        // Avoid a compile-time dependency on isBaby() (not present on all server versions).
        try {
            Method m = mob.getClass().getMethod("isBaby");
            Class<?> rt = m.getReturnType();
            // The reflective call is used only when isBaby exists and returns a boolean. Otherwise
            // an Ageable answers through !isAdult.
            if (rt == boolean.class || rt == Boolean.class) {
                Object o = m.invoke(mob);
                if (o instanceof Boolean b) return b;
            }
        } catch (Throwable ignored) {}

        try {
            if (mob instanceof Ageable a) {
                return !a.isAdult();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Spawns the interaction hitbox for a mob corpse once. It returns early for stands without a
     * mob type, when the setting is disabled, or when a still-valid hitbox is recorded on the
     * anchor.
     */
    private void ensureMobInteractionHitbox(ArmorStand stand) {
        if (stand == null || !stand.isValid()) return;
        if (PDCUtil.getString(stand, CorpseKeys.KEY_MOB_TYPE) == null) return;
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("mob-corpses.interaction.enabled", true)) return;

        // The link id falls back to the stand's own UUID when the key is unset.
        UUID corpseIdTmp = PDCUtil.getUUID(stand, CorpseKeys.KEY_CORPSE_ID);
        if (corpseIdTmp == null) corpseIdTmp = stand.getUniqueId();
        UUID corpseId = corpseIdTmp;

        UUID existingId = PDCUtil.getUUID(stand, CorpseKeys.KEY_INTERACTION_ID);
        if (existingId != null) {
            Entity existing = Bukkit.getEntity(existingId);
            if (existing != null && existing.isValid() && !existing.isDead()) return;
        }

        // The base size is the stored mob box, or 1.4 by 0.9 when none was stored.
        Double baseW = PDCUtil.getDouble(stand, CorpseKeys.KEY_MOB_HITBOX_W);
        Double baseH = PDCUtil.getDouble(stand, CorpseKeys.KEY_MOB_HITBOX_H);
        if (baseW == null) baseW = cfg.getDouble("mob-corpses.interaction.width", 1.4);
        if (baseH == null) baseH = cfg.getDouble("mob-corpses.interaction.height", 0.9);

        double margin = cfg.getDouble("mob-corpses.interaction.margin", 0.4);
        double yOffset = cfg.getDouble("mob-corpses.interaction.y-offset", 0.2);
        double maxSize = cfg.getDouble("mob-corpses.interaction.max-size", 8.0);
        double widthMul = cfg.getDouble("mob-corpses.interaction.width-multiplier", 1.15);
        double heightMul = cfg.getDouble("mob-corpses.interaction.height-multiplier", 1.0);

        String mobType = PDCUtil.getString(stand, CorpseKeys.KEY_MOB_TYPE);
        String pose = cfg.getString("mob-corpses.disguise.pose", "SLEEPING");
        if (mobType != null && !mobType.isEmpty()) {
            String override = cfg.getString("mob-corpses.disguise.pose-overrides." + mobType.toUpperCase(Locale.ROOT));
            if (override != null && !override.isEmpty()) pose = override;
        }
        // SLEEPING, DYING, SWIMMING and FALL_FLYING count as lying poses.
        boolean lyingPose = pose != null && (pose.equalsIgnoreCase("SLEEPING")
                || pose.equalsIgnoreCase("DYING")
                || pose.equalsIgnoreCase("SWIMMING")
                || pose.equalsIgnoreCase("FALL_FLYING"));

        double corpseScale = readCorpseScale(stand);
        double effectiveW = baseW;
        double effectiveH = baseH;
        // While lying down, the body extends horizontally by roughly its standing height.
        if (lyingPose) {
            // A lying body is made at least 0.85 of its height wide, so a zombie 0.6 wide and 1.95
            // tall becomes 1.6575 wide.
            effectiveW = Math.max(effectiveW, effectiveH * 0.85);
        }

        // Each side is base × multiplier × corpse scale + margin, clamped between 0.5 and
        // max-size. With the defaults, that zombie gets 1.6575 × 1.15 + 0.4 ≈ 2.31 wide and 1.95 +
        // 0.4 = 2.35 tall.
        double width = Math.min(Math.max(0.5, effectiveW * widthMul * corpseScale + margin), maxSize);
        double height = Math.min(Math.max(0.5, effectiveH * heightMul * corpseScale + margin), maxSize);

        Location loc = stand.getLocation().clone().add(0, yOffset, 0);
        try {
            Interaction inter = stand.getWorld().spawn(loc, Interaction.class, spawned -> {
                spawned.setPersistent(true);
                spawned.setInteractionWidth((float) width);
                spawned.setInteractionHeight((float) height);
                spawned.setInvulnerable(true);
                spawned.setGravity(false);
                spawned.setSilent(true);
                spawned.setCustomNameVisible(false);
                try {
                    // setCollidable is called reflectively, and any failure is ignored.
                    Interaction.class.getMethod("setCollidable", boolean.class).invoke(spawned, false);
                } catch (Throwable ignored) {}
                PDCUtil.setByte(spawned, CorpsesPlugin.KEY_IS_CORPSE, (byte) 1);
                PDCUtil.setUUID(spawned, CorpsesPlugin.KEY_CORPSE_ID, corpseId);
            });
            // The hitbox id is kept on the anchor, not on the Corpse record, and is what the
            // early-return check above reads.
            PDCUtil.setUUID(stand, CorpseKeys.KEY_INTERACTION_ID, inter.getUniqueId());
        } catch (Throwable ignored) {}
    }

    /**
     * Renders the disguise for a mob corpse and then its hitbox. It does nothing without an
     * available service, with the disguise off, or on a stand that has no mob type. It is called
     * after placement, after a dynamic-grounding fall, and on restore.
     */
    private void applyMobCorpseVisualsIfNeeded(ArmorStand stand) {
        if (stand == null || !stand.isValid()) return;
        if (mobCorpseVisualService == null || !mobCorpseVisualService.isAvailable()) return;
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("mob-corpses.disguise.enabled", true)) return;

        String mobType = PDCUtil.getString(stand, CorpseKeys.KEY_MOB_TYPE);
        if (mobType == null || mobType.isEmpty()) return;

        // Ensure the root stand is visible/ready before disguising
        try { stand.setInvisible(false); } catch (Throwable ignored) {}
        // The stand is made visible, non-marker and empty before the disguise is applied.
        try { stand.setVisible(true); } catch (Throwable ignored) {}
        try { stand.setMarker(false); } catch (Throwable ignored) {}
        try { stand.setCustomNameVisible(false); } catch (Throwable ignored) {}
        try {
            if (stand.getEquipment() != null) stand.getEquipment().clear();
        } catch (Throwable ignored) {}

        // The pose defaults to SLEEPING, with a trimmed per-type override.
        String pose = cfg.getString("mob-corpses.disguise.pose", "SLEEPING");
        try {
            String override = cfg.getString("mob-corpses.disguise.pose-overrides." + mobType.toUpperCase(Locale.ROOT));
            if (override != null && !override.isBlank()) pose = override.trim();
        } catch (Throwable ignored) {}

        UUID corpseId = PDCUtil.getUUID(stand, CorpseKeys.KEY_CORPSE_ID);
        if (corpseId == null) corpseId = stand.getUniqueId();
        // The disguise is rendered under the stored corpse id, or under the stand's own UUID when
        // none is stored.
        mobCorpseVisualService.ensureRendered(corpseId, stand, pose);
        // This is the only call site of ensureMobInteractionHitbox, so mob corpses get a hitbox
        // only while the disguise service is available.
        ensureMobInteractionHitbox(stand);
    }
}
