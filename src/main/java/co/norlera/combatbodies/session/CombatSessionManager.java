/*
 * Tracks two separate pieces of per-player state: the time of the last combat tag, which answers
 * whether a player is still in combat, and the session opened when a player logs out. Tagging and
 * the combat check both consult SafeZoneUtil on every call. Changing game mode or entering the
 * spawn zone therefore ends combat without waiting for the timer. Both maps are concurrent and
 * keyed by player UUID, and clearSession drops a player from both at once.
 */
package co.norlera.combatbodies.session;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.util.InventorySnapshot;
import co.norlera.combatbodies.util.SafeZoneUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class CombatSessionManager {

    private final CombatBodiesPlugin plugin;

    // Last combat timestamps
    private final Map<UUID, Long> lastCombatTimes = new ConcurrentHashMap<>();

    // Combat sessions started on logout, keyed by player id
    private final Map<UUID, CombatSession> sessions = new ConcurrentHashMap<>();

    private long combatDurationMs;

    public CombatSessionManager(CombatBodiesPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        FileConfiguration cfg = plugin.getConfig();
        final long seconds = cfg.getLong("combat-tag.duration-seconds", 30L);
        // For example, 30 seconds gives 30000 ms. A negative setting becomes 0, which keeps a
        // player in combat only within the same millisecond as the tag.
        this.combatDurationMs = Math.max(0L, seconds) * 1000L;
    }

    /* ----------------------------------------------------------------------
     * COMBAT TAGGING
     * ---------------------------------------------------------------------- */

    public void tag(Player player) {
        if (player == null) {
            return;
        }

        // No combat tag for exempt players or spawn region.
        if (SafeZoneUtil.isExemptGameMode(plugin.getConfig(), player)) {
            // Clearing here, rather than only skipping, means a hit taken in an exempt mode or
            // inside spawn also wipes any earlier tag.
            clearCombat(player);
            return;
        }
        if (SafeZoneUtil.isInSpawnSafeZone(plugin.getConfig(), player.getLocation())) {
            clearCombat(player);
            return;
        }

        // Each tag overwrites the previous time, so repeated hits extend combat from the latest
        // one.
        lastCombatTimes.put(player.getUniqueId(), System.currentTimeMillis());

        if (plugin.getConfig()
                .getBoolean("debug.log-tag-events", false)) {
            plugin.getLogger().info("[CombatBodies] Tagged " + player.getName() + " in combat.");
        }
    }

    public boolean isInCombat(Player player) {
        if (player == null) {
            return false;
        }

        if (SafeZoneUtil.isExemptGameMode(plugin.getConfig(), player)) {
            return false;
        }
        if (SafeZoneUtil.isInSpawnSafeZone(plugin.getConfig(), player.getLocation())) {
            return false;
        }

        Long last = lastCombatTimes.get(player.getUniqueId());
        if (last == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // The bound is inclusive: a player tagged at 10000 with a 30000 window is still in combat
        // at 40000 and out at 40001. Expired entries are not removed here and stay until
        // clearCombat or clearSession.
        return (now - last) <= combatDurationMs;
    }

    public void clearCombat(Player player) {
        if (player == null) {
            return;
        }
        lastCombatTimes.remove(player.getUniqueId());
    }

    /* ----------------------------------------------------------------------
     * COMBAT SESSION MANAGEMENT
     * ---------------------------------------------------------------------- */

    public CombatSession startSessionOnLogout(Player player, InventorySnapshot snapshot, long proxyLifetimeMs) {
        UUID playerId = player.getUniqueId();

        CombatSession existing = sessions.get(playerId);
        // A second logout while ACTIVE returns the old session unchanged, so the new snapshot and
        // lifetime are ignored. A DEAD or SAFE session is replaced by a fresh one with a new
        // session id.
        if (existing != null && existing.getState() == CombatSession.State.ACTIVE) {
            // Already have an active session; reuse it.
            return existing;
        }

        UUID sessionId = UUID.randomUUID();
        long now = System.currentTimeMillis();

        CombatSession session = new CombatSession(
                sessionId,
                playerId,
                player.getName(),
                snapshot,
                now,
                proxyLifetimeMs
        );

        sessions.put(playerId, session);
        return session;
    }

    public CombatSession getSession(UUID playerId) {
        return sessions.get(playerId);
    }

    public CombatSession getSessionBySessionId(UUID sessionId) {
        // Linear scan over all sessions, returning null when no session has that id.
        for (CombatSession session : sessions.values()) {
            if (session.getSessionId()
                    .equals(sessionId)) {
                return session;
            }
        }
        return null;
    }

    public void clearSession(UUID playerId) {
        sessions.remove(playerId);
        lastCombatTimes.remove(playerId);
    }

    public Collection<CombatSession> getAllSessions() {
        // Read-only view backed by the map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(sessions.values());
    }
}
