/*
 * Tracks which players have been told they entered combat and tells each of them once when they
 * leave it. onCombatTagged adds a player and sends the enter message only on first add, skipping
 * disabled worlds, exempt game modes and spawn safe zones. A one-second timer started by start()
 * drops tracked players who went offline or into those excluded states, and sends the exit message
 * when the session manager no longer reports combat. stop() cancels the timer and forgets
 * everyone, while clearState drops a single player.
 */
package co.norlera.combatbodies.combat;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.proxy.ProxyService;
import co.norlera.combatbodies.session.CombatSessionManager;
import co.norlera.combatbodies.util.SafeZoneUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sends messages when entering/leaving combat.
 *
 * This checks periodically (1s) to provide "left combat" updates in a timely manner.
 */
public final class CombatMessageService {

    private final CombatBodiesPlugin plugin;
    private final CombatSessionManager sessionManager;
    private final ProxyService proxyService;

    /**
     * Holds the UUIDs that have received the enter message but not yet the exit message;
     * membership here keeps the enter message to once per combat stint.
     */
    private final Set<UUID> inCombat = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private BukkitTask task;

    public CombatMessageService(CombatBodiesPlugin plugin, CombatSessionManager sessionManager, ProxyService proxyService) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
        this.proxyService = proxyService;
    }

    public void start() {
        // The guard stops repeated start() calls from scheduling a second timer.
        if (task != null) return;
        // A 20-tick delay and period gives roughly one check per second at the normal 20 ticks per
        // second.
        task = Bukkit.getScheduler().runTaskTimer(plugin.owningPlugin(), this::tick, 20L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        inCombat.clear();
    }

    /**
     * Stops tracking the given player's combat message state.
     */
    public void clearState(UUID playerId) {
        if (playerId != null) inCombat.remove(playerId);
    }

    /**
     * Called when a player gains or refreshes combat-tag.
     */
    public void onCombatTagged(Player player) {
        if (player == null) return;

        // Config is read on every call, so a reload takes effect for the next tag without
        // restarting anything.
        if (!plugin.getConfig().getBoolean("combat-messages.enabled", true)) return;

        if (proxyService != null && !proxyService.isWorldEnabled(player.getWorld())) return;
        if (SafeZoneUtil.isExemptGameMode(plugin.getConfig(), player)) return;
        if (SafeZoneUtil.isInSpawnSafeZone(plugin.getConfig(), player.getLocation())) return;

        UUID id = player.getUniqueId();
        // add returns false for a player already tracked, so a refreshed tag sends nothing.
        if (inCombat.add(id)) {
            String msg = plugin.getConfig().getString(
                    "combat-messages.on-enter",
                    "&cYou are now in combat. &7The only safe logout is &e/logout&7. Logging out will spawn your body."
            );
            plugin.getCorpsesPlugin().msg(player, color(msg));
        }
    }

    private void tick() {
        // If messages are turned off by a reload, the next tick drops all tracking and no exit
        // messages go out.
        if (!plugin.getConfig().getBoolean("combat-messages.enabled", true)) {
            inCombat.clear();
            return;
        }

        // Iterates over a copy because entries are removed inside the loop.
        for (UUID id : new HashSet<>(inCombat)) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline()) {
                inCombat.remove(id);
                continue;
            }

            // If the player is now in a disabled world/exempt state/safe-zone, stop tracking without a message.
            if (proxyService != null && !proxyService.isWorldEnabled(p.getWorld())) {
                inCombat.remove(id);
                continue;
            }
            if (SafeZoneUtil.isExemptGameMode(plugin.getConfig(), p)) {
                inCombat.remove(id);
                continue;
            }
            if (SafeZoneUtil.isInSpawnSafeZone(plugin.getConfig(), p.getLocation())) {
                inCombat.remove(id);
                continue;
            }

            // Players still in combat stay tracked for the next tick. As a result, the exit
            // message can trail the real end of combat by up to about one second.
            if (!sessionManager.isInCombat(p)) {
                String msg = plugin.getConfig().getString(
                        "combat-messages.on-exit",
                        "&aYou are no longer in combat. &7You may now log out safely."
                );
                plugin.getCorpsesPlugin().msg(p, color(msg));
                inCombat.remove(id);
            }
        }
    }

    /**
     * Turns '&' codes such as "&c" into Bukkit colour codes.
     */
    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
