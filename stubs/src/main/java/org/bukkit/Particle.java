// Stand-in for Bukkit's Particle: the particles Dead Body's code and configs name.
package org.bukkit;

public enum Particle {
    ASH, CLOUD, CRIT, LARGE_SMOKE, PORTAL, SMOKE, SOUL_FIRE_FLAME
}
