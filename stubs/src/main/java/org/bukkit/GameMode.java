// Stand-in for Bukkit's GameMode: the modes Dead Body checks.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    SPECTATOR
}
