/*
 * Renders each corpse as a player figure by disguising its armor stand anchor through
 * LibsDisguises, which is reached only by reflection so the plugin loads whether or not that
 * library is installed. enable resolves the API and sets the availability flag that gates every
 * other entry point. spawnWhenGrounded builds a disguise from the dead player once the anchor is
 * grounded, while ensureRendered rebuilds one from values stored on the anchor. The pose string
 * picks watcher flags and an entity pose; sitting and riding poses mount the anchor on a hidden
 * seat, and riptide poses start a repeating yaw spin. Three concurrent maps keyed by corpse ID
 * track disguised anchors, seats and spin tasks, and despawn, prepareAnimatedDespawn and disable
 * tear them down.
 */
package co.norlera.corpses.visual.playermodel;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.util.CorpseKeys;
import co.norlera.corpses.util.PDCUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * PLAYER_MODEL renderer using LibsDisguises via reflection.
 */
public final class LibsDisguisesPlayerModelVisualService implements PlayerModelVisuals {

  private final CorpsesPlugin plugin;
  /**
   * Set only by enable once the required reflection targets resolve, and cleared by disable;
   * scheduled tasks re-check it so they stop after the service is disabled.
   */
  private boolean available = false;

  /**
   * Corpse ID to anchor entity UUID for anchors this service has disguised. despawn uses it to
   * find the entity to undisguise, and spawnWhenGrounded uses it to skip corpses already handled.
   */
  private final Map<UUID, UUID> disguised = new ConcurrentHashMap<>();

  // Seat entity per corpse for SITTING/RIDING poses
  private final Map<UUID, UUID> rideVehicles = new ConcurrentHashMap<>();

  // Client-visual riptide spin tasks per corpse
  private final Map<UUID, BukkitRunnable> riptideSpinTasks = new ConcurrentHashMap<>();

  // LibsDisguises reflection refs
  private Class<?> disguiseApiClass;
  /**
   * Static DisguiseAPI methods, invoked with a null target. Only disguiseToAll is required; the
   * undisguise and isDisguised lookups may stay null, and every caller checks for that.
   */
  private Method disguiseToAllMethod;
  private Method undisguiseToAllMethod;
  private Method isDisguisedMethod;

  private Class<?> playerDisguiseClass;
  /**
   * PlayerDisguise(String) constructor. It is required, because every disguise is built from a
   * player name.
   */
  private Constructor<?> playerDisguiseCtor;

  // Disguise / watcher methods
  private Method getWatcherMethod;
  /**
   * Watcher setters start null and are filled in by resolveWatcherMethodsIfNeeded from the first
   * watcher object seen. After that they are shared across all later watchers.
   */
  private Method setArmorMethod;
  private Method setItemMainHandMethod;
  private Method setItemOffHandMethod;

  private Method setSleepingMethod;
  private Method setSwimmingMethod;
  private Method setSkinMethod;
  private Method setNameVisibleMethod;

  /**
   * Disguise-level options. They are resolved in enable, but only applyDisguiseFromAnchor uses
   * them, apart from the name-visibility setter, which both apply paths use.
   */
  private Method setKeepDisguiseOnEntityDeathMethod;
  private Method setHearSelfDisguiseMethod;
  private Method setHideArmorFromSelfMethod;
  private Method setHideHeldItemFromSelfMethod;
  private Method setHidePlayerMethod;

  private Method setSneakingMethod;
  private Method setGlidingMethod;
  private Method setRiptideMethod;
  private Method setRidingMethod;
  private Method setSittingMethod;

  // Watcher pose setter taking LD's EntityPose enum
  private Class<?> entityPoseClass;
  /**
   * Filled either by the parameter-type scan in resolveWatcherMethodsIfNeeded or by the exact-type
   * fallback lookup after it; entityPoseClass may be replaced by the scan with the parameter type
   * it finds.
   */
  private Method setEntityPoseMethod;

  // Watcher pose setter taking Bukkit Pose
  private Method setBukkitPoseMethod;

