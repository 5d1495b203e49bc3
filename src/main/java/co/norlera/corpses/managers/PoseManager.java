/*
 * Loads death poses from the plugin config's "poses" list and picks one to put on a corpse armor
 * stand. Each Pose holds six joint rotations in degrees, a vertical offset, an optional
 * visual-mode pin, a player-model pose pin or pool, and optional item-display settings, all parsed
 * leniently from YAML maps with zero or default fallbacks. The manager keeps one list that the
 * reload methods rebuild. The choosers draw at random from it, narrowing by a forced name, mob or
 * cause pools, a named default list or visual-mode compatibility, and widening again when a
 * narrower pool yields nothing.
 */
package co.norlera.corpses.managers;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.visual.CorpseVisualMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.entity.ArmorStand;
import org.bukkit.util.EulerAngle;

public class PoseManager {

    /**
     * Mutable holder for one configured pose, filled field by field in fromMap; a bare instance
     * has every joint at zero and no offset.
     */
    public static class Pose {
        String name;
        /**
         * Each joint array is x, y, z in degrees; asEuler converts it to radians only when the
         * pose is applied.
         */
        double[] head = new double[]{0,0,0};
        double[] body = new double[]{0,0,0};
        double[] armL = new double[]{0,0,0};
        double[] armR = new double[]{0,0,0};
        double[] legL = new double[]{0,0,0};
        double[] legR = new double[]{0,0,0};
        /**
         * Not used by apply itself; the apply methods hand it back to callers for positioning.
         */
        double yOffset = 0.0;

        // Optional: pin this pose to a specific visual mode (otherwise it is compatible with any mode).
        CorpseVisualMode visualMode = null;

        // Player-model pose pinning/pooling.
        // If pinned, player-model poses use this value; if pool is set, one is randomly chosen.
        String playerModelPose = null;
        /**
         * An empty list means no pool; fromMap replaces it only with a non-empty list of
         * upper-cased names.
         */
        List<String> playerModelPosePool = Collections.emptyList();

        // Optional: ItemDisplay configuration.
        ItemDisplaySettings itemDisplay = null;

        /**
         * Immutable item-display configuration whose private constructor leaves fromMap as the
         * only way to build one.
         */
        public static final class ItemDisplaySettings {
            public final org.bukkit.Material material;
            public final int customModelData;
            public final double offX, offY, offZ;
            public final double scale;
            public final float yaw, pitch, roll;
            public final String transform; // ItemDisplay.ItemDisplayTransform name

            private ItemDisplaySettings(org.bukkit.Material material, int customModelData,
                                      double offX, double offY, double offZ, double scale,
                                      float yaw, float pitch, float roll,
                                      String transform) {
                this.material = material;
                this.customModelData = customModelData;
                this.offX = offX;
                this.offY = offY;
                this.offZ = offZ;
                this.scale = scale;
                this.yaw = yaw;
                this.pitch = pitch;
                this.roll = roll;
                this.transform = transform;
            }

