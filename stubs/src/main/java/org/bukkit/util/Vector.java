// Stand-in for Bukkit's Vector: a mutable 3D vector; the math methods change it and return it.
package org.bukkit.util;

/**
 * Mutable 3D vector whose math methods change it and return it; unlike Bukkit's Vector, this stub
 * doesn't override equals, so two distinct vectors with the same coordinates are not equal.
 */
public class Vector {

    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public double getZ() { return z; }

    public Vector add(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }

    public double lengthSquared() { return x * x + y * y + z * z; }

    public double distance(Vector v) { return Math.sqrt((x - v.x) * (x - v.x) + (y - v.y) * (y - v.y) + (z - v.z) * (z - v.z)); }

    public Vector normalize() { return multiply(1 / Math.sqrt(lengthSquared())); }

    @Override
    public Vector clone() { return new Vector(x, y, z); }
}
