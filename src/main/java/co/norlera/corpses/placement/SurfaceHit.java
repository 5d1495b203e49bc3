package co.norlera.corpses.placement;

import org.bukkit.Material;

/**
 * Holds resolved surface information used for corpse placement.
 */
public class SurfaceHit {
    /**
     * RAY means a downward ray hit, FALLBACK means the highest block in the column was used, and
     * NONE means the base Y is returned unchanged with AIR.
     */
    public enum Resolution { RAY, FALLBACK, NONE }

    /** The Y location we should place the corpse at. */
    public final double y;
    /** Additional adjustment applied on top of the hit surface (thin blocks like carpet/snow). */
    public final double adjustment;
    /** The material of the block we determined as the surface. */
    public final Material topBlock;
    /** Which resolution strategy produced this hit. */
    public final Resolution resolution;

    /**
     * The adjustment is y minus the raw surface top. It is zero unless a thin block raised it.
     */
    public SurfaceHit(double y, double adjustment, Material topBlock, Resolution res) {
        this.y = y;
        this.adjustment = adjustment;
        this.topBlock = topBlock;
        this.resolution = res;
    }
}
