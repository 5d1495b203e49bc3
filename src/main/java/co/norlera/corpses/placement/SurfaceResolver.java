package co.norlera.corpses.placement;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Snow;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * SurfaceResolver encapsulates logic for finding the best surface Y for corpse placement.
 * Uses a downward ray from a given base location, then falls back to the highest block in the column.
 */
public class SurfaceResolver {

    /**
     * Attempt to resolve a surface Y for placement based on a base location.
     * @param baseLoc       starting location (center bottom-ish)
     * @param rayStart      starting Y offset from baseLoc for the ray origin
     * @param rayDepth      maximum ray depth (blocks)
     * @param maxSnapDistance maximum snap distance in blocks for the fallback
     * @param allowInFluids if true, the ray collides with water/lava; otherwise it passes through fluids
     * @param allowFallback if true, permit column-based fallback to highest block
     * @return SurfaceHit with resolved Y and metadata
     */
    public static SurfaceHit resolveSurfaceY(Location baseLoc,
                                             double rayStart,
                                             double rayDepth,
                                             double maxSnapDistance,
                                             boolean allowInFluids,
                                             boolean allowFallback) {
        // Works on clones, so baseLoc is never modified.
        Location start = baseLoc.clone().add(0, rayStart, 0);
        World world = start.getWorld();
        if (world == null) return new SurfaceHit(baseLoc.getY(), 0.0, Material.AIR, SurfaceHit.Resolution.NONE);

        // Avoid starting inside a solid block. We do minimal ad-hoc nudges for basic cases.
        var origin = start.clone();
        try {
            // Moves up at most 4 blocks. If the block is still solid after that, or a lookup
            // throws, the ray starts from wherever the origin ended up.
            for (int nudges = 0; nudges < 4; nudges++) {
                var at = world.getBlockAt(origin);
                if (at.isPassable() || at.getType().isAir()) break;
                origin.add(0, 1.0, 0);
            }
        } catch (Throwable ignored) {}

        // 1) Try ray trace straight down first
        try {
            var fluidMode = allowInFluids
                    ? FluidCollisionMode.ALWAYS
                    : FluidCollisionMode.NEVER;
            // The final true makes the ray ignore passable blocks. Thin blocks resting on the hit
            // are picked up afterwards by promotion.
            RayTraceResult r = world.rayTraceBlocks(origin, new Vector(0, -1, 0), rayDepth, fluidMode, true);
            if (r != null && r.getHitBlock() != null && r.getHitPosition() != null) {
                var hit = r.getHitBlock();
                double y = r.getHitPosition().getY();
                // Promotion probes at baseLoc's X/Z. That is the same column, because the ray goes
                // straight down.
                double promoted = promoteThinSurfaceIfPresent(world, baseLoc, y);
                // Example: a hit at 64.0 with a carpet on top gives promoted 64.0625 and adj
                // 0.0625.
                double adj = promoted - y; // minimal adjustment due to carpet/snow presence
                return new SurfaceHit(promoted, adj, hit.getType(), SurfaceHit.Resolution.RAY);
            }
        } catch (Throwable ignored) {}

        // 2) Column fallback using the highest block at the base location
        if (allowFallback) {
            var hb = world.getHighestBlockAt(baseLoc);
            double surfaceTop = computeTopY(hb); // Actual top edge including slabs/snow
            double promoted = promoteThinSurfaceIfPresent(world, baseLoc, surfaceTop);
            // The distance is measured from the nudged origin. Only a surface at or below the
            // origin and within maxSnapDistance is accepted; for example, origin 70 and surface 66
            // give dy 4.
            double dy = origin.getY() - promoted;
            if (dy >= 0 && dy <= maxSnapDistance) {
                return new SurfaceHit(promoted, promoted - surfaceTop, hb.getType(), SurfaceHit.Resolution.FALLBACK);
            }
        }

        // 3) Fail safe
        return new SurfaceHit(baseLoc.getY(), 0.0, Material.AIR, SurfaceHit.Resolution.NONE);
    }

    // Compute the top Y coordinate of the given block position's topmost solid face.
    private static double computeTopY(Block b) {
        // A null block yields 0.0, not a block-relative height.
        if (b == null) return 0.0;
        try {
            // The bounding box maximum is already an absolute world Y. The manual cases below run
            // only if it is null or the call throws.
            BoundingBox bb = b.getBoundingBox();
            if (bb != null) return bb.getMaxY();
        } catch (Throwable ignored) {}
        var data = b.getBlockData();
        double y = b.getY();
        try {
            if (data instanceof Snow snow) {
                int layers = snow.getLayers();
                // Example: 3 layers on a block at Y 64 give 64.375.
                return y + (layers * 0.125);
            }
        } catch (Throwable ignored) {}
        try {
            if (data instanceof Slab slab) {
                return switch (slab.getType()) {
                    case BOTTOM -> y + 0.5;
                    case TOP, DOUBLE -> y + 1.0;
                };
            }
        } catch (Throwable ignored) {}
        return y + 1.0;
    }