            /**
             * Returns null when raw is not a map or no material resolves. For example, {item:
             * {material: diamond_sword, custom-model-data: 1001}} yields DIAMOND_SWORD with cmd
             * 1001, offset (0, 0.5, 0), scale 0.75 and transform GROUND.
             */
            public static ItemDisplaySettings fromMap(Object raw) {
                if (!(raw instanceof Map)) return null;
                Map<?,?> map = (Map<?,?>) raw;

                // item can be a string (material name) OR a map {material: DIAMOND_SWORD, custom-model-data: 1001}
                org.bukkit.Material mat = null;
                // Zero stands for "no custom model data" and is what lets the top-level keys below
                // take over.
                int cmd = 0;
                Object itemObj = map.get("item");
                if (itemObj instanceof Map) {
                    Map<?,?> itemMap = (Map<?,?>) itemObj;
                    Object matObj = itemMap.get("material");
                    if (matObj == null) matObj = itemMap.get("type");
                    String m = matObj == null ? "" : String.valueOf(matObj);
                    if (!m.isBlank()) {
                        mat = org.bukkit.Material.matchMaterial(m.trim().toUpperCase(java.util.Locale.ROOT));
                    }
                    Object cmdObj = itemMap.get("custom-model-data");
                    if (cmdObj == null) cmdObj = itemMap.get("customModelData");
                    // The cast truncates after lenient parsing, so "1001.9" gives 1001 and an
                    // unparseable value gives 0.
                    cmd = (int) getDouble(cmdObj, 0);
                } else if (itemObj != null) {
                    String m = String.valueOf(itemObj);
                    if (!m.isBlank()) {
                        mat = org.bukkit.Material.matchMaterial(m.trim().toUpperCase(java.util.Locale.ROOT));
                    }
                }
                // The top-level material is read only when the item key produced no match, so item
                // wins when both are set.
                if (mat == null) {
                    // also allow item-display.material
                    Object matObj = map.get("material");
                    String m = matObj == null ? "" : String.valueOf(matObj);
                    if (!m.isBlank()) mat = org.bukkit.Material.matchMaterial(m.trim().toUpperCase(java.util.Locale.ROOT));
                }
                if (cmd == 0) {
                    Object cmdObj = map.get("custom-model-data");
                    if (cmdObj == null) cmdObj = map.get("customModelData");
                    cmd = (int) getDouble(cmdObj, 0);
                }

                // When offset is a map, the flat offset-x/y/z keys are ignored entirely; the y
                // default is 0.5 in both forms.
                double ox = 0, oy = 0.5, oz = 0;
                Object offObj = map.get("offset");
                if (offObj instanceof Map) {
                    Map<?,?> offMap = (Map<?,?>) offObj;
                    ox = getDouble(offMap.get("x"), 0);
                    oy = getDouble(offMap.get("y"), 0.5);
                    oz = getDouble(offMap.get("z"), 0);
                } else {
                    ox = getDouble(map.get("offset-x"), 0);
                    oy = getDouble(map.get("offset-y"), 0.5);
                    oz = getDouble(map.get("offset-z"), 0);
                }

                // Rotation follows the same pattern: a nested rotation map takes precedence over
                // flat yaw/pitch/roll keys, each defaulting to 0.
                float yaw = 0, pitch = 0, roll = 0;
                Object rotObj = map.get("rotation");
                if (rotObj instanceof Map) {
                    Map<?,?> rotMap = (Map<?,?>) rotObj;
                    yaw = (float) getDouble(rotMap.get("yaw"), 0);
                    pitch = (float) getDouble(rotMap.get("pitch"), 0);
                    roll = (float) getDouble(rotMap.get("roll"), 0);
                } else {
                    yaw = (float) getDouble(map.get("yaw"), 0);
                    pitch = (float) getDouble(map.get("pitch"), 0);
                    roll = (float) getDouble(map.get("roll"), 0);
                }

                double scale = getDouble(map.get("scale"), 0.75);
                Object trObj = map.get("transform");
                // Stored as a trimmed upper-case name and not checked against any enum here.
                String transform = String.valueOf(trObj == null ? "GROUND" : trObj).trim().toUpperCase(java.util.Locale.ROOT);

                // Checked only after every other key is parsed; a null result leaves the pose
                // without an item display.
                if (mat == null) return null;
                return new ItemDisplaySettings(mat, cmd, ox, oy, oz, scale, yaw, pitch, roll, transform);
            }
        }

        /**
         * For example, 90 degrees gives about 1.5708 radians.
         */
        static double deg2rad(double d) {
            return d * Math.PI / 180.0;
        }

        /**
         * Reads indexes 0 to 2, so the array needs at least three elements; parseAny always
         * returns exactly three.
         */
        static EulerAngle asEuler(double[] a) {
            return new EulerAngle(deg2rad(a[0]), deg2rad(a[1]), deg2rad(a[2]));
        }

