/*
 * Moves every entity tagged with this corpse's id a little on each tick, always offset from where
 * it stood when the animation started. When the ticks run out, it plays a particle and a sound and
 * asks the manager to remove the corpse at once. Tuning is read from config once at construction,
 * and entity snapshots are taken on the first run. Each later tick recomputes positions from those
 * snapshots rather than from the previous frame, so offsets never build up. The tick counter
 * drives both the eased progress and the spin angle.
 */
package co.norlera.corpses.tasks;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.model.Corpse;
import co.norlera.corpses.util.PDCUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

/**
 * Plays a short despawn animation across a corpse's entity-set, then removes it.
 *
 * <p>
 * Entities are matched to the corpse by its root corpse id.
 *
 * <p>
 * If the plugin is disabled or the corpse is missing, the task cancels itself.
 */
public final class AnimatedDespawnTask extends BukkitRunnable {
    private final CorpsesPlugin plugin;
    private final CorpseManager mgr;
    private final Corpse corpse;
    private final UUID rootId;
    private final DespawnAnimation animation;
    /**
     * Fresh jitter offsets are drawn from this on every tick for the JITTER variants.
     */
    private final Random rng = new Random();
    /**
     * Counts animated frames drawn so far; compared against durationTicks to decide when to
     * finish.
     */
    private int t;

    private int durationTicks;
    private double sinkDepth;
    private double spinDegPerTick;
    private double jitterRadius;
    private double scaleEnd;

    private int popDurationTicks;
    private double popRiseBlocks;

    /**
     * Null until the first run, then fixed, so entities tagged after that tick are not animated.
     */
    private List<Snapshot> snapshots;

    public AnimatedDespawnTask(CorpsesPlugin plugin, CorpseManager mgr, Corpse corpse, DespawnAnimation animation) {
        this.plugin = plugin;
        this.mgr = mgr;
        this.corpse = corpse;
        this.rootId = corpse.getCorpseId();
        // A null animation falls back to SINK. NONE is kept and produces no movement, since the
        // default branch in applyAnimation leaves every offset at zero.
        this.animation = animation == null ? DespawnAnimation.SINK : animation;
        loadTuning();
    }

    private void loadTuning() {
        // Each value is floored or clamped so a bad config still gives at least one tick, no
        // negative depth, spin or radius, and an end scale that stays positive.
        durationTicks = Math.max(1, plugin.getConfig().getInt("animated-despawn.duration-ticks", 40));
        sinkDepth = Math.max(0.0, plugin.getConfig().getDouble("animated-despawn.sink-depth-blocks", 1.0));
        spinDegPerTick = Math.max(0.0, plugin.getConfig().getDouble("animated-despawn.spin.degrees-per-tick", 25.0));
        jitterRadius = Math.max(0.0, plugin.getConfig().getDouble("animated-despawn.jitter.radius", 0.08));
        scaleEnd = clamp(plugin.getConfig().getDouble("animated-despawn.scale.end", 0.05), 0.01, 1.0);

        // Pop tuning
        popDurationTicks = Math.max(1, plugin.getConfig().getInt("animated-despawn.pop.duration-ticks", 8));
        popRiseBlocks = clamp(plugin.getConfig().getDouble("animated-despawn.pop.rise-blocks", 0.35), 0.0, 3.0);

        // If a pop animation is selected, honor the pop duration by default.
        if (animation == DespawnAnimation.POP || animation == DespawnAnimation.POP_SHRINK
                || animation == DespawnAnimation.JITTER_POP || animation == DespawnAnimation.SPIN_POP) {
            // For the four POP variants the general duration is replaced, so with defaults a pop
            // lasts 8 ticks instead of 40.
            durationTicks = popDurationTicks;
        }
    }

