package co.norlera.combatbodies.listeners;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.logout.LogoutManager;
import co.norlera.combatbodies.proxy.ProxyService;
import co.norlera.combatbodies.session.CombatSessionManager;
import co.norlera.combatbodies.util.InventorySnapshot;
import co.norlera.combatbodies.util.SafeZoneUtil;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Detects player logouts (quit/kick) and triggers proxy spawning if they were in combat.
 */
public final class LogoutListener implements Listener {

    private final CombatSessionManager sessionManager;
    private final ProxyService proxyService;
    private final LogoutManager logoutManager;
    private final CombatBodiesPlugin plugin;

    public LogoutListener(CombatBodiesPlugin plugin, CombatSessionManager sessionManager, ProxyService proxyService, LogoutManager logoutManager) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
        this.proxyService = proxyService;
        this.logoutManager = logoutManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        handleLogout(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onKick(PlayerKickEvent event) {
        handleLogout(event.getPlayer());
    }

    private void handleLogout(Player player) {
        FileConfiguration cfg = plugin.getConfig();
        // If they used an authorized safe logout, do NOT spawn a body.
        if (logoutManager.consumeSafeLogout(player.getUniqueId())) {
            sessionManager.clearCombat(player);
            return;
        }
        // Exempt game modes never leave a body.
        if (SafeZoneUtil.isExemptGameMode(cfg, player)) {
            sessionManager.clearCombat(player);
            return;
        }
        if (!cfg.getBoolean("proxy.enabled", true)) {
            sessionManager.clearCombat(player);
            return;
        }
        if (cfg.getBoolean("safe-zones.enabled", true) && cfg.getBoolean("safe-zones.disable-proxy-spawn", true)) {
            if (SafeZoneUtil.isInSpawnSafeZone(cfg, player.getLocation())) {
                sessionManager.clearCombat(player);
                return;
            }
        }

        if (!proxyService.isWorldEnabled(player.getWorld())) {
            sessionManager.clearCombat(player);
            return;
        }

        if (!sessionManager.isInCombat(player)) {
            // no proxy
            sessionManager.clearCombat(player);
            return;
        }

        InventorySnapshot snapshot = InventorySnapshot.fromPlayer(player);
        proxyService.spawnProxyForLogout(player, snapshot);
    }
}
