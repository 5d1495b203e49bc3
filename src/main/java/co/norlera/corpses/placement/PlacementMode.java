package co.norlera.corpses.placement;

/**
 * PlacementMode defines how corpse placement should resolve its attachment point.
 */
public enum PlacementMode {
    /** Snaps to the nearest surface beneath a configured maximum distance. */
    SNAP_TO_SURFACE,

    /** Falling mode. */
    FALL_TO_GROUND,

    /** Uses the provided location as-is. */
    ABSOLUTE
}