    @Override
    public void run() {
        if (!plugin.owningPlugin().isEnabled()) {
            cancel();
            return;
        }
        if (corpse == null) {
            cancel();
            return;
        }

        // Snapshots are taken on the first tick rather than in the constructor, so positions are
        // captured when the animation actually starts.
        if (snapshots == null) {
            snapshots = collectSnapshots();
        }

        // If we've reached the end, play the final effects and despawn.
        if (t >= durationTicks) {
            // Each step is wrapped separately so a failure in the effects still lets the despawn
            // run.
            try {
                playFinalFx();
            } catch (Throwable ignored) {
            }
            try {
                mgr.despawnNow(corpse);
            } catch (Throwable ex) {
                try {
                    plugin.getLogger().warning("Animated despawn failed for corpse " + rootId + ": " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                } catch (Throwable ignored) {
                }
            } finally {
                // Cancelling in finally stops the task even when despawnNow throws, so the despawn
                // is not retried on every later tick.
                cancel();
            }
            return;
        }

        // A duration of one tick jumps straight to full progress on its only frame.
        double progress = (durationTicks <= 1) ? 1.0 : (t / (double) durationTicks);
        progress = clamp(progress, 0.0, 1.0);

        // Ease-out quad for smoother feel.
        double eased = 1.0 - Math.pow(1.0 - progress, 2.0);

        for (Snapshot s : snapshots) {
            Entity ent = Bukkit.getEntity(s.id);
            // Entities that vanished since the snapshot are skipped instead of ending the
            // animation.
            if (ent == null || !ent.isValid())
                continue;

            // Detach ArmorStands from any vehicle before teleporting them.
            if (ent instanceof ArmorStand as) {
                try {
                    if (as.getVehicle() != null) {
                        as.leaveVehicle();
                    }
                } catch (Throwable ignored) {
                }
            }

            applyAnimation(ent, s, eased);
        }

        t++;
    }

    /**
     * Computes this frame's offsets from the snapshot's base and the eased progress p. Each case
     * sets only the parts it uses, and the rest stay neutral: zero offset, scale 1 and the base
     * yaw.
     */
    private void applyAnimation(Entity ent, Snapshot s, double p) {
        double dy = 0.0;
        double rise = 0.0;
        double jitterX = 0.0;
        double jitterZ = 0.0;
        float scaleFactor = 1.0f;
        float yaw = s.baseYaw;

        switch (animation) {
            case SINK -> dy = -sinkDepth * p;
            case SHRINK -> {
                // With the defaults at p = 0.75, the factor is 1 + (0.05 - 1) * 0.75 = 0.2875.
                scaleFactor = (float) lerp(1.0, scaleEnd, p);
            }
            case SHRINK_SINK -> {
                dy = -sinkDepth * p;
                scaleFactor = (float) lerp(1.0, scaleEnd, p);
            }
            case SPIN_SINK -> {
                dy = -sinkDepth * p;
                // Spin uses the raw tick counter rather than the eased progress, so it turns at a
                // steady rate: at 25 degrees per tick, t = 10 gives the base yaw plus 250.
                yaw = (float) (s.baseYaw + (spinDegPerTick * t));
            }
            case JITTER_SINK -> {
                dy = -sinkDepth * p;
                if (jitterRadius > 0.0) {
                    // Each offset is uniform in [-radius, radius) and redrawn every tick around
                    // the base, so the entity shakes in place instead of drifting.
                    jitterX = (rng.nextDouble() * 2.0 - 1.0) * jitterRadius;
                    jitterZ = (rng.nextDouble() * 2.0 - 1.0) * jitterRadius;
                }
            }
            case POP -> {
                // Rise is largest at p = 0, so on the first frame the entity jumps popRiseBlocks
                // above its base (0.35 by default). It then settles back toward the base as p
                // approaches 1.
                rise = popRiseBlocks * (1.0 - p);
            }
            case POP_SHRINK -> {
                rise = popRiseBlocks * (1.0 - p);
                scaleFactor = (float) lerp(1.0, scaleEnd, p);
            }
            case JITTER_POP -> {
                rise = popRiseBlocks * (1.0 - p);
                scaleFactor = (float) lerp(1.0, scaleEnd, p);
                if (jitterRadius > 0.0) {
                    jitterX = (rng.nextDouble() * 2.0 - 1.0) * jitterRadius;
                    jitterZ = (rng.nextDouble() * 2.0 - 1.0) * jitterRadius;
                }
            }
            case SPIN_POP -> {
                rise = popRiseBlocks * (1.0 - p);
                scaleFactor = (float) lerp(1.0, scaleEnd, p);
                yaw = (float) (s.baseYaw + (spinDegPerTick * t));
            }
            default -> {
            }
        }

        // Cloning leaves the snapshot's base untouched. A teleport failure is swallowed so one
        // entity cannot stop the rest of the frame.
        Location target = s.base.clone().add(jitterX, dy + rise, jitterZ);
        // Keep pitch stable; apply yaw only.
        try {
            target.setYaw(yaw);
            target.setPitch(s.basePitch);
            ent.teleport(target);
        } catch (Throwable ignored) {
        }

        // Only Display entities are rescaled, and only for the variants that shrink; other
        // entities, such as armor stands, are only moved.
        if (ent instanceof Display d
                && (animation == DespawnAnimation.SHRINK
                        || animation == DespawnAnimation.SHRINK_SINK
                        || animation == DespawnAnimation.POP_SHRINK
                        || animation == DespawnAnimation.JITTER_POP
                        || animation == DespawnAnimation.SPIN_POP)) {
            applyDisplayScale(d, s, scaleFactor);
        }
    }

    /**
     * Multiplies the display's original scale by factor and keeps its translation and both
     * rotations.
     */
    private void applyDisplayScale(Display d, Snapshot s, float factor) {
        try {
            Transformation base = s.baseTransformation;
            // The transformation is captured on the first scaling call and cached in the snapshot.
            // Scaling from the live value each tick would compound, so a factor of 0.5 on two
            // ticks would give 0.25 instead of 0.5.
            if (base == null) {
                base = d.getTransformation();
                s.baseTransformation = base;
                // The scale is copied here, and copied again before each multiply, so the cached
                // base scale is never altered.
                s.baseScale = base == null ? null : new Vector3f(base.getScale());
            }
            if (base == null || s.baseScale == null)
                return;

            Vector3f newScale = new Vector3f(s.baseScale).mul(factor);
            Transformation next = new Transformation(
                    base.getTranslation(),
                    base.getLeftRotation(),
                    newScale,
                    base.getRightRotation());
            d.setTransformation(next);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gathers every entity in the corpse's world that carries the corpse marker and links to
     * rootId. A missing world yields an empty list, so the ticks run with nothing to move and the
     * corpse is then despawned.
     */
    private List<Snapshot> collectSnapshots() {
        List<Snapshot> out = new ArrayList<>();
        World w = corpse.getWorld();
        if (w == null)
            return out;

        // Detach the root ArmorStand from its vehicle and remove the vehicle if it belongs to this corpse.
        try {
            Entity root = Bukkit.getEntity(rootId);
            if (root instanceof ArmorStand as) {
                try {
                    Entity vehicle = as.getVehicle();
                    if (vehicle != null) {
                        as.leaveVehicle();
                        try {
                            UUID link = PDCUtil.getUUID(vehicle, CorpsesPlugin.KEY_CORPSE_ID);
                            // The vehicle is removed only when it is itself marked as a corpse
                            // part and linked to this root; any other mount is simply left behind.
                            if (PDCUtil.hasByte(vehicle, CorpsesPlugin.KEY_IS_CORPSE)
                                    && rootId.equals(link)) {
                                vehicle.remove();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        // Scans every loaded entity in the world. An entity whose tags cannot be read is skipped
        // rather than ending the scan.
        for (Entity ent : w.getEntities()) {
            try {
                if (!PDCUtil.hasByte(ent, CorpsesPlugin.KEY_IS_CORPSE))
                    continue;
                UUID link = PDCUtil.getUUID(ent, CorpsesPlugin.KEY_CORPSE_ID);
                if (link == null || !rootId.equals(link))
                    continue;
                out.add(Snapshot.of(ent));
            } catch (Throwable ignored) {
            }
        }

        // Add the root at the front if it wasn't found among the tagged entities.
        if (out.stream().noneMatch(s -> s.id.equals(rootId))) {
            Entity root = Bukkit.getEntity(rootId);
            if (root != null && root.isValid())
                out.add(0, Snapshot.of(root));
        }

        return out;
    }

    /**
     * Picks where the effects play: at the root's location, or at an armor stand's eye location
     * raised by the configured head offset, or else at the corpse's stored location. Nothing plays
     * without a world.
     */
    private void playFinalFx() {
        try {
            Entity root = Bukkit.getEntity(rootId);
            Location l = null;
            if (root != null && root.isValid()) {
                l = root.getLocation().clone();
                if (root instanceof ArmorStand as) {
                    l = as.getEyeLocation().clone();
                    double dy = plugin.getConfig().getDouble("animated-despawn.particle-head-offset-y", 0.0);
                    l.add(0.0, dy, 0.0);
                }
            } else if (corpse.getWorld() != null) {
                // If the root entity is gone, effects play at the corpse's stored location.
                l = corpse.getLocation();
            }
            if (l == null || l.getWorld() == null)
                return;

            // String.valueOf turns a null config value into the text "null", which
            // Particle.valueOf rejects. An unknown name skips the particle, but the sound still
            // plays.
            String particleName = String.valueOf(plugin.getConfig().getString("animated-despawn.particle", "CLOUD"))
                    .trim()
                    .toUpperCase(java.util.Locale.ROOT);
            int count = Math.max(0, plugin.getConfig().getInt("animated-despawn.particle-count", 8));
            try {
                Particle part = Particle.valueOf(particleName);
                // Particles are spread 0.25 blocks on each axis with zero extra speed.
                l.getWorld().spawnParticle(part, l, count, 0.25, 0.25, 0.25, 0.0);
            } catch (Throwable ignored) {
            }

            String soundKey = plugin.getConfig().getString("animated-despawn.sound", "block.gravel.break");
            float vol = (float) plugin.getConfig().getDouble("animated-despawn.sound-volume", 1.0);
            float pitch = (float) plugin.getConfig().getDouble("animated-despawn.sound-pitch", 0.7);
            if (soundKey != null && !soundKey.isBlank()) {
                String raw = soundKey.trim();
                // Text with a dot or colon, or already all lowercase (such as block.gravel.break),
                // is played as a sound key. Anything else, such as an uppercase constant name, is
                // first looked up in the Sound enum and retried as a raw key if that lookup fails.
                boolean looksLikeKey = raw.contains(".") || raw.contains(":")
                        || raw.equals(raw.toLowerCase(java.util.Locale.ROOT));
                if (looksLikeKey) {
                    try {
                        l.getWorld().playSound(l, raw, vol, pitch);
                    } catch (Throwable ignored) {
                    }
                } else {
                    try {
                        l.getWorld().playSound(l, Sound.valueOf(raw.toUpperCase(java.util.Locale.ROOT)), vol, pitch);
                    } catch (Throwable ignored) {
                        try {
                            l.getWorld().playSound(l, raw, vol, pitch);
                        } catch (Throwable ignored2) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Linear interpolation: t = 0 gives a, and t = 1 gives b.
     */
    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp(double v, double min, double max) {
        if (v < min)
            return min;
        if (v > max)
            return max;
        return v;
    }

    /**
     * Holds each entity's starting state. Position and rotation are fixed at collection, while the
     * display fields start null and are filled on the first scaling frame.
     */
    private static final class Snapshot {
        private final UUID id;
        private final Location base;
        private final float baseYaw;
        private final float basePitch;

        private org.bukkit.util.Transformation baseTransformation;
        private org.joml.Vector3f baseScale;

        private Snapshot(UUID id, Location base, float baseYaw, float basePitch) {
            this.id = id;
            this.base = base;
            this.baseYaw = baseYaw;
            this.basePitch = basePitch;
        }

        public static Snapshot of(Entity ent) {
            Location l = ent.getLocation().clone();
            return new Snapshot(ent.getUniqueId(), l, l.getYaw(), l.getPitch());
        }
    }
}