  public LibsDisguisesPlayerModelVisualService(CorpsesPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public void enable() {
    // Cleared first, so a failed or partial re-enable leaves the service unavailable rather than
    // keeping a state from an earlier run.
    available = false;
    try {
      // If the library plugin is absent, enable returns here with available still false, and none
      // of the reflection work is attempted.
      if (!Bukkit.getPluginManager().isPluginEnabled("LibsDisguises")) return;

      disguiseApiClass = Class.forName("me.libraryaddict.disguise.DisguiseAPI");
      playerDisguiseClass = Class.forName("me.libraryaddict.disguise.disguisetypes.PlayerDisguise");

      // findMethod throws when disguiseToAll(Entity, Disguise) is missing; the throw lands in the
      // outer catch, so the service stays unavailable.
      disguiseToAllMethod = findMethod(disguiseApiClass, "disguiseToAll", Entity.class, Class.forName("me.libraryaddict.disguise.disguisetypes.Disguise"));
      // Prefer explicit undisguiseToAll variants when available
      undisguiseToAllMethod = findAnyMethod(disguiseApiClass, new String[] {"undisguiseToAll", "undisguiseToAllPlayers", "undisguiseToAll" }, new Class[] { Entity.class });
      // Fallback to generic undisguise(Entity) if present
      if (undisguiseToAllMethod == null) {
        // Second chance: when no all-viewers variant exists, a plain undisguise(Entity) is used.
        // If both lookups fail, despawn only drops its tracking entry and leaves the disguise in
        // place.
        undisguiseToAllMethod = findAnyMethod(disguiseApiClass, new String[] {"undisguise", "undisguiseToAll" }, new Class[] { Entity.class });
      }
      // Optional. When it is absent, ensureRendered treats every anchor as not disguised and
      // rebuilds it, and despawn skips its "already undisguised" check.
      isDisguisedMethod = findAnyMethod(disguiseApiClass, new String[] {"isDisguised" }, new Class[] { Entity.class });

      // A null result here leaves available false, because the availability check requires this
      // constructor.
      playerDisguiseCtor = findCtor(playerDisguiseClass, String.class);

      getWatcherMethod = findAnyMethod(playerDisguiseClass, new String[] {"getWatcher" }, new Class[] {});
      setSkinMethod = findAnyMethod(playerDisguiseClass, new String[] {"setSkin" }, new Class[] { String.class });
      setNameVisibleMethod = findAnyMethod(playerDisguiseClass, new String[] {"setNameVisible" }, new Class[] { boolean.class });
      setKeepDisguiseOnEntityDeathMethod = findAnyMethod(playerDisguiseClass, new String[] {"setKeepDisguiseOnEntityDeath" }, new Class[] { boolean.class });
      setHearSelfDisguiseMethod = findAnyMethod(playerDisguiseClass, new String[] {"setHearSelfDisguise" }, new Class[] { boolean.class });
      setHideArmorFromSelfMethod = findAnyMethod(playerDisguiseClass, new String[] {"setHideArmorFromSelf" }, new Class[] { boolean.class });
      setHideHeldItemFromSelfMethod = findAnyMethod(playerDisguiseClass, new String[] {"setHideHeldItemFromSelf" }, new Class[] { boolean.class });
      setHidePlayerMethod = findAnyMethod(playerDisguiseClass, new String[] {"setHidePlayer" }, new Class[] { boolean.class });

      // entity pose enum if present (LD dependency)
      try {
        // The enum is looked up on its own so that an install without it only loses the enum pose
        // path. Its failure does not reach the outer catch that would disable the whole renderer.
        entityPoseClass = Class.forName("me.libraryaddict.disguise.disguisetypes.EntityPose");
      } catch (Throwable ignored) {
        entityPoseClass = null;
      }

      // We will resolve watcher setter methods lazily per watcher instance to avoid hard failures
      available = (disguiseApiClass != null) && (disguiseToAllMethod != null) && (playerDisguiseCtor != null);
    } catch (Throwable t) {
      available = false;
      if (plugin.getConfig().getBoolean("debug.log-spawns", false)) {
        plugin.getLogger().warning("[Visuals] LibsDisguises renderer init failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
      }
    }
  }

  @Override
  public void disable() {
    // Tasks are cancelled, seat entities removed and tracking maps dropped. Disguises already in the
    // world are not touched; a later ensureRendered puts the seats back.
    available = false;
    // Spin tasks are cancelled before the maps are cleared, so no orphaned timer keeps rotating an
    // anchor.
    for (BukkitRunnable r : riptideSpinTasks.values()) {
      try { r.cancel(); } catch (Throwable ignored) {}
    }
    riptideSpinTasks.clear();
    // Iterating the key set while removeRideVehicle deletes from the same map is allowed because
    // it is a ConcurrentHashMap; each seat entity still valid is removed from the world.
    for (UUID corpseId : rideVehicles.keySet()) removeRideVehicle(corpseId);
    // Only the tracking is dropped here. Because the map is empty afterwards, a later despawn
    // finds no anchor for these corpses and does not undisguise them.
    disguised.clear();
  }

  @Override
  public boolean isAvailable() { return available; }

  @Override
  public void spawnWhenGrounded(UUID corpseId, ArmorStand anchor, Player deadPlayer) {
    // Preconditions: the service is enabled, all three arguments are present, the anchor is alive,
    // and the corpse has not been disguised yet. Any failed check makes the call do nothing.
    if (!available) return;
    if (corpseId == null || anchor == null || deadPlayer == null) return;
    if (!anchor.isValid()) return;
    // Guards against a second disguise when spawnWhenGrounded is called again for the same corpse,
    // for example after ensureRendered already registered it.
    if (disguised.containsKey(corpseId)) return;

    // Capture equipment snapshot immediately
    EquipmentSnapshot eq = EquipmentSnapshot.capture(deadPlayer, plugin);

    // Polls every tick, starting one tick later. Returning without cancel keeps polling, so the
    // task lives until the grounded flag appears, the anchor becomes invalid or the service is
    // disabled.
    new BukkitRunnable() {
      @Override
      public void run() {
        if (!available) {
          cancel();
          return;
        }
        if (!anchor.isValid()) {
          cancel();
          return;
        }

        Byte grounded = null;
        try {
          grounded = anchor.getPersistentDataContainer().get(CorpseKeys.KEY_GROUNDED, PersistentDataType.BYTE);
        } catch (Throwable ignored) {}
        // A missing flag or any value other than 1 means the corpse is still falling. The run
        // returns and is tried again next tick.
        if (grounded == null || grounded != (byte) 1) return;

        String pose = null;
        try {
          pose = anchor.getPersistentDataContainer().get(CorpseKeys.KEY_PLAYER_MODEL_POSE, PersistentDataType.STRING);
        } catch (Throwable ignored) {}
        // A pose stored on the anchor wins. A missing or blank value falls back to the config key,
        // and then to SWIMMING; String.valueOf turns a null config result into the text "null",
        // which later lands in the default swimming branch.
        if (pose == null || pose.isBlank()) {
          pose = String.valueOf(plugin.getConfig().getString("visuals.player-model.pose", "SWIMMING"));
        }
        // The pose is normalised once so that the equals checks and switches further on can
        // compare upper-case literals; for example " riding " becomes "RIDING".
        pose = pose.trim().toUpperCase(Locale.ROOT);

        try {
          applyDisguise(corpseId, anchor, deadPlayer, eq, pose);
        } catch (Throwable t) {
          if (plugin.getConfig().getBoolean("debug.log-spawns", false)) {
            plugin.getLogger().warning("[Visuals] LibsDisguises apply failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
          }
        }
        // Cancelled whether the apply succeeded or threw, so a failing disguise is attempted only
        // once per spawnWhenGrounded call.
        cancel();
      }
    }.runTaskTimer(plugin.owningPlugin(), 1L, 1L);
  }

  @Override
  public void ensureRendered(UUID corpseId, ArmorStand anchor) {
    if (!available) return;
    if (corpseId == null || anchor == null) return;
    if (!anchor.isValid()) return;

    String mode = null;
    try {
      mode = anchor.getPersistentDataContainer().get(CorpseKeys.KEY_VISUAL_MODE, PersistentDataType.STRING);
    } catch (Throwable ignored) {}
    // Only anchors whose stored visual mode is PLAYER_MODEL, compared ignoring case, are handled.
    // Anchors with another or missing mode are left alone.
    if (mode == null || !mode.equalsIgnoreCase("PLAYER_MODEL")) return;

    boolean currentlyDisguised = false;
    try {
      if (isDisguisedMethod != null) {
        Object o = isDisguisedMethod.invoke(null, anchor);
        // Any non-Boolean result or reflection failure leaves this false, which leads to a full
        // re-disguise below.
        if (o instanceof Boolean b) currentlyDisguised = b;
      }
    } catch (Throwable ignored) {}

    String pose = null;
    try {
      pose = anchor.getPersistentDataContainer().get(CorpseKeys.KEY_PLAYER_MODEL_POSE, PersistentDataType.STRING);
    } catch (Throwable ignored) {}
    if (pose == null || pose.isBlank()) {
      pose = String.valueOf(plugin.getConfig().getString("visuals.player-model.pose", "SWIMMING"));
    }
    pose = pose.trim().toUpperCase(Locale.ROOT);

    // The disguise already exists in the library, for example after a reload cleared this
    // service's maps. Only the tracking entry, the seat and the spin are restored, and putIfAbsent
    // keeps any entry already present.
    if (currentlyDisguised) {
      disguised.putIfAbsent(corpseId, anchor.getUniqueId());
      // Ensure seat and spin are in place
      try {
        if (pose.equals("SITTING") || pose.equals("RIDING") || pose.equals("MOUNTED")) {
          ensureRideVehicle(corpseId, anchor, pose);
        }
      } catch (Throwable ignored) {}
      try {
        if (pose.equals("RIPTIDE") || pose.equals("SPIN_ATTACK")) startRiptideSpin(corpseId, anchor);
      } catch (Throwable ignored) {}
      return;
    }

    // Re-apply disguise from persisted PDC values
    String ownerName = null;
    try {
      ownerName = anchor.getPersistentDataContainer().get(CorpseKeys.KEY_OWNER_NAME, PersistentDataType.STRING);
    } catch (Throwable ignored) {}
    // Without a stored owner name, the disguise falls back to the literal name "Player", so it
    // still builds but takes the skin for that name.
    if (ownerName == null || ownerName.isBlank()) ownerName = "Player";

    // Equipment comes from what is stored on the anchor rather than from a live player, because
    // the player may be offline or respawned by now.
    EquipmentSnapshot eq = EquipmentSnapshot.captureFromAnchor(anchor, plugin);

    // Failures are swallowed apart from an optional debug log; the corpse stays undisguised until
    // the next ensureRendered call.
    try {
      applyDisguiseFromAnchor(corpseId, anchor, ownerName, eq, pose);
    } catch (Throwable t) {
      if (plugin.getConfig().getBoolean("debug.log-spawns", false)) {
        plugin.getLogger().warning("[Visuals] LibsDisguises re-apply failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
      }
    }
  }

  @Override
  public void despawn(UUID corpseId) {
    // Spin and seat cleanup runs first and does not depend on the disguise map, so a corpse with a
    // seat but no tracked disguise still loses its seat.
    if (corpseId == null) return;

    // Cancel riptide spin task
    BukkitRunnable spin = riptideSpinTasks.remove(corpseId);
    if (spin != null) {
      try { spin.cancel(); } catch (Throwable ignored) {}
    }

    // Remove seat entity
    UUID rideId = rideVehicles.remove(corpseId);
    if (rideId != null) {
      try {
        Entity rv = Bukkit.getEntity(rideId);
        if (rv != null && rv.isValid()) rv.remove();
      } catch (Throwable ignored) {}
    }

    // Without a tracked anchor there is nothing to undisguise; this is also the result after
    // disable has cleared the map.
    UUID anchorId = disguised.remove(corpseId);
    if (anchorId == null) return;

    try {
      Entity e = Bukkit.getEntity(anchorId);
      if (e == null) return;

      if (isDisguisedMethod != null) {
        Object res = isDisguisedMethod.invoke(null, e);
        // Skips the undisguise only when the library explicitly reports false. A missing method or
        // a non-Boolean result still goes on to the undisguise call.
        if (res instanceof Boolean b && !b) return;
      }

      if (undisguiseToAllMethod != null) {
        undisguiseToAllMethod.invoke(null, e);
      }
    } catch (Throwable ignored) {}
  }

  @Override
  public void prepareAnimatedDespawn(UUID corpseId, ArmorStand anchor) {
    // Prepares for an animated removal: the spin and seat are torn down but the disguise and its
    // tracking entry stay, so the figure remains visible until despawn runs.
    if (corpseId == null) return;

    // Cancel riptide spin task
    BukkitRunnable spin = riptideSpinTasks.remove(corpseId);
    if (spin != null) {
      try { spin.cancel(); } catch (Throwable ignored) {}
    }

    // Remove seat entity
    UUID rideId = rideVehicles.remove(corpseId);
    if (rideId != null) {
      try {
        Entity rv = Bukkit.getEntity(rideId);
        if (rv != null && rv.isValid()) rv.remove();
      } catch (Throwable ignored) {}
    }

    try {
      // Dismounting frees the anchor from the removed seat or any other vehicle so it can be moved
      // during the animation.
      if (anchor != null && anchor.getVehicle() != null) anchor.leaveVehicle();
    } catch (Throwable ignored) {}
  }

  /**
   * Runs from the grounding task. It builds a fresh PlayerDisguise named after the dead player,
   * sets pose and equipment on its watcher, shows it to everyone, then schedules a pass two ticks
   * later that re-applies the entity pose and sets up the seat or spin.
   */
  private void applyDisguise(UUID corpseId, ArmorStand anchor, Player deadPlayer, EquipmentSnapshot eq, String pose) throws Exception {
    // Keep anchor client-visible + stable
    try {
      // Gravity is turned off so the grounded anchor does not move under the disguise. Marker off
      // and visible on keep it an ordinary stand, and the custom name is hidden because the
      // disguise supplies any nametag.
      anchor.setGravity(false);
      anchor.setMarker(false);
      anchor.setVisible(true);
      anchor.setCustomNameVisible(false);
    } catch (Throwable ignored) {}

    // The live player name serves both as the disguise name and as the skin lookup name.
    String disguiseName = deadPlayer.getName();
    Object disguise = playerDisguiseCtor.newInstance(disguiseName);

    try {
      boolean hide = plugin.getConfig().getBoolean("visuals.player-model.hide-nametag", true);
      // The config says whether to hide, and the setter says whether to show, hence the negation.
      // With the default of true the nametag is hidden.
      if (setNameVisibleMethod != null) setNameVisibleMethod.invoke(disguise, !hide);
    } catch (Throwable ignored) {}

    try {
      if (setSkinMethod != null) setSkinMethod.invoke(disguise, deadPlayer.getName());
    } catch (Throwable ignored) {}

    Object watcher = null;
    try {
      if (getWatcherMethod != null) watcher = getWatcherMethod.invoke(disguise);
    } catch (Throwable ignored) {}

    // With no watcher, pose and equipment are skipped entirely and the disguise is still applied
    // with default appearance.
    if (watcher != null) {
      // Resolve methods lazily (works across LD versions)
      resolveWatcherMethodsIfNeeded(watcher);

      // All pose flags are reset first because only one should be active. A single failed setter
      // aborts the rest of this block, including the entity pose.
      try {
        // Clear all first
        if (setSleepingMethod != null) setSleepingMethod.invoke(watcher, false);
        if (setSwimmingMethod != null) setSwimmingMethod.invoke(watcher, false);
        if (setSneakingMethod != null) setSneakingMethod.invoke(watcher, false);
        if (setGlidingMethod != null) setGlidingMethod.invoke(watcher, false);
        if (setRiptideMethod != null) setRiptideMethod.invoke(watcher, false);
        if (setRidingMethod != null) setRidingMethod.invoke(watcher, false);
        if (setSittingMethod != null) setSittingMethod.invoke(watcher, false);

        // Set the boolean flag, then the enum pose
        switch (pose) {
          case "SLEEPING" -> {
            if (setSleepingMethod != null) setSleepingMethod.invoke(watcher, true);
          }
          case "SWIMMING" -> {
            if (setSwimmingMethod != null) setSwimmingMethod.invoke(watcher, true);
          }
          case "CROUCHING", "SNEAKING" -> {
            if (setSneakingMethod != null) setSneakingMethod.invoke(watcher, true);
          }
          case "FALL_FLYING", "GLIDING" -> {
            if (setGlidingMethod != null) setGlidingMethod.invoke(watcher, true);
          }
          case "SPIN_ATTACK", "RIPTIDE" -> {
            if (setRiptideMethod != null) setRiptideMethod.invoke(watcher, true);
          }
          case "MOUNTED", "RIDING" -> {
            if (setRidingMethod != null) setRidingMethod.invoke(watcher, true);
          }
          case "SITTING" -> {
            if (setSittingMethod != null) setSittingMethod.invoke(watcher, true);
          }
          case "STANDING" -> {
            // nothing set
          }
          // Any unrecognised pose, including DYING, ends up with the swimming flag. The entity
          // pose call below may still set a different enum pose for such values.
          default -> {
            // Default to swimming
            if (setSwimmingMethod != null) setSwimmingMethod.invoke(watcher, true);
          }
        }

        // LibsDisguises may allow an explicit entity-pose enum as a stronger signal than boolean flags.
        // This is best-effort (API differs between LD versions).
        applyEntityPoseIfSupported(watcher, pose);
      } catch (Throwable ignored) {}

      // Equipment
      try {
        // The array order is fixed: boots, leggings, chestplate, helmet, then main hand, in slots
        // 0 to 4. It is wrapped in an Object[] so reflection passes it as one argument rather than
        // spreading it as varargs.
        if (setArmorMethod != null) {
          // PlayerWatcher.setArmor expects ItemStack[] (5 slots)
          ItemStack[] armor = new ItemStack[] {
            eq.boots,      // 0
            eq.leggings,   // 1
            eq.chestplate, // 2
            eq.helmet,     // 3
            eq.mainHand    // 4
          };
          setArmorMethod.invoke(watcher, new Object[] { armor });
        }
      } catch (Throwable ignored) {}

      // Null hand items are skipped, so the watcher keeps whatever it had by default for that
      // hand.
      try {
        if (setItemMainHandMethod != null && eq.mainHand != null) setItemMainHandMethod.invoke(watcher, eq.mainHand);
      } catch (Throwable ignored) {}
      try {
        if (setItemOffHandMethod != null && eq.offhand != null) setItemOffHandMethod.invoke(watcher, eq.offhand);
      } catch (Throwable ignored) {}
    }

    // This is the step that makes the disguise visible. It is outside any try, so a failure
    // propagates to the caller and the corpse is not recorded in the map below.
    disguiseToAllMethod.invoke(null, anchor, disguise);
    disguised.put(corpseId, anchor.getUniqueId());

    // Re-apply pose and seat/spin state a couple of ticks after disguising
    final Object watcherFinal = watcher;
    // Two ticks later the entity pose is sent again and the seat or spin is reconciled with the
    // pose. Any other pose removes a leftover seat and stops a leftover spin, so the corpse ends
    // up with only what its current pose needs.
    Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), () -> {
      if (!available) return;
      if (anchor == null || !anchor.isValid()) return;
      try {
        if (watcherFinal != null) {
          resolveWatcherMethodsIfNeeded(watcherFinal);
          applyEntityPoseIfSupported(watcherFinal, pose);
        }
      } catch (Throwable ignored) {}

      try {
        String p = pose == null ? "" : pose.toUpperCase(Locale.ROOT);
        if ("RIDING".equals(p) || "SITTING".equals(p) || "MOUNTED".equals(p)) {
          ensureRideVehicle(corpseId, anchor, pose);
        } else {
          removeRideVehicle(corpseId);
        }
      } catch (Throwable ignored) {}

      try {
        String p = pose == null ? "" : pose.toUpperCase(Locale.ROOT);
        if ("RIPTIDE".equals(p) || "SPIN_ATTACK".equals(p)) {
          startRiptideSpin(corpseId, anchor);
        } else {
          stopRiptideSpin(corpseId);
        }
      } catch (Throwable ignored) {}
    }, 2L);

    // Only logs when debug.log-spawns is on; the same flag gates every log line in this service.
    if (plugin.getConfig().getBoolean("debug.log-spawns", false)) {
      plugin.getLogger().info("[Visuals] LibsDisguises disguised corpse anchor as PLAYER for " + deadPlayer.getName());
    }
  }

  /**
   * Rebuild path used by ensureRendered. It differs from applyDisguise by setting the self-view
   * and death options, applying the stored scale, and setting up the seat or spin right away
   * instead of after a delay.
   */
  private void applyDisguiseFromAnchor(UUID corpseId, ArmorStand anchor, String ownerName, EquipmentSnapshot eq, String pose) throws Exception {
    try {
      anchor.setVisible(true);
    } catch (Throwable ignored) {}
    try { anchor.setMarker(false); } catch (Throwable ignored) {}
    try { anchor.setSmall(false); } catch (Throwable ignored) {}
    // Visible, full size and with arms, so the stand underneath has a consistent shape. Unlike
    // applyDisguise, gravity is left as it is.
    try { anchor.setArms(true); } catch (Throwable ignored) {}

    Object disguise = playerDisguiseCtor.newInstance(ownerName);

    // Each option is set separately, so a missing setter only skips that one option. keep-on-death
    // true means the disguise is kept if the anchor dies.
    try { setSkinMethod.invoke(disguise, ownerName); } catch (Throwable ignored) {}
    try { setKeepDisguiseOnEntityDeathMethod.invoke(disguise, true); } catch (Throwable ignored) {}
    try { setHearSelfDisguiseMethod.invoke(disguise, false); } catch (Throwable ignored) {}
    try { setHideArmorFromSelfMethod.invoke(disguise, true); } catch (Throwable ignored) {}
    try { setHideHeldItemFromSelfMethod.invoke(disguise, true); } catch (Throwable ignored) {}
    try { setHidePlayerMethod.invoke(disguise, true); } catch (Throwable ignored) {}
    try { setNameVisibleMethod.invoke(disguise, !plugin.getConfig().getBoolean("visuals.player-model.hide-nametag", true)); } catch (Throwable ignored) {}

    // Not wrapped in a try: a missing getWatcher method makes this throw and abort the rebuild
    // before anything is shown.
    Object watcher = getWatcherMethod.invoke(disguise);

    // Scale is read before disguising so that the figure appears at its final size; a default of
    // 1.0 leaves the scale untouched.
    double corpseScale = readCorpseScaleFromAnchor(anchor);
    applyScaleToDisguise(disguise, watcher, corpseScale);

    // Apply equipment & pose EVERY time
    try {
      applyEquipmentToWatcher(watcher, eq);
    } catch (Throwable ignored) {}
    try {
      applyPoseToWatcher(watcher, pose);
    } catch (Throwable ignored) {}

    // As in applyDisguise, a failure here propagates, and the corpse is only tracked once the
    // disguise has been applied.
    disguiseToAllMethod.invoke(null, anchor, disguise);
    disguised.put(corpseId, anchor.getUniqueId());

    // Attach seat vehicle for SITTING / RIDING / MOUNTED poses
    if (pose.equals("SITTING") || pose.equals("RIDING") || pose.equals("MOUNTED")) {
      // pose here is already trimmed and upper-case, because ensureRendered normalised it before
      // calling.
      ensureRideVehicle(corpseId, anchor, pose);
    }

    // Start riptide spin for RIPTIDE / SPIN_ATTACK
    if (pose.equals("RIPTIDE") || pose.equals("SPIN_ATTACK")) {
      startRiptideSpin(corpseId, anchor);
    }
  }

  /**
   * Same five-slot armor array and hand-item rules as the inline equipment step in applyDisguise,
   * wrapped so that a null watcher or snapshot does nothing.
   */
  private void applyEquipmentToWatcher(Object watcher, EquipmentSnapshot eq) {
    if (watcher == null || eq == null) return;
    // Makes sure the setter fields are filled for this watcher's class before the null checks
    // below use them.
    resolveWatcherMethodsIfNeeded(watcher);

    try {
      if (setArmorMethod != null) {
        ItemStack[] armor = new ItemStack[] {
          eq.boots,
          eq.leggings,
          eq.chestplate,
          eq.helmet,
          eq.mainHand
        };
        setArmorMethod.invoke(watcher, new Object[] { armor });
      }
    } catch (Throwable ignored) {}

    try {
      if (setItemMainHandMethod != null && eq.mainHand != null) setItemMainHandMethod.invoke(watcher, eq.mainHand);
    } catch (Throwable ignored) {}

    try {
      if (setItemOffHandMethod != null && eq.offhand != null) setItemOffHandMethod.invoke(watcher, eq.offhand);
    } catch (Throwable ignored) {}
  }

  private void applyPoseToWatcher(Object watcher, String pose) {
    if (watcher == null) return;
    resolveWatcherMethodsIfNeeded(watcher);

    // Normalises again because this method may get raw input; null becomes an empty string and
    // falls into the default swimming branch.
    String p = pose == null ? "" : pose.trim().toUpperCase(Locale.ROOT);

    // Clear all first
    try {
      if (setSleepingMethod != null) setSleepingMethod.invoke(watcher, false);
      if (setSwimmingMethod != null) setSwimmingMethod.invoke(watcher, false);
      if (setSneakingMethod != null) setSneakingMethod.invoke(watcher, false);
      if (setGlidingMethod != null) setGlidingMethod.invoke(watcher, false);
      if (setRiptideMethod != null) setRiptideMethod.invoke(watcher, false);
      if (setRidingMethod != null) setRidingMethod.invoke(watcher, false);
      if (setSittingMethod != null) setSittingMethod.invoke(watcher, false);
    } catch (Throwable ignored) {}

    try {
      // Unlike applyDisguise, the flag reset and the flag set are in separate try blocks, so a
      // failing reset does not stop the chosen flag from being set.
      switch (p) {
        case "SLEEPING" -> { if (setSleepingMethod != null) setSleepingMethod.invoke(watcher, true); }
        case "SWIMMING" -> { if (setSwimmingMethod != null) setSwimmingMethod.invoke(watcher, true); }
        case "CROUCHING", "SNEAKING" -> { if (setSneakingMethod != null) setSneakingMethod.invoke(watcher, true); }
        case "FALL_FLYING", "GLIDING" -> { if (setGlidingMethod != null) setGlidingMethod.invoke(watcher, true); }
        case "SPIN_ATTACK", "RIPTIDE" -> { if (setRiptideMethod != null) setRiptideMethod.invoke(watcher, true); }
        case "MOUNTED", "RIDING" -> { if (setRidingMethod != null) setRidingMethod.invoke(watcher, true); }
        case "SITTING" -> { if (setSittingMethod != null) setSittingMethod.invoke(watcher, true); }
        case "STANDING" -> { /* nothing */ }
        default -> { if (setSwimmingMethod != null) setSwimmingMethod.invoke(watcher, true); }
      }

      // Also apply the entity pose if supported.
      applyEntityPoseIfSupported(watcher, p);
    } catch (Throwable ignored) {}
  }

  /**
   * Sets the watcher's entity pose, trying the Bukkit Pose setter, then the library enum setter,
   * then boolean flags for spin and glide poses. Returns true as soon as one path succeeds; null
   * or blank input returns false at once.
   */
  private boolean applyEntityPoseIfSupported(Object watcher, String pose) {
    if (watcher == null) return false;
    String key = pose == null ? "" : pose.trim().toUpperCase(Locale.ROOT);
    // Mount poses become STANDING because the seated look comes from the seat entity, not from a
    // pose. For example RIDING sends Pose.STANDING.
    if (key.isEmpty()) return false;

    // Mount-ish poses are sent as STANDING.
    if ("RIDING".equals(key) || "SITTING".equals(key) || "MOUNTED".equals(key)) key = "STANDING";

    // Setter taking Bukkit's Pose enum (org.bukkit.entity.Pose)
    if (setBukkitPoseMethod != null) {
      // SITTING, RIDING and MOUNTED never reach this switch unchanged. An unknown key such as
      // LAYING maps to null, so this path is skipped.
      Pose bukkitPose = switch (key) {
        case "SWIMMING" -> Pose.SWIMMING;
        case "SLEEPING" -> Pose.SLEEPING;
        case "CROUCHING", "SNEAKING" -> Pose.SNEAKING;
        case "FALL_FLYING", "GLIDING" -> Pose.FALL_FLYING;
        case "RIPTIDE", "SPIN_ATTACK" -> Pose.SPIN_ATTACK;
        case "DYING" -> Pose.DYING;
        case "STANDING" -> Pose.STANDING;
        default -> null;
      };

      // If the invoke throws, control falls through to the enum path instead of returning, so a
      // second setter gets a chance.
      if (bukkitPose != null) {
        try {
          setBukkitPoseMethod.invoke(watcher, bukkitPose);
          if (plugin.getConfig().getBoolean("debug.log-spawns", false)) {
            plugin.getLogger().info("[Visuals] Applied player pose via Bukkit Pose: " + bukkitPose);
          }
          return true;
        } catch (Throwable ignored) {}
      }
    }

    // Setter taking me.libraryaddict.disguise.disguisetypes.EntityPose
    if (setEntityPoseMethod != null && entityPoseClass != null) {
      // Several candidate constant names are tried in order, so that enum variants with different
      // spellings still resolve; a name absent from the enum yields null and this path is skipped.
      Object enumValue = switch (key) {
        case "SWIMMING" -> enumConstant(entityPoseClass, "SWIMMING");
        case "SLEEPING" -> enumConstant(entityPoseClass, "SLEEPING");
        case "CROUCHING", "SNEAKING" -> enumConstantAny(entityPoseClass, "CROUCHING", "SNEAKING");
        case "FALL_FLYING", "GLIDING" -> enumConstantAny(entityPoseClass, "FALL_FLYING", "GLIDING");
        case "RIPTIDE", "SPIN_ATTACK" -> enumConstantAny(entityPoseClass, "SPIN_ATTACK", "SPINATTACK", "RIPTIDE");
        case "DYING" -> enumConstant(entityPoseClass, "DYING");
        case "STANDING" -> enumConstant(entityPoseClass, "STANDING");
        default -> null;
      };

      if (enumValue != null) {
        try {
          setEntityPoseMethod.invoke(watcher, enumValue);
          if (plugin.getConfig().getBoolean("debug.log-spawns", false)) {
            plugin.getLogger().info("[Visuals] Applied player pose via LD EntityPose: " + enumValue);
          }
          return true;
        } catch (Throwable ignored) {}
      }
    }

    // No pose setter applied; fall back to boolean flags for spin / glide poses.
    try {
      // Fallback order for spin poses: the riptide flag, then gliding, then swimming. The first
      // setter that exists is used, and false is returned only when none exists.
      if ("RIPTIDE".equals(key) || "SPIN_ATTACK".equals(key)) {
        if (setRiptideMethod != null) {
          setRiptideMethod.invoke(watcher, true);
          return true;
        }
        if (setGlidingMethod != null) {
          setGlidingMethod.invoke(watcher, true);
          return true;
        }
        if (setSwimmingMethod != null) {
          setSwimmingMethod.invoke(watcher, true);
          return true;
        }
        return false;
      }
      if ("FALL_FLYING".equals(key) || "GLIDING".equals(key)) {
        if (setGlidingMethod != null) {
          setGlidingMethod.invoke(watcher, true);
          return true;
        }
      }
      // Any other key, including STANDING and SWIMMING when no pose setter applied, reports false;
      // callers ignore the result.
      return false;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Enum.valueOf throws for a name that is not a constant; the throw is caught, so lookups for
   * absent constants just return null.
   */
  private static Object enumConstant(Class<?> enumClass, String name) {
    if (enumClass == null || name == null) return null;
    try {
      @SuppressWarnings({"unchecked", "rawtypes"})
      Enum e = Enum.valueOf((Class) enumClass, name);
      return e;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Returns the first name that exists in the enum. For example, with CROUCHING absent and
   * SNEAKING present, the SNEAKING constant is returned.
   */
  private static Object enumConstantAny(Class<?> enumClass, String... names) {
    if (enumClass == null || names == null) return null;
    for (String n : names) {
      Object v = enumConstant(enumClass, n);
      if (v != null) return v;
    }
    return null;
  }

  // -------------------- Riptide Spin (client-visual) --------------------

  private void startRiptideSpin(UUID corpseId, ArmorStand anchor) {
    // Starts at most one spin task per corpse. When the config turns spinning off, any existing
    // spin is stopped instead.
    if (corpseId == null || anchor == null) return;

    boolean enabled = true;
    try { enabled = plugin.getConfig().getBoolean("visuals.player-model.riptide.spin.enabled", true); } catch (Throwable ignored) {}
    if (!enabled) { stopRiptideSpin(corpseId); return; }

    // Repeat calls from ensureRendered or the delayed pass do not stack timers, so the spin speed
    // stays the same.
    if (riptideSpinTasks.containsKey(corpseId)) return; // already spinning

    int interval = 1;
    double degPerTick = 60.0;
    boolean lockPitch = true;
    float pitch = 0f;
    try {
      // The interval is clamped to at least one tick. Each run adds the full degrees-per-tick
      // step, so an interval of 2 with 60 degrees turns 60 degrees every two ticks.
      interval = Math.max(1, plugin.getConfig().getInt("visuals.player-model.riptide.spin.interval-ticks", 1));
    } catch (Throwable ignored) {}
    try {
      degPerTick = plugin.getConfig().getDouble("visuals.player-model.riptide.spin.degrees-per-tick", 60.0);
    } catch (Throwable ignored) {}
    try {
      lockPitch = plugin.getConfig().getBoolean("visuals.player-model.riptide.spin.lock-pitch", true);
    } catch (Throwable ignored) {}
    try {
      pitch = (float) plugin.getConfig().getDouble("visuals.player-model.riptide.spin.pitch", 0.0);
    } catch (Throwable ignored) {}

    final double step = degPerTick;
    final boolean lock = lockPitch;
    final float p = pitch;

    BukkitRunnable task = new BukkitRunnable() {
      // Yaw starts from the anchor's facing when the task is built and is then kept in this field,
      // not re-read, between runs.
      private float yaw = anchor.getLocation().getYaw();

      @Override
      public void run() {
        // The task removes its own map entry when it stops itself, so a later start is not blocked
        // by the already-spinning check.
        if (!available || anchor == null || !anchor.isValid()) {
          try { cancel(); } catch (Throwable ignored) {}
          riptideSpinTasks.remove(corpseId);
          return;
        }
        yaw += (float) step;
        // Wraps only once the yaw goes past ±360; for example 330 + 60 = 390 becomes 30. This
        // keeps the float from growing without bound.
        if (yaw > 360f || yaw < -360f) yaw %= 360f;

        // With lock-pitch on, the pitch is forced to the configured value each run, which defaults
        // to 0. With it off, the anchor's current pitch is kept.
        try {
          if (lock) {
            anchor.setRotation(yaw, p);
          } else {
            anchor.setRotation(yaw, anchor.getLocation().getPitch());
          }
        } catch (Throwable t) {
          // If setRotation throws, the same yaw and pitch are applied by teleporting to an
          // adjusted copy of the anchor's location.
          try {
            Location l = anchor.getLocation();
            l.setYaw(yaw);
            if (lock) l.setPitch(p);
            anchor.teleport(l);
          } catch (Throwable ignored) {}
        }
      }
    };
    // The task is recorded before it is scheduled, so the map already holds it when the first run
    // happens, which is immediate with a delay of 0.
    riptideSpinTasks.put(corpseId, task);
    try { task.runTaskTimer(plugin.owningPlugin(), 0L, interval); } catch (Throwable ignored) {}
  }

  /**
   * Cancels and forgets the spin; corpses without a spin are unaffected.
   */
  private void stopRiptideSpin(UUID corpseId) {
    if (corpseId == null) return;
    BukkitRunnable task = riptideSpinTasks.remove(corpseId);
    if (task != null) {
      try { task.cancel(); } catch (Throwable ignored) {}
    }
  }

  // -------------------- Ride Vehicle (SITTING / RIDING) --------------------

  private void ensureRideVehicle(UUID corpseId, ArmorStand anchor, String pose) {
    // Keeps exactly one seat per corpse with the anchor riding it. A tracked seat of the right
    // type is reused, and a missing or mismatched one is replaced by a new seat.
    if (corpseId == null || anchor == null || !anchor.isValid()) return;

    // The seat type is read on every call, so a config change takes effect at the next reconcile.
    // Any value other than PIG ends up spawning an armor stand seat.
    final String seatType = String.valueOf(plugin.getConfig().getString("visuals.player-model.riding.seat-type", "ARMOR_STAND"))
        .trim()
        .toUpperCase(Locale.ROOT);

    // If we have a tracked seat, verify it exists and is the correct type.
    // If the configured seat type changed (ex: ARMOR_STAND -> PIG) we must respawn the seat.
    UUID existing = rideVehicles.get(corpseId);
    if (existing != null) {
      try {
        Entity rv = Bukkit.getEntity(existing);
        if (rv != null && rv.isValid()) {
          // A pig seat must be a Pig and an armor stand seat an ArmorStand. For any other
          // configured type no seat matches, and the old seat is removed and respawned.
          boolean typeOk = ("PIG".equals(seatType) && (rv instanceof Pig))
              || ("ARMOR_STAND".equals(seatType) && (rv instanceof ArmorStand));

          // A matching seat is kept, and the anchor is put back on it only if it has fallen off,
          // for example after a reload.
          if (typeOk) {
            if (!rv.getPassengers().contains(anchor)) {
              try { rv.addPassenger(anchor); } catch (Throwable ignored) {}
            }
            return;
          }

          // Wrong seat type -> remove old seat, then fall through to spawn a fresh one
          try { rv.remove(); } catch (Throwable ignored) {}
        }
      } catch (Throwable ignored) {}
    }

    // Reaching this point means there is no usable seat; a stale UUID left in the map is
    // overwritten by the put below.
    try {
      Location base = anchor.getLocation();

      // Riding: stable; Sitting: adjustable (defaults to riding offset if sitting offset is missing).
      String poseKey = pose == null ? "" : pose.trim().toUpperCase(Locale.ROOT);
      boolean isSitting = "SITTING".equals(poseKey);
      double defaultOffset = -0.05;
      // Sitting uses its own offset, then the riding offset, then -0.05; the other poses use the
      // riding offset or -0.05. With nothing configured, the seat spawns 0.05 blocks below the
      // anchor.
      double seatYOffset = isSitting
          ? plugin.getConfig().getDouble(
              "visuals.player-model.sitting.seat-y-offset",
              plugin.getConfig().getDouble("visuals.player-model.riding.seat-y-offset", defaultOffset)
          )
          : plugin.getConfig().getDouble("visuals.player-model.riding.seat-y-offset", defaultOffset);

      Location seatLoc = base.clone().add(0, seatYOffset, 0);
      // If a Pig seat would be inside a solid block, place it just above the anchor instead.
      if ("PIG".equals(seatType)) {
        try {
          // A pig spawned in a non-passable block is moved to 0.01 above the anchor. Armor stand
          // seats keep the offset location.
          if (seatLoc.getBlock() != null && !seatLoc.getBlock().isPassable()) seatLoc = base.clone().add(0, 0.01, 0);
        } catch (Throwable ignored) {}
      }

      Entity seatEntity = null;
      if ("PIG".equals(seatType)) {
        try {
          // The spawn consumer sets all options before the pig enters the world: a silent,
          // invulnerable, invisible, persistent pig with no AI, gravity or collision, so it never
          // moves or shows up.
          seatEntity = base.getWorld().spawn(seatLoc, Pig.class, seat -> {
            try { seat.setBaby(); } catch (Throwable ignored) {}
            try { seat.setAI(false); } catch (Throwable ignored) {}
            try { seat.setSilent(true); } catch (Throwable ignored) {}
            try { seat.setInvulnerable(true); } catch (Throwable ignored) {}
            try { seat.setPersistent(true); } catch (Throwable ignored) {}
            try { seat.setRemoveWhenFarAway(false); } catch (Throwable ignored) {}
            try { seat.setGravity(false); } catch (Throwable ignored) {}
            try { seat.setCollidable(false); } catch (Throwable ignored) {}
            try { seat.setInvisible(true); } catch (Throwable ignored) {}
            try { seat.setCanPickupItems(false); } catch (Throwable ignored) {}
          });
        } catch (Throwable ignored) {
          seatEntity = null;
        }
      }

      // Used both for the default type and when the pig spawn failed: a small invisible marker
      // stand with no gravity or collisions.
      if (seatEntity == null) {
        // Default and fallback
        seatEntity = base.getWorld().spawn(seatLoc, ArmorStand.class, seat -> {
          try { seat.setGravity(false); } catch (Throwable ignored) {}
          try { seat.setMarker(true); } catch (Throwable ignored) {}
          try { seat.setVisible(false); } catch (Throwable ignored) {}
          try { seat.setSmall(true); } catch (Throwable ignored) {}
          try { seat.setArms(false); } catch (Throwable ignored) {}
          try { seat.setBasePlate(false); } catch (Throwable ignored) {}
          try { seat.setInvulnerable(true); } catch (Throwable ignored) {}
          try { seat.setPersistent(true); } catch (Throwable ignored) {}
          try { seat.setSilent(true); } catch (Throwable ignored) {}
          try { seat.setRemoveWhenFarAway(false); } catch (Throwable ignored) {}
          try { seat.setCanPickupItems(false); } catch (Throwable ignored) {}
          try { seat.setCollidable(false); } catch (Throwable ignored) {}
        });
      }

      // Nothing is mounted or tracked if the spawn produced no entity.
      if (seatEntity == null) return;

      // Tag the seat as a corpse entity belonging to this anchor.
      try {
        // The seat is tagged with the anchor's entity UUID rather than the corpse ID, marking it
        // as part of that corpse.
        PDCUtil.setByte(seatEntity, CorpsesPlugin.KEY_IS_CORPSE, (byte) 1);
        PDCUtil.setUUID(seatEntity, CorpsesPlugin.KEY_CORPSE_ID, anchor.getUniqueId());
      } catch (Throwable ignored) {}

      // Mount the anchor onto the seat
      try { seatEntity.addPassenger(anchor); } catch (Throwable ignored) {}
      // Tracked even if mounting failed, so a later despawn or disable still removes the seat
      // entity.
      rideVehicles.put(corpseId, seatEntity.getUniqueId());

      if (plugin.getConfig().getBoolean("debug.log-spawns", false)) {
        plugin.getLogger().info("[Visuals] Seat " + seatType + " created for corpse " + corpseId
            + " vehicle=" + String.valueOf(seatEntity.getType())
            + " mounted=" + (anchor.getVehicle() != null));
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Forgets the seat and removes the entity if it is still in the world; calls for corpses without
   * a seat do nothing.
   */
  private void removeRideVehicle(UUID corpseId) {
    if (corpseId == null) return;
    UUID id = rideVehicles.remove(corpseId);
    if (id == null) return;
    try {
      Entity rv = Bukkit.getEntity(id);
      if (rv != null && rv.isValid()) rv.remove();
    } catch (Throwable ignored) {}
  }

  // -------------------- Reflection helpers --------------------

  private void resolveWatcherMethodsIfNeeded(Object watcher) {
    // Fills only fields that are still null, so the first watcher class that has a given setter
    // decides it for the rest of the service's life.
    if (watcher == null) return;
    Class<?> wc = watcher.getClass();

    // Exact parameter types are required: a setter whose parameter is not ItemStack[] or boolean
    // is not found by these lookups.
    if (setArmorMethod == null) setArmorMethod = findAnyMethod(wc, new String[] {"setArmor" }, new Class[] { ItemStack[].class });

    // Alternate method names are tried in order and the first one found is kept; here the
    // main-hand setter falls back to setItemInHand.
    if (setItemMainHandMethod == null) setItemMainHandMethod = findAnyMethod(wc, new String[] {"setItemInMainHand", "setItemInHand" }, new Class[] { ItemStack.class });
    if (setItemOffHandMethod == null) setItemOffHandMethod = findAnyMethod(wc, new String[] {"setItemInOffHand" }, new Class[] { ItemStack.class });

    if (setSleepingMethod == null) setSleepingMethod = findAnyMethod(wc, new String[] {"setSleeping" }, new Class[] { boolean.class });
    if (setSwimmingMethod == null) setSwimmingMethod = findAnyMethod(wc, new String[] {"setSwimming" }, new Class[] { boolean.class });

    // The candidate name lists let the same flag be found under the different names it may have in
    // different library builds.
    if (setSneakingMethod == null) setSneakingMethod = findAnyMethod(wc, new String[] {"setSneaking", "setSneaked", "setCrouching" }, new Class[] { boolean.class });
    if (setGlidingMethod == null) setGlidingMethod = findAnyMethod(wc, new String[] {"setGliding", "setFlyingWithElytra", "setElytraFlying", "setFallFlying", "setIsGliding" }, new Class[] { boolean.class });
    if (setRiptideMethod == null) setRiptideMethod = findAnyMethod(wc, new String[] {"setRiptide", "setRiptiding", "setSpinAttack", "setSpinAttacking", "setSpinningAttack" }, new Class[] { boolean.class });
    if (setRidingMethod == null) setRidingMethod = findAnyMethod(wc, new String[] {"setRiding", "setMounted", "setRidingOnEntity" }, new Class[] { boolean.class });
    if (setSittingMethod == null) setSittingMethod = findAnyMethod(wc, new String[] {"setSitting", "setSeated" }, new Class[] { boolean.class });

    // Pose setters: setEntityPose / setPose may be overloaded (Bukkit Pose vs EntityPose);
    // pick each one by its parameter type.
    if (setBukkitPoseMethod == null || setEntityPoseMethod == null) {
      // Public methods, inherited ones included, are scanned because both pose setters may share
      // one name and differ only by parameter type, which a single name lookup cannot tell apart.
      for (Method m : wc.getMethods()) {
        try {
          if (!"setEntityPose".equals(m.getName()) && !"setPose".equals(m.getName())) continue;
          if (m.getParameterCount() != 1) continue;
          Class<?> pt = m.getParameterTypes()[0];
          // A parameter of exactly org.bukkit.entity.Pose marks the Bukkit pose setter.
          if (setBukkitPoseMethod == null && pt == Pose.class) {
            m.setAccessible(true);
            setBukkitPoseMethod = m;
            continue;
          }
          // An enum parameter whose simple name is EntityPose, in any case, marks the library
          // setter, and that enum type is also adopted for constant lookups.
          if (setEntityPoseMethod == null && pt != null && pt.isEnum()) {
            String simple = pt.getSimpleName();
            if ("EntityPose".equalsIgnoreCase(simple)) {
              m.setAccessible(true);
              setEntityPoseMethod = m;
              entityPoseClass = pt;
            }
          }
        } catch (Throwable ignored) {}
      }
    }

    // Fallback lookup by exact parameter type.
    if (setBukkitPoseMethod == null) setBukkitPoseMethod = findAnyMethod(wc, new String[] {"setEntityPose", "setPose" }, new Class[] { Pose.class });
    // Used when the scan found nothing but enable already loaded the enum class; it searches by
    // exact parameter type.
    if (setEntityPoseMethod == null && entityPoseClass != null) {
      setEntityPoseMethod = findAnyMethod(wc, new String[] {"setEntityPose", "setPose" }, new Class[] { entityPoseClass });
    }
  }

  /**
   * Strict lookup for required public methods; unlike findAnyMethod it lets the exception through.
   */
  private static Method findMethod(Class<?> cls, String name, Class<?>... params) throws Exception {
    Method m = cls.getMethod(name, params);
    m.setAccessible(true);
    return m;
  }

  /**
   * Returns the first public method, inherited ones included, that matches any of the names with
   * these exact parameters, or null when none matches.
   */
  private static Method findAnyMethod(Class<?> cls, String[] names, Class<?>[] params) {
    for (String n : names) {
      try {
        Method m = cls.getMethod(n, params);
        m.setAccessible(true);
        return m;
      } catch (Throwable ignored) {}
    }
    return null;
  }

  /**
   * Public constructor lookup that returns null instead of throwing when there is no match.
   */
  private static Constructor<?> findCtor(Class<?> cls, Class<?>... params) {
    try {
      Constructor<?> c = cls.getConstructor(params);
      c.setAccessible(true);
      return c;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Reads the stored scale. A missing value gives 1.0, and so does a read failure.
   */
  private double readCorpseScaleFromAnchor(ArmorStand anchor) {
    if (anchor == null) return 1.0;
    try {
      PersistentDataContainer pdc = anchor.getPersistentDataContainer();
      Double scale = pdc.get(CorpseKeys.KEY_CORPSE_SCALE, PersistentDataType.DOUBLE);
      if (scale == null) return 1.0;
      // The negated comparison also rejects NaN, because NaN > 0 is false; zero, negatives and NaN
      // all give 1.0.
      if (!(scale > 0.0)) return 1.0;
      return scale;
    } catch (Throwable ignored) {
      return 1.0;
    }
  }

  /**
   * Tries each known scale setter on the watcher and on the disguise. A missing setter is skipped
   * quietly, and more than one may succeed.
   */
  private void applyScaleToDisguise(Object disguise, Object watcher, double scale) {
    if (disguise == null || watcher == null) return;
    if (!(scale > 0.0)) return;
    // Values within 0.0001 of 1.0 count as normal size, so no setter is called for them.
    if (Math.abs(scale - 1.0) < 0.0001) return;

    // Best-effort. Different LibsDisguises versions support different scale setters.
    tryInvoke(watcher, "setScale", double.class, scale);
    // Both double and float forms are tried because the lookup needs the exact parameter type; for
    // scale 0.5 the double form gets 0.5 and the float form gets 0.5f.
    tryInvoke(watcher, "setScale", float.class, (float) scale);
    tryInvoke(watcher, "setEntityScale", double.class, scale);
    tryInvoke(watcher, "setEntityScale", float.class, (float) scale);

    tryInvoke(disguise, "setScale", double.class, scale);
    tryInvoke(disguise, "setScale", float.class, (float) scale);
  }

  /**
   * Looks up a public one-argument method by exact parameter type and calls it. A missing method
   * or a failing call is ignored.
   */
  private void tryInvoke(Object target, String methodName, Class<?> param, Object arg) {
    if (target == null) return;
    try {
      Method m = target.getClass().getMethod(methodName, param);
      m.invoke(target, arg);
    } catch (Throwable ignored) {}
  }
}
