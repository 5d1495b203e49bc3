/*
 * Runs a timed safe-logout countdown for players and remembers which players finished it.
 * startLogout reads the effect and message settings once, then schedules a repeating one-second
 * task that shows the remaining seconds, plays effects and finally kicks the player. The task is
 * kept in tasks by player UUID until it ends or is cancelled. Finishing adds the player to
 * safeLogouts, which consumeSafeLogout later takes out to clear the player's combat state.
 * cancelLogout stops a running countdown and drops any pending safe flag, optionally telling the
 * player why.
 */
package co.norlera.combatbodies.logout;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.session.CombatSessionManager;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class LogoutManager {

    private final CombatBodiesPlugin plugin;
    private final CombatSessionManager sessionManager;

    /**
     * Running countdown task per player; the presence of a key is what isLoggingOut reports, and
     * each path that ends a countdown removes its entry.
     */
    private final Map<UUID, BukkitTask> tasks = new ConcurrentHashMap<>();
    /**
     * Players whose countdown reached zero and who have not yet been consumed by consumeSafeLogout
     * or cleared by cancelLogout; backed by a ConcurrentHashMap like tasks.
     */
    private final Set<UUID> safeLogouts = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public LogoutManager(CombatBodiesPlugin plugin, CombatSessionManager sessionManager) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
    }

    public boolean isLoggingOut(UUID playerId) {
        return tasks.containsKey(playerId);
    }

    public void startLogout(Player player) {
        final UUID id = player.getUniqueId();
        // Restarting replaces any running countdown; the null reason cancels it without a message
        // and, if a task was running, also clears a pending safe flag.
        cancelLogout(id, null);

        FileConfiguration cfg = plugin.getConfig();

        // Number of countdown lines shown before the kick: with the default 10 the player sees 10
        // down to 1 and is kicked on the eleventh run, about ten seconds after the first. Zero or
        // a negative value kicks on the first run.
        final int totalSeconds = cfg.getInt("logout.countdown-seconds", 10);

        // Sound config
        final boolean soundEnabled = cfg.getBoolean("logout.sound.enabled", true);
        // When sound is disabled the resolved value is null, which the task checks along with the
        // flag; an unknown name falls back to BLOCK_PORTAL_TRAVEL with a warning.
        final Sound soundResolved = soundEnabled
                ? resolveSound(cfg.getString("logout.sound.name", "BLOCK_PORTAL_TRAVEL"), Sound.BLOCK_PORTAL_TRAVEL)
                : null;
        final float soundVolumeResolved = (float) cfg.getDouble("logout.sound.volume", 0.7);
        final float soundPitchResolved = (float) cfg.getDouble("logout.sound.pitch", 1.5);

        // Particle config
        final boolean particleEnabled = cfg.getBoolean("logout.particle.enabled", true);
        final Particle particleResolved = particleEnabled
                ? resolveParticle(cfg.getString("logout.particle.type", "PORTAL"), Particle.PORTAL)
                : null;
        final int particleCountResolved = cfg.getInt("logout.particle.count", 40);
        final double offXResolved = cfg.getDouble("logout.particle.offset-x", 0.5);
        final double offYResolved = cfg.getDouble("logout.particle.offset-y", 1.0);
        final double offZResolved = cfg.getDouble("logout.particle.offset-z", 0.5);
        final double extraResolved = cfg.getDouble("logout.particle.extra", 0.1);

        // Optional log line with the resolved effects, which shows whether a bad config name fell
        // back to the default.
        boolean debugFx = cfg.getBoolean("debug.log-logout-fx", false);
        if (debugFx) {
            plugin.getLogger().info("[CombatBodies] /logout FX resolved: "
                    + "sound=" + (soundResolved == null ? "disabled" : soundResolved.name()
                    + " vol=" + soundVolumeResolved + " pitch=" + soundPitchResolved)
                    + ", particle=" + (particleResolved == null ? "disabled" : particleResolved.name()
                    + " count=" + particleCountResolved));
        }

        // Immediate start message
        String startMsg = cfg.getString("logout.message-start",
                "&eSafe logout starting. &cDo not move or take damage&f until it completes.");
        this.plugin.getCorpsesPlugin().msg(player, color(startMsg));

        // Runs every 20 ticks (one second) with no initial delay. The effect settings above are
        // captured as finals, so each run uses the values read when the logout began, while the
        // message formats are read from cfg again on each run.
        BukkitTask task = new BukkitRunnable() {
            // Seconds still to show; it drops by one after each run and also marks the first run
            // for the sound.
            int remaining = totalSeconds;

            @Override
            public void run() {
                // The player is looked up by UUID on each run, so a player who has left ends the
                // task quietly, with no kick and no safe flag.
                Player p = Bukkit.getPlayer(id);
                if (p == null || !p.isOnline()) {
                    tasks.remove(id);
                    cancel();
                    return;
                }

                if (remaining <= 0) {
                    // Mark as a safe logout so consumeSafeLogout can pick it up on quit
                    safeLogouts.add(id);

                    String completeMsg = cfg.getString("logout.message-complete", "&aSafe logout complete.");
                    p.kickPlayer(color(completeMsg));

                    tasks.remove(id);
                    cancel();
                    return;
                }

                String fmt = cfg.getString("logout.actionbar-format", "&eLogging out safely in &c{seconds}s&e...");
                // {seconds} is replaced with the current count, e.g. remaining 3 gives "Logging
                // out safely in 3s...".
                String msg = fmt.replace("{seconds}", Integer.toString(remaining));
                sendCountdownMessage(p, color(msg));

                // Particles each second, sound only on the first tick
                if (particleEnabled && particleResolved != null) {
                    // Particles are centred offset-y blocks above the player's feet, and the same
                    // offset-y is also used as the vertical spread; the defaults give 40 particles
                    // one block up, spread 0.5, 1.0, 0.5, with extra 0.1.
                    p.getWorld().spawnParticle(
                            particleResolved,
                            p.getLocation().add(0, offYResolved, 0),
                            particleCountResolved,
                            offXResolved,
                            offYResolved,
                            offZResolved,
                            extraResolved
                    );
                }
                if (soundEnabled && soundResolved != null) {
                    // remaining equals totalSeconds only on the first run, because it is
                    // decremented after every run, so the sound plays once.
                    if (remaining == totalSeconds) {
                        p.getWorld().playSound(p.getLocation(), soundResolved, soundVolumeResolved, soundPitchResolved);
                    }
                }

                remaining--;
            }
        }.runTaskTimer(plugin.owningPlugin(), 0L, 20L);

        // The handle is stored so cancelLogout and consumeSafeLogout can stop the countdown later.
        tasks.put(id, task);
    }

    /**
     * Does nothing if no countdown is running, so a stray call neither clears the safe flag nor
     * sends a message. Any reason other than "movement" (case-insensitive) uses the generic cancel
     * key; both keys default to the same text.
     */
    public void cancelLogout(UUID playerId, String reason) {
        BukkitTask task = tasks.remove(playerId);
        if (task != null) {
            task.cancel();
            safeLogouts.remove(playerId);

            if (reason != null) {
                Player p = Bukkit.getPlayer(playerId);
                if (p != null && p.isOnline()) {
                    String key;
                    if ("movement".equalsIgnoreCase(reason)) {
                        key = "logout.message-move-cancelled";
                    } else {
                        key = "logout.message-cancelled";
                    }
                    String cancelMsg = plugin.getConfig().getString(key, "&cSafe logout cancelled.");
                    plugin.getCorpsesPlugin().msg(p, color(cancelMsg));
                }
            }
        }
    }

    /**
     * Cancels a pending logout because the player moved.
     */
    public void cancelLogoutForMovement(Player player) {
        cancelLogout(player.getUniqueId(), "movement");
    }

    /**
     * Returns true once per completed countdown: the flag is removed on the first call, so later
     * calls return false. On success it clears the player's combat through the session manager if
     * the player can still be looked up, and cancels any task still stored for them.
     */
    public boolean consumeSafeLogout(UUID playerId) {
        if (safeLogouts.remove(playerId)) {
            Player p = Bukkit.getPlayer(playerId);
            if (p != null) {
                sessionManager.clearCombat(p);
            }
            BukkitTask task = tasks.remove(playerId);
            if (task != null) task.cancel();
            return true;
        }
        return false;
    }

    private void sendCountdownMessage(Player player, String message) {
        // Sent as a chat message.
        player.sendMessage(message);
    }

    /**
     * Turns &-prefixed codes into Minecraft colour codes, so config strings can use &a, &c and the
     * like.
     */
    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    // --------------------- resolvers ---------------------

    private Sound resolveSound(String raw, Sound fallback) {
        // Null or blank names use the fallback silently; only a non-empty name that matches
        // nothing logs a warning.
        if (raw == null) return fallback;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return fallback;

        // The exact name is tried first; trySoundEnum upper-cases it, so block_portal_travel
        // already matches here.
        Sound direct = trySoundEnum(trimmed);
        if (direct != null) return direct;

        // Strip a namespace prefix (ex: minecraft:BLOCK_PORTAL_TRAVEL) and normalise separators
        String candidate = trimmed.toUpperCase();
        int colon = candidate.lastIndexOf(':');
        // Keeps only the text after the last colon, unless the colon is the final character; e.g.
        // minecraft:block.portal-travel becomes BLOCK_PORTAL_TRAVEL after the replacements below.
        if (colon >= 0 && colon + 1 < candidate.length()) candidate = candidate.substring(colon + 1);
        candidate = candidate.replace('.', '_').replace('-', '_').replace(' ', '_');

        Sound converted = trySoundEnum(candidate);
        if (converted != null) return converted;

        plugin.getLogger().warning("[CombatBodies] Invalid logout.sound.name '" + raw
                + "'; using fallback '" + fallback.name() + "'.");
        return fallback;
    }

    /**
     * Any failure of valueOf, including an unknown name, yields null so the caller can try the
     * next form or the fallback.
     */
    private Sound trySoundEnum(String raw) {
        try {
            return Sound.valueOf(raw.toUpperCase());
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Particle resolveParticle(String raw, Particle fallback) {
        if (raw == null) return fallback;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return fallback;

        Particle direct = tryParticleEnum(trimmed);
        if (direct != null) return direct;

        String candidate = trimmed.toUpperCase();
        int colon = candidate.lastIndexOf(':');
        if (colon >= 0 && colon + 1 < candidate.length()) candidate = candidate.substring(colon + 1);
        candidate = candidate.replace('.', '_').replace('-', '_').replace(' ', '_');

        // A bare SMOKE is mapped to SMOKE_NORMAL when that constant exists; otherwise SMOKE itself
        // is tried below.
        if ("SMOKE".equals(candidate)) {
            Particle smoke = tryParticleEnum("SMOKE_NORMAL");
            if (smoke != null) return smoke;
        }

        Particle converted = tryParticleEnum(candidate);
        if (converted != null) return converted;

        plugin.getLogger().warning("[CombatBodies] Invalid logout.particle.type '" + raw
                + "'; using fallback '" + fallback.name() + "'.");
        return fallback;
    }

    /**
     * Same lookup as trySoundEnum, for Particle.
     */
    private Particle tryParticleEnum(String raw) {
        try {
            return Particle.valueOf(raw.toUpperCase());
        } catch (Throwable ignored) {
            return null;
        }
    }
}
