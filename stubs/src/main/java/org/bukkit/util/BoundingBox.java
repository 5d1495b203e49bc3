// Stand-in for Bukkit's BoundingBox: an axis-aligned box between two corners.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

/**
 * Only a few of Bukkit's BoundingBox methods exist here.
 */
public class BoundingBox {

    private final double[] min;
    private final double[] max;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        min = new double[] {Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2)};
        max = new double[] {Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)};
    }

    public double getMaxY() { return max[1]; }

    public double getWidthX() { return max[0] - min[0]; }

    public double getWidthZ() { return max[2] - min[2]; }

    public double getHeight() { return max[1] - min[1]; }

    /** Where the ray (unit direction) first meets the box, and through which face; a start inside meets it at once. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        double[] s = {start.getX(), start.getY(), start.getZ()};
        double[] d = {direction.getX(), direction.getY(), direction.getZ()};
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        int axis = 0;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (s[i] < min[i] || s[i] > max[i]) return null;
                continue;
            }
            double t1 = (min[i] - s[i]) / d[i];
            double t2 = (max[i] - s[i]) / d[i];
            if (Math.min(t1, t2) > enter) {
                enter = Math.min(t1, t2);
                axis = i;
            }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (enter > exit || exit < 0 || enter > maxDistance) return null;
        // A start inside the box is met at the start itself, on the face against the direction's
        // largest component; Bukkit instead reports where the ray leaves the box.
        if (enter < 0) {
            enter = 0;
            for (int i = 0; i < 3; i++) if (Math.abs(d[i]) > Math.abs(d[axis])) axis = i;
        }
        BlockFace face = axis == 0 ? (d[0] > 0 ? BlockFace.WEST : BlockFace.EAST)
                : axis == 1 ? (d[1] > 0 ? BlockFace.DOWN : BlockFace.UP)
                : (d[2] > 0 ? BlockFace.NORTH : BlockFace.SOUTH);
        return new RayTraceResult(new Vector(s[0] + d[0] * enter, s[1] + d[1] * enter, s[2] + d[2] * enter), null, face);
    }
}
