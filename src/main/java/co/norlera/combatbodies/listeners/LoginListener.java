package co.norlera.combatbodies.listeners;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.session.CombatSession;
import co.norlera.combatbodies.session.CombatSessionManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.PlayerInventory;

/**
 * Handles login gating + reconnect behavior + offline death synchronization.
 */
public final class LoginListener implements Listener {

    private final CombatBodiesPlugin plugin;
    private final CombatSessionManager sessionManager;

    public LoginListener(CombatBodiesPlugin plugin, CombatSessionManager sessionManager) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        UUID id = event.getUniqueId();
        CombatSession session = sessionManager.getSession(id);
        if (session == null) return;

        if (session.getState() == CombatSession.State.ACTIVE) {
            String raw = plugin.getConfig().getString("login-block.kick-message", "&cYour logged-out body is still in the world. Wait until it despawns or is killed.");
            String msg = ChatColor.translateAlternateColorCodes('&', raw);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, msg);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        CombatSession session = sessionManager.getSession(id);
        if (session == null) return;

        if (session.getState() == CombatSession.State.SAFE) {
            // Normal reconnect: ensure session cleanup
            sessionManager.clearSession(id);
            return;
        }

        if (session.getState() != CombatSession.State.DEAD) {
            return;
        }

        // Offline death: apply behavior after a configurable delay.
        int delay = plugin.getConfig().getInt("death-behavior.apply-login-delay-ticks", 2);
        Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), () -> handleOfflineDeathJoin(player, session), Math.max(0, delay));
    }

    private void handleOfflineDeathJoin(Player player, CombatSession session) {
        // Clear inventories (offline death semantics)
        PlayerInventory inv = player.getInventory();
        inv.clear();
        inv.setArmorContents(null);
        inv.setItemInOffHand(null);

        if (plugin.getConfig().getBoolean("death-behavior.reset-health", true)) {
            player.setHealth(player.getMaxHealth());
        }
        if (plugin.getConfig().getBoolean("death-behavior.reset-food", true)) {
            player.setFoodLevel(20);
            player.setSaturation(5f);
        }
        if (plugin.getConfig().getBoolean("death-behavior.clear-fire-and-potions", true)) {
            player.setFireTicks(0);
            player.getActivePotionEffects().forEach(e -> player.removePotionEffect(e.getType()));
        }

        if (plugin.getConfig().getBoolean("death-behavior.set-gamemode-survival", true)) {
            player.setGameMode(GameMode.SURVIVAL);
        }

        if (plugin.getConfig().getBoolean("death-behavior.teleport-to-spawn-on-offline-death", true)) {
            Location spawn = resolveConfiguredSpawn();
            if (spawn != null) {
                player.teleport(spawn);
            }
        }

        // Cleanup session
        sessionManager.clearSession(player.getUniqueId());

        if (plugin.getConfig().getBoolean("debug.log-join-handling", true)) {
            plugin.getLogger().info("[CombatBodies] Applied offline death behavior to " + player.getName() + ".");
        }
    }

    private Location resolveConfiguredSpawn() {
        String worldName = plugin.getConfig().getString("death-behavior.spawn.world", "world");
        World w = Bukkit.getWorld(worldName);
        if (w == null) {
            // Fallback to any loaded world
            if (Bukkit.getWorlds().isEmpty()) return null;
            w = Bukkit.getWorlds().get(0);
        }
        Location base = w.getSpawnLocation();

        double x = plugin.getConfig().getDouble("death-behavior.spawn.x", base.getX());
        double y = plugin.getConfig().getDouble("death-behavior.spawn.y", base.getY());
        double z = plugin.getConfig().getDouble("death-behavior.spawn.z", base.getZ());
        float yaw = (float) plugin.getConfig().getDouble("death-behavior.spawn.yaw", base.getYaw());
        float pitch = (float) plugin.getConfig().getDouble("death-behavior.spawn.pitch", base.getPitch());

        return new Location(w, x, y, z, yaw, pitch);
    }
}
