/*
 * Shows mob corpses by disguising their armor-stand anchors as mobs through the LibsDisguises
 * plugin, reached entirely by reflection using class and method names. enable() loads and caches
 * the needed classes and the static disguiseToAll method, then sets the availability flag that
 * render() checks first. render() hides the stand, builds a mob disguise from the type name,
 * adjusts its watcher for visibility, baby and villager data, and pose, then applies it to all
 * viewers. ensureRendered() reads the mob type back from the anchor's persistent data and renders
 * again. Nearly every reflective step swallows its own failure, so a missing setter only drops
 * that one detail.
 */
package co.norlera.corpses.visual.mobmodel;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.util.CorpseKeys;
import co.norlera.corpses.util.PDCUtil;

import java.lang.reflect.Constructor;
import java.util.UUID;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Pose;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class LibsDisguisesMobCorpseVisualService implements MobCorpseVisuals {

    private final CorpsesPlugin plugin;

    /**
     * True only after enable() has found the plugin and disguiseToAll. disable() clears it but
     * leaves the cached reflection in place.
     */
    private boolean available;

    // cached reflection
    private Class<?> disguiseAPIClass;
    private Class<?> disguiseClass;
    private Class<?> disguiseTypeClass;
    private Class<?> mobDisguiseClass;

    /**
     * Static method, invoked with a null target as disguiseToAll(anchor, disguise).
     */
    private java.lang.reflect.Method disguiseToAllMethod;
    private java.lang.reflect.Method getWatcherMethod;

    // pose support (best-effort)
    private Class<?> entityPoseClass;
    /**
     * Resolved lazily from a watcher's class in resolvePoseMethods, not in enable().
     */
    private java.lang.reflect.Method setBukkitPoseMethod;
    private java.lang.reflect.Method setEntityPoseMethod;

    public LibsDisguisesMobCorpseVisualService(CorpsesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        try {
            // If the plugin is missing or disabled, the feature stays off without logging. The
            // messages below only appear once LibsDisguises is present.
            Plugin ld = plugin.owningPlugin().getServer().getPluginManager().getPlugin("LibsDisguises");
            if (ld == null || !ld.isEnabled()) {
                available = false;
                return;
            }

            // If any of these four lookups throws, control goes to the outer catch, which disables
            // the feature and logs a warning.
            disguiseAPIClass = Class.forName("me.libraryaddict.disguise.DisguiseAPI");
            disguiseClass = Class.forName("me.libraryaddict.disguise.disguisetypes.Disguise");
            disguiseTypeClass = Class.forName("me.libraryaddict.disguise.disguisetypes.DisguiseType");
            mobDisguiseClass = Class.forName("me.libraryaddict.disguise.disguisetypes.MobDisguise");

            // DisguiseAPI.disguiseToAll(Entity, Disguise)
            for (java.lang.reflect.Method m : disguiseAPIClass.getMethods()) {
                if (!m.getName().equals("disguiseToAll")) continue;
                if (m.getParameterCount() != 2) continue;
                if (m.getParameterTypes()[1].isAssignableFrom(disguiseClass)) {
                    disguiseToAllMethod = m;
                    break;
                }
            }

            // Required: getMethod throws when getWatcher is absent, which also lands in the outer
            // catch.
            getWatcherMethod = disguiseClass.getMethod("getWatcher");

            // Optional: without EntityPose, only the Bukkit Pose setter can apply a pose.
            try {
                entityPoseClass = Class.forName("me.libraryaddict.disguise.disguisetypes.EntityPose");
            } catch (Throwable ignored) {
                entityPoseClass = null;
            }

            // getWatcher is already known to exist at this point, so finding disguiseToAll alone
            // decides availability.
            available = disguiseToAllMethod != null;
            if (available) {
                plugin.getLogger().info("[DeadBody] Mob-model visuals: LibsDisguises hook enabled.");
            } else {
                plugin.getLogger().warning("[DeadBody] Mob-model visuals: LibsDisguises detected, but disguiseToAll() not found. Feature disabled.");
            }
        } catch (Throwable t) {
            available = false;
            plugin.getLogger().warning("[DeadBody] Mob-model visuals: failed to initialize LibsDisguises reflection: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    @Override
    public void disable() {
        available = false;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean render(UUID corpseId, ArmorStand anchor, String mobTypeName, String poseName) {
        // An unavailable hook, an invalid anchor, or a null or empty mob type returns false before
        // the stand is touched.
        if (!available || anchor == null || !anchor.isValid() || mobTypeName == null || mobTypeName.isEmpty()) return false;

        try {
            // Keep the stand invisible; the disguise is the visual.
            try { anchor.setInvisible(true); } catch (Throwable ignored) {}
            try { anchor.setGravity(false); } catch (Throwable ignored) {}
            try { anchor.setMarker(false); } catch (Throwable ignored) {}
            try { anchor.setBasePlate(false); } catch (Throwable ignored) {}
            try { anchor.setArms(false); } catch (Throwable ignored) {}
            try { anchor.setCustomNameVisible(false); } catch (Throwable ignored) {}

            Object disguiseType = parseDisguiseType(mobTypeName);
            if (disguiseType == null) return false;

            Object disguise = newMobDisguise(disguiseType);
            if (disguise == null) return false;

            // watcher defaults / extras
            try {
                // These steps share one try. If getWatcher throws, visibility, baby, villager and
                // pose tweaks are all skipped, but the disguise is still applied below.
                Object watcher = getWatcherMethod.invoke(disguise);
                forceVisible(disguise, watcher);
                applyExtraWatcherData(watcher, anchor); // baby/villager data
                applyPose(watcher, poseName);
            } catch (Throwable ignored) {}

            // apply to everyone
            disguiseToAllMethod.invoke(null, anchor, disguise);
            return true;
        } catch (Throwable t) {
            // Failures are logged only at fine level, so they stay hidden unless that level is
            // enabled.
            plugin.getLogger().fine("[DeadBody] Mob-model visuals: render failed for " + mobTypeName + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    @Override
    public boolean ensureRendered(UUID corpseId, ArmorStand anchor, String poseName) {
        // Re-renders when the anchor stores a mob type in its PDC.
        String mobType = null;
        try {
            // A null anchor throws here and is caught, so this method returns false instead of
            // failing.
            mobType = anchor.getPersistentDataContainer().get(CorpseKeys.KEY_MOB_TYPE, PersistentDataType.STRING);
        } catch (Throwable ignored) {}

        if (mobType == null || mobType.isEmpty()) return false;
        // Renders whenever a type is stored. Each call builds and applies a new disguise rather
        // than checking for an existing one.
        return render(corpseId, anchor, mobType, poseName);
    }

    private Object parseDisguiseType(String mobTypeName) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Enum> enumCls = (Class<? extends Enum>) disguiseTypeClass;
            // Names are upper-cased with the root locale; for example, "zombie_villager" gives
            // ZOMBIE_VILLAGER. Unknown names make valueOf throw, and the method returns null.
            return Enum.valueOf(enumCls, mobTypeName.toUpperCase(java.util.Locale.ROOT));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Object newMobDisguise(Object disguiseType) {
        try {
            // MobDisguise(DisguiseType)
            Constructor<?> ctor = mobDisguiseClass.getConstructor(disguiseTypeClass);
            return ctor.newInstance(disguiseType);
        } catch (Throwable ignored) {
            try {
                // Fallback: MobDisguise(DisguiseType, boolean)
                Constructor<?> ctor = mobDisguiseClass.getConstructor(disguiseTypeClass, boolean.class);
                return ctor.newInstance(disguiseType, false);
            } catch (Throwable ignored2) {
                return null;
            }
        }
    }

    private void applyPose(Object watcher, String poseName) {
        if (watcher == null || poseName == null || poseName.isEmpty()) return;
        String pn = poseName;
        // If someone configures DYING, treat as SLEEPING.
        if (pn.equalsIgnoreCase("DYING")) pn = "SLEEPING";

        // Setter lookup runs after the DYING mapping. For example, "dying" becomes SLEEPING, which
        // sets the sleeping flag and, where supported, the SLEEPING pose.
        resolvePoseMethods(watcher);

        // Apply animation flags first
        applyPoseFlags(watcher, pn);

        // Then try the enum-based pose setters if present
        if (setBukkitPoseMethod != null) {
            // A successful Bukkit Pose call returns here. The EntityPose setter is tried only when
            // that setter is missing, the name is not a Pose constant, or the call throws.
            try {
                Pose p = Pose.valueOf(pn.toUpperCase(java.util.Locale.ROOT));
                setBukkitPoseMethod.invoke(watcher, p);
                return;
            } catch (Throwable ignored) {}
        }
        if (setEntityPoseMethod != null && entityPoseClass != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Enum> enumCls = (Class<? extends Enum>) entityPoseClass;
                Object p = Enum.valueOf(enumCls, pn.toUpperCase(java.util.Locale.ROOT));
                setEntityPoseMethod.invoke(watcher, p);
            } catch (Throwable ignored) {}
        }
    }

    private void resolvePoseMethods(Object watcher) {
        // Resolution stops once either setter is cached, so later watchers reuse the methods found
        // on the first watcher class that had one. If neither has been found, the scan repeats on
        // every call.
        if (setBukkitPoseMethod != null || setEntityPoseMethod != null) return;

        for (java.lang.reflect.Method m : watcher.getClass().getMethods()) {
            if (m.getName().equals("setBukkitPose") && m.getParameterCount() == 1) {
                // The Bukkit Pose parameter is matched by class name. setEntityPose needs a
                // parameter that accepts EntityPose, so it is never chosen when EntityPose failed
                // to load.
                if (m.getParameterTypes()[0].getName().equals("org.bukkit.entity.Pose")) {
                    setBukkitPoseMethod = m;
                }
            } else if (m.getName().equals("setEntityPose") && m.getParameterCount() == 1) {
                if (entityPoseClass != null && m.getParameterTypes()[0].isAssignableFrom(entityPoseClass)) {
                    setEntityPoseMethod = m;
                }
            }
        }
    }

    private void applyExtraWatcherData(Object watcher, ArmorStand anchor) {
        if (watcher == null || anchor == null) return;

        // Baby (best-effort)
        try {
            // Baby and villager data sit in separate try blocks so a failure in one does not skip
            // the other.
            if (PDCUtil.hasByte(anchor, CorpseKeys.KEY_MOB_BABY)) {
                trySetBaby(watcher, true);
            }
        } catch (Throwable ignored) {}

        // Villager data (best-effort)
        try {
            String prof = PDCUtil.getString(anchor, CorpseKeys.KEY_VILLAGER_PROFESSION);
            String type = PDCUtil.getString(anchor, CorpseKeys.KEY_VILLAGER_TYPE);
            Integer level = PDCUtil.getInt(anchor, CorpseKeys.KEY_VILLAGER_LEVEL);

            if (prof != null && !prof.isBlank()) {
                trySetEnum(watcher, "setProfession", "org.bukkit.entity.Villager$Profession", prof);
            }
            if (type != null && !type.isBlank()) {
                trySetEnum(watcher, "setVillagerType", "org.bukkit.entity.Villager$Type", type);
            }
            // Both level setter names are tried, and only those present on the watcher class are
            // actually called.
            if (level != null) {
                tryInvoke(watcher, "setLevel", new Class<?>[]{int.class}, level);
                tryInvoke(watcher, "setVillagerLevel", new Class<?>[]{int.class}, level);
            }
        } catch (Throwable ignored) {}
    }

    private void trySetBaby(Object watcher, boolean baby) {
        // setBaby(boolean)
        tryInvoke(watcher, "setBaby", new Class<?>[]{boolean.class}, baby);
        tryInvoke(watcher, "setBaby", new Class<?>[]{Boolean.class}, baby);
        // setAdult(boolean) sometimes exists
        tryInvoke(watcher, "setAdult", new Class<?>[]{boolean.class}, !baby);
        tryInvoke(watcher, "setAdult", new Class<?>[]{Boolean.class}, !baby);
    }

    private void trySetEnum(Object target, String methodName, String enumClassName, String enumValueName) {
        if (target == null || methodName == null || enumClassName == null || enumValueName == null) return;
        try {
            // Uses the binary name, with $, for the nested enum. If that class is not an enum, the
            // method returns without calling anything.
            Class<?> enumClass = Class.forName(enumClassName);
            if (!enumClass.isEnum()) return;
            // Values are upper-cased with the root locale, so "farmer" becomes FARMER. An unknown
            // constant throws and is swallowed.
            Object enumVal = Enum.valueOf((Class<? extends Enum>) enumClass, enumValueName.toUpperCase(java.util.Locale.ROOT));
            tryInvoke(target, methodName, new Class<?>[]{enumClass}, enumVal);
        } catch (Throwable ignored) {}
    }

    private void tryInvoke(Object target, String name, Class<?>[] paramTypes, Object... args) {
        if (target == null || name == null) return;
        try {
            // Looks up a public method on the runtime class with exactly these parameter types. A
            // missing method, access errors, and exceptions thrown by the setter itself are all
            // swallowed.
            java.lang.reflect.Method m = target.getClass().getMethod(name, paramTypes);
            m.invoke(target, args);
        } catch (Throwable ignored) {}
    }

    /**
     * Tries a few common setters to clear invisibility on the disguise and its watcher.
     */
    private void forceVisible(Object disguise, Object watcher) {
        // Disguise-level (varies)
        if (disguise != null) {
            // All three names are tried on both objects because any subset may exist. Each absent
            // one is a silent no-op.
            invokeBooleanIfPresent(disguise, "setEntityInvisibility", false);
            invokeBooleanIfPresent(disguise, "setInvisible", false);
            invokeBooleanIfPresent(disguise, "setInvisibility", false);
        }
        // Watcher-level (varies)
        if (watcher != null) {
            invokeBooleanIfPresent(watcher, "setEntityInvisibility", false);
            invokeBooleanIfPresent(watcher, "setInvisible", false);
            invokeBooleanIfPresent(watcher, "setInvisibility", false);
        }
    }

    /**
     * Apply LibsDisguises watcher "animation flags" that correspond to common poses.
     * This is best-effort and safe to call multiple times.
     */
    private void applyPoseFlags(Object watcher, String poseName) {
        if (watcher == null || poseName == null || poseName.isEmpty()) return;
        // The pose name is trimmed here, so " sitting " still matches a case below.
        String p = poseName.trim().toUpperCase(java.util.Locale.ROOT);

        // Reset common flags first.
        try { invokeBooleanIfPresent(watcher, "setSleeping", false); } catch (Throwable ignored) {}
        try { invokeBooleanIfPresent(watcher, "setSitting", false); } catch (Throwable ignored) {}
        try { invokeBooleanIfPresent(watcher, "setSwimming", false); } catch (Throwable ignored) {}
        try { invokeBooleanIfPresent(watcher, "setSneaking", false); } catch (Throwable ignored) {}
        try { invokeBooleanIfPresent(watcher, "setGliding", false); } catch (Throwable ignored) {}
        try { invokeBooleanIfPresent(watcher, "setRiptide", false); } catch (Throwable ignored) {}
        try { invokeBooleanIfPresent(watcher, "setSpinAttack", false); } catch (Throwable ignored) {}

        // Aliases map to the same setter; for example, SIT and SITTING both call setSitting.
        // RIPTIDE or SPIN_ATTACK sets both setRiptide and setSpinAttack. Any other name, such as
        // STANDING, leaves every flag cleared.
        switch (p) {
            case "SLEEPING" -> invokeBooleanIfPresent(watcher, "setSleeping", true);
            case "SITTING", "SIT" -> invokeBooleanIfPresent(watcher, "setSitting", true);
            case "SWIMMING" -> invokeBooleanIfPresent(watcher, "setSwimming", true);
            case "CROUCHING", "SNEAKING" -> invokeBooleanIfPresent(watcher, "setSneaking", true);
            case "FALL_FLYING", "GLIDING" -> invokeBooleanIfPresent(watcher, "setGliding", true);
            case "RIPTIDE", "SPIN_ATTACK" -> {
                invokeBooleanIfPresent(watcher, "setRiptide", true);
                invokeBooleanIfPresent(watcher, "setSpinAttack", true);
            }
            default -> {
                // unsupported / no-op
            }
        }
    }

    private void invokeBooleanIfPresent(Object target, String methodName, boolean value) {
        if (target == null) return;
        try {
            // Only the primitive boolean signature is looked up, so a setter taking Boolean is not
            // found here.
            java.lang.reflect.Method m = target.getClass().getMethod(methodName, boolean.class);
            m.invoke(target, value);
        } catch (Throwable ignored) {}
    }
}
