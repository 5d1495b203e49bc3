// Stand-in for Bukkit's EulerAngle: an armour-stand part rotation in radians.
package org.bukkit.util;

public class EulerAngle {

    private final double x;
    private final double y;
    private final double z;

    public EulerAngle(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }
}