    /**
     * Air and non-solid materials never count. Water and lava count only when fluids are allowed.
     */
    private static boolean isSolidSurface(Block block, boolean allowInFluids) {
        Material m = block.getType();
        if (m.isAir()) return false;
        if (m == Material.WATER || m == Material.LAVA) return allowInFluids;
        if (!m.isSolid()) return false;
        return true;
    }

    /**
     * If there's a thin supporting block (carpet/moss carpet/snow layer/pink petals) directly on top
     * of the given surface (or just above the base location's block), return the thin surface's top Y instead.
     * Otherwise, return the provided currentSurfaceY unchanged.
     */
    private static double promoteThinSurfaceIfPresent(World world, Location baseLoc, double currentSurfaceY) {
        // Any null argument or exception returns the input unchanged.
        if (world == null || baseLoc == null) return currentSurfaceY;
        try {
            // Probe slightly above the current surface to avoid sitting exactly on faces
            Location probe = new Location(world, baseLoc.getX(), currentSurfaceY + 0.01, baseLoc.getZ());
            Block b = world.getBlockAt(probe);
            if (isThinSupportingBlock(b)) {
                double top = computeTopY(b);
                // Promotion only ever raises the Y, never lowers it.
                return (top > currentSurfaceY) ? top : currentSurfaceY;
            }
            // Also check the block directly above the base location's block
            var probeAtFeet = world.getBlockAt(baseLoc);
            var above = probeAtFeet.getRelative(BlockFace.UP);
            if (above != null && isThinSupportingBlock(above)) {
                double top = computeTopY(above);
                return (top > currentSurfaceY) ? top : currentSurfaceY;
            }
        } catch (Throwable ignored) {}
        return currentSurfaceY;
    }

    /**
     * The _CARPET suffix check at the end still catches carpets if the tag lookup throws.
     */
    private static boolean isThinSupportingBlock(Block b) {
        if (b == null) return false;
        Material type = b.getType();
        if (type.isAir()) return false;
        // Carpets and moss carpet
        try {
            if (Tag.CARPETS.isTagged(type)) return true;
        } catch (Throwable ignored) {}
        if (type == Material.MOSS_CARPET) return true;
        // Snow (layers)
        if (type == Material.SNOW) return true;
        // Pink petals
        if (type == Material.PINK_PETALS) return true;
        // Generic: name ends with _CARPET
        String name = type.name();
        return name.endsWith("_CARPET");
    }

    /**
     * Compute top-of-block adjustment relative to block Y for special shapes like slabs, stairs, snow, carpets.
     * Returns value in range [0.0, 1.0].
     */
    private static double computeTopAdjustment(Block block) {
        BlockData data = block.getBlockData();
        Material m = block.getType();
        String name = m.name();

        // Carpets and similar are very thin; approximate their collision height
        if (name.endsWith("_CARPET")) return 0.0625; // 1/16th block high

        // Snow layers
        try {
            var snowClass = Class.forName("org.bukkit.block.data.type.Snow");
            if (snowClass.isInstance(data)) {
                int layers = (Integer) snowClass.getMethod("getLayers").invoke(data);
                return layers * 0.125; // each layer is 1/8th block
            }
        } catch (Throwable ignored) {}

        // Slabs
        try {
            if (Class.forName("org.bukkit.block.data.type.Slab").isInstance(data)) {
                Object slab = data;
                // slab.getType() returns an enum: BOTTOM, TOP, DOUBLE
                Class<?> slabClass = Class.forName("org.bukkit.block.data.type.Slab");
                Object type = slabClass.getMethod("getType").invoke(slab);
                String enumName = String.valueOf(type);
                // Any slab type other than BOTTOM, including TOP and DOUBLE, counts as full
                // height.
                return "BOTTOM".equals(enumName) ? 0.5 : 1.0;
            }
        } catch (Throwable ignored) {}

        // Stairs: conservatively treat as full
        try {
            if (Class.forName("org.bukkit.block.data.type.Stairs").isInstance(data)) {
                // Stairs count as full height whatever their half or shape.
                return 1.0;
            }
        } catch (Throwable ignored) {}

        return 0.0; // default: no adjustment for full blocks or unknown types
    }
}