        /**
         * Head and body are always overwritten; a null limb array keeps that limb's current pose
         * on the stand.
         */
        void apply(ArmorStand as) {
            as.setHeadPose(asEuler(head));
            as.setBodyPose(asEuler(body));
            as.setLeftArmPose(armL == null ? as.getLeftArmPose() : asEuler(armL));
            as.setRightArmPose(armR == null ? as.getRightArmPose() : asEuler(armR));
            as.setLeftLegPose(legL == null ? as.getLeftLegPose() : asEuler(legL));
            as.setRightLegPose(legR == null ? as.getRightLegPose() : asEuler(legR));
        }

        /**
         * A missing name becomes "pose", so unnamed entries share that name and getPoseByName
         * returns the first. Missing joint keys become zero arrays through parseAny.
         */
        static Pose fromMap(Map<?, ?> map) {
            Pose p = new Pose();
            Object name = map.get("name");
            p.name = name == null ? "pose" : String.valueOf(name);
            p.head = parseAny(map.get("head"));
            p.body = parseAny(map.get("body"));
            p.armL = parseAny(map.get("arm-left"));
            p.armR = parseAny(map.get("arm-right"));
            p.legL = parseAny(map.get("leg-left"));
            p.legR = parseAny(map.get("leg-right"));
            // offsets: offset-y preferred, y-offset accepted too
            p.yOffset = map.containsKey("offset-y") ? getDouble(map.get("offset-y"), 0.0) : getDouble(map.get("y-offset"), 0.0);

            // Optional per-pose visual pin.
            // Accepted keys: visual, visual-mode (case-insensitive values)
            Object visual = map.get("visual");
            if (visual == null) visual = map.get("visual-mode");
            if (visual != null) {
                // A null visualMode means the pose is unpinned and counts as compatible with every
                // mode.
                p.visualMode = CorpseVisualMode.parse(String.valueOf(visual), null);
            }

            // Optional: PLAYER_MODEL pose pinning/pooling
            try {
                // Accept either a string pin or a list pool from multiple aliases.
                // player-model-pose | player-pose: "SIT"
                // player-model-pool | player-model-poses: [SIT, CROUCH, LAY]
                // player-model: { pose: SIT, pose-pool: [..] }
                Object pmPose = map.get("player-model-pose");
                // Any exception in this block is swallowed, keeping whatever fields were already
                // set. A nested player-model.pose, read below, overrides this top-level pin.
                if (pmPose == null) pmPose = map.get("player-pose");
                if (pmPose != null) {
                    p.playerModelPose = String.valueOf(pmPose).trim().toUpperCase(java.util.Locale.ROOT);
                }

                Object pmPool = map.get("player-model-pool");
                if (pmPool == null) pmPool = map.get("player-model-poses");

                Object pmNested = map.get("player-model");
                if (pmNested instanceof Map) {
                    Object nestedPose = ((Map<?,?>) pmNested).get("pose");
                    if (nestedPose != null) {
                        p.playerModelPose = String.valueOf(nestedPose).trim().toUpperCase(java.util.Locale.ROOT);
                    }
                    Object nestedPool = ((Map<?,?>) pmNested).get("pose-pool");
                    if (nestedPool == null) nestedPool = ((Map<?,?>) pmNested).get("poses");
                    // A nested pool replaces any top-level pool, whether that was a list or a
                    // string.
                    if (nestedPool != null) pmPool = nestedPool;
                }

                // Nulls and blanks are dropped and the rest upper-cased, so [sit, "", null, Lay]
                // becomes [SIT, LAY].
                if (pmPool instanceof java.util.List) {
                    java.util.List<?> list = (java.util.List<?>) pmPool;
                    java.util.List<String> out = new java.util.ArrayList<>();
                    for (Object o : list) {
                        if (o == null) continue;
                        String s = String.valueOf(o).trim();
                        if (s.isEmpty()) continue;
                        out.add(s.toUpperCase(java.util.Locale.ROOT));
                    }
                    if (!out.isEmpty()) p.playerModelPosePool = out;
                } else if (pmPool != null) {
                    String s = String.valueOf(pmPool);
                    if (!s.isBlank()) {
                        java.util.List<String> out = new java.util.ArrayList<>();
                        for (String part : s.split(",")) {
                            String t = part.trim();
                            if (!t.isEmpty()) out.add(t.toUpperCase(java.util.Locale.ROOT));
                        }
                        if (!out.isEmpty()) p.playerModelPosePool = out;
                    }
                }
            } catch (Throwable ignored) {
            }

            // Optional (supports both styles):
            // item-display:
            //   item: DIAMOND_SWORD   OR item: { material: DIAMOND_SWORD, custom-model-data: 1001 }
            //   offset: {x: 0, y: 0.55, z: 0}  OR offset-x/offset-y/offset-z
            //   scale: 0.75
            //   rotation: {yaw: 20, pitch: 0, roll: 0}  OR yaw/pitch/roll
            //   transform: GROUND | THIRDPERSON_RIGHT_HAND | ...
            try {
                // A failure while parsing the item display is swallowed and leaves itemDisplay
                // null, so the rest of the pose still loads.
                p.itemDisplay = ItemDisplaySettings.fromMap(map.get("item-display"));
            } catch (Throwable ignored) {
            }
            return p;
        }

