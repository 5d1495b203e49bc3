/*
 * Decides whether a location lies in the spawn safe zone and whether a player's game mode exempts
 * them from combat tagging. The zone is a vertical cylinder around the world's spawn, so height is
 * ignored and only X and Z count.
 */
package co.norlera.combatbodies.util;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class SafeZoneUtil {

    private SafeZoneUtil() {
    }

    public static boolean isInSpawnSafeZone(FileConfiguration cfg, Location location) {
        if (cfg == null || location == null) {
            return false;
        }
        if (!cfg.getBoolean("safe-zones.enabled", true)) {
            return false;
        }

        World world = location.getWorld();
        if (world == null) {
            return false;
        }

        List<String> worlds = cfg.getStringList("safe-zones.worlds");
        // An empty or missing world list applies the zone in every world; otherwise only listed
        // world names qualify.
        if (worlds != null && !worlds.isEmpty() && !worlds.contains(world.getName())) {
            return false;
        }

        double radius = cfg.getDouble("safe-zones.spawn-radius", 0.0);
        if (radius <= 0.0) {
            return false;
        }

        Location spawn = world.getSpawnLocation();

        double dx = location.getX() - spawn.getX();
        double dz = location.getZ() - spawn.getZ();

        // Comparing squared distances avoids a square root. With radius 10, dx 6 and dz 8 give 36
        // + 64 = 100, which equals 100 and so counts as inside.
        return (dx * dx + dz * dz) <= (radius * radius);
    }

    public static boolean isExemptGameMode(FileConfiguration cfg, Player player) {
        if (player == null) {
            return false;
        }

        // The config argument is not read here; creative and spectator are always exempt.
        switch (player.getGameMode()) {
            case CREATIVE:
            case SPECTATOR:
                return true;
            default:
                return false;
        }
    }
}