        /**
         * Numbers are used directly and anything else is parsed as trimmed text, so "1.5" gives
         * 1.5 while "x" or null gives def.
         */
        static double getDouble(Object o, double def) {
            if (o == null) return def;
            if (o instanceof Number) return ((Number)o).doubleValue();
            try { return Double.parseDouble(String.valueOf(o).trim()); } catch (Exception ignored) { return def; }
        }

        /**
         * Always returns three values: missing parts become 0, extra parts are ignored and bad
         * parts become 0, so "10, 20" gives [10, 20, 0].
         */
        static double[] parse(String s) {
            String[] parts = s.split(",");
            double[] out = new double[3];
            for (int i=0;i<3;i++) {
                out[i] = i < parts.length ? parseDoubleSafe(parts[i]) : 0.0;
            }
            return out;
        }

        /**
         * Lists contribute their first three entries, padded with 0. Other values are stringified
         * with brackets stripped, so "[10, -5, 0]" parses as 10, -5, 0.
         */
        static double[] parseAny(Object val) {
            if (val == null) return new double[]{0,0,0};
            if (val instanceof List) {
                List<?> list = (List<?>) val;
                double[] out = new double[3];
                for (int i=0;i<3;i++) {
                    Object o = i<list.size()?list.get(i):0;
                    out[i] = o instanceof Number ? ((Number)o).doubleValue() : parseDoubleSafe(String.valueOf(o));
                }
                return out;
            }
            String s = String.valueOf(val).replace("[", "").replace("]", "");
            return parse(s);
        }

        /**
         * Returns 0.0 instead of throwing, including for null input, since the resulting
         * NullPointerException is caught as well.
         */
        static double parseDoubleSafe(String s) {
            try {
                return Double.parseDouble(s.trim());
            }
            catch (Exception e) {
                return 0.0;
            }
        }
    }

    private final CorpsesPlugin plugin;
    /**
     * The single shared pose list, cleared and refilled by both reload methods; getAllPoses hands
     * out a read-only view of it that reflects later reloads.
     */
    private final List<Pose> poses = new ArrayList<>();
    private final Random rng = new Random();

    /**
     * Loads poses immediately, so the plugin's config must already be readable when this runs.
     */
    public PoseManager(CorpsesPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Turns every map in "poses" into a Pose; unlike reload(FileConfiguration), exceptions from
     * Pose.fromMap are not caught here.
     */
    public void reload() {
        poses.clear();
        List<Map<?, ?>> list = plugin.getConfig().getMapList("poses");
        if (list != null) {
            for (Map<?, ?> m : list) {
                poses.add(Pose.fromMap(m));
            }
        }
    }

    
    /** Returns the loaded poses (immutable view). */
    public java.util.List<Pose> getAllPoses() {
        return Collections.unmodifiableList(poses);
    }

/**
 * Uniform over all loaded poses, ignoring visual modes and every death-pose setting; null when
 * none are loaded.
 */
public Pose getRandomPose() {
        if (poses.isEmpty()) return null;
        return poses.get(rng.nextInt(poses.size()));
    }

    /**
     * Unless presets are included, keeps unpinned poses plus those pinned to visuals.mode. For
     * example, with mode ARMOR_STAND and poses A (unpinned), B (ARMOR_STAND) and C (another mode),
     * only A or B can be picked; if every pose is pinned elsewhere, all of them become eligible
     * again.
     */
    private Pose getRandomPoseForDefaultPool() {
        if (poses.isEmpty()) return null;
        boolean includePresets = plugin.getConfig().getBoolean("death-poses.include-visual-presets-in-default-pool", false);
        if (includePresets) return poses.get(rng.nextInt(poses.size()));

        CorpseVisualMode globalMode = CorpseVisualMode.parse(plugin.getConfig().getString("visuals.mode", "ARMOR_STAND"), CorpseVisualMode.ARMOR_STAND);
        List<Pose> base = new ArrayList<>();
        for (Pose p : poses) {
            if (p == null) continue;
            if (p.visualMode == null) {
                base.add(p);
            } else if (p.visualMode == globalMode) {
                base.add(p);
            }
        }
        if (base.isEmpty()) base = poses;
        return base.get(rng.nextInt(base.size()));
    }

    /** Returns a pose by name (case-insensitive), or null if not found. */
    public Pose getPoseByName(String name) {
        if (name == null) return null;
        for (Pose p : poses) {
            if (p.name != null && p.name.equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Returns a random pose from the given list of names (case-insensitive). */
    public Pose chooseFromNames(List<String> names) {
        if (names == null || names.isEmpty()) return null;
        List<Pose> available = new ArrayList<>();
        for (String n : names) {
            Pose p = getPoseByName(n);
            if (p != null) available.add(p);
        }
        if (available.isEmpty()) return null;
        return available.get(rng.nextInt(available.size()));
    }

    /**
     * Chooses a pose for death visuals based on cause/mob, with optional global override.
     * If death-poses.enabled is false, or no match found, falls back to the default pool.
     */
    public Pose choosePoseForDeath(co.norlera.corpses.model.DeathContext ctx) {
        // Override: poses-force-name (string). If set and exists, use it.
        String forced = String.valueOf(plugin.getConfig().getString("poses-force-name", "")).trim();
        if (!forced.isEmpty()) {
            Pose p = getPoseByName(forced);
            if (p != null) return p;
        }

        if (poses.isEmpty()) return null;
        // A null context or disabled death poses skips the mob and cause pools and goes straight
        // to the default pool.
        if (!plugin.getConfig().getBoolean("death-poses.enabled", true) || ctx == null) {
            return getRandomPoseForDefaultPool();
        }

        boolean mobOverridesCause = plugin.getConfig().getBoolean("death-poses.mob-overrides-cause", true);

        List<String> mobPool = Collections.emptyList();
        if (ctx.damagerType() != null) {
            // Looks up a config key built from the enum constant name, for example
            // death-poses.mob-pools.ZOMBIE; a missing key gives an empty pool.
            mobPool = plugin.getConfig().getStringList("death-poses.mob-pools." + ctx.damagerType().name());
        }
        List<String> causePool = Collections.emptyList();
        if (ctx.cause() != null) {
            causePool = plugin.getConfig().getStringList("death-poses.cause-pools." + ctx.cause().name());
        }

        Pose chosen = null;
        // The preferred pool is tried first, and the other one only when the first has no
        // resolvable names.
        if (mobOverridesCause) {
            chosen = chooseFromNames(mobPool);
            if (chosen == null) chosen = chooseFromNames(causePool);
        } else {
            chosen = chooseFromNames(causePool);
            if (chosen == null) chosen = chooseFromNames(mobPool);
        }
        if (chosen != null) return chosen;

        // default pool
        String defMode = String.valueOf(plugin.getConfig().getString("death-poses.default-pool", "ALL")).toUpperCase(java.util.Locale.ROOT);
        // Only LIST consults default-poses; any other value, or a LIST with no resolvable names,
        // uses the mode-filtered default pool.
        if ("LIST".equals(defMode)) {
            Pose fromDefault = chooseFromNames(plugin.getConfig().getStringList("death-poses.default-poses"));
            if (fromDefault != null) return fromDefault;
        }
        return getRandomPoseForDefaultPool();
    }

    /**
     * Pick a pose, optionally filtered by visual mode compatibility.
     * If mode is null, the pool includes all poses.
     */
    public Pose choosePose(CorpseVisualMode mode) {
        // A null mode allows every pose; otherwise the pool keeps unpinned poses and those pinned
        // to mode, widening to all poses if none qualify.
        if (poses.isEmpty()) return null;
        if (mode == null) return poses.get(rng.nextInt(poses.size()));

        List<Pose> eligible = new ArrayList<>();
        for (Pose p : poses) {
            if (isPoseCompatibleWithMode(p, mode)) eligible.add(p);
        }
        if (eligible.isEmpty()) eligible = poses;
        return eligible.get(rng.nextInt(eligible.size()));
    }

    /**
     * Death poses: choose using DeathContext, but if the chosen pose doesn't support the current mode,
     * fall back to a mode-compatible pose.
     */
    public Pose choosePoseForDeath(co.norlera.corpses.model.DeathContext ctx, CorpseVisualMode mode) {
        // A null result counts as incompatible, so choosePose gets a try; the original is returned
        // only when that also yields null.
        Pose p = choosePoseForDeath(ctx);
        if (isPoseCompatibleWithMode(p, mode)) return p;
        Pose fallback = choosePose(mode);
        return fallback != null ? fallback : p;
    }

    /**
     * A null pose is never compatible, while a null mode or an unpinned pose always is.
     */
    private boolean isPoseCompatibleWithMode(Pose pose, CorpseVisualMode mode) {
        if (pose == null) return false;
        if (mode == null) return true;
        if (pose.visualMode == null) return true;
        return pose.visualMode == mode;
    }

public double applyRandomPose(ArmorStand as) {
        // Passing a null context means only the forced name or the default pool can supply the
        // pose.
        Pose p = choosePoseForDeath(null);
        // Returns 0.0 and leaves the stand untouched when no pose is available.
        if (p == null) return 0.0;
        p.apply(as);
        return p.yOffset;
    }

    /**
     * Snapshot of the applied pose's name and vertical offset returned by chooseAndApplyPose.
     */
    public static final class PoseData {
        public final String name;
        public final double y;
        public PoseData(String name, double y) { this.name = name; this.y = y; }
    }

public double applyRandomPoseAndReturnYOffset(ArmorStand as) {
        // Uses the plain uniform pick, so the forced name, death pools and visual-mode filters all
        // play no part here.
        Pose p = getRandomPose();
        if (p == null) return 0.0;
        p.apply(as);
        return p.yOffset;
    }

    /**
     * Re-loads poses from the provided FileConfiguration; malformed entries are skipped.
     */
    public void reload(org.bukkit.configuration.file.FileConfiguration cfg) {
        poses.clear();
        java.util.List<?> list = cfg.getList("poses");
        if (list == null) return;
        for (Object o : list) {
            if (!(o instanceof java.util.Map)) continue;
            try {
                poses.add(Pose.fromMap((java.util.Map<?, ?>) o));
            } catch (Throwable ignored) {
                // Skip malformed poses instead of breaking the entire reload.
            }
        }
    }

    /**
     * Chooses a pose and applies it to the given ArmorStand, returning the applied pose data.
     */
    public PoseData chooseAndApplyPose(ArmorStand as) {
        // Selects the same way as applyRandomPose: the forced name first, otherwise the default
        // pool.
        Pose p = choosePoseForDeath(null);
        if (p != null) {
            p.apply(as);
            return new PoseData(p.name, p.yOffset);
        }
        // A sentinel named "none" with zero offset marks that no pose was applied.
        return new PoseData("none", 0.0);
    }

}
