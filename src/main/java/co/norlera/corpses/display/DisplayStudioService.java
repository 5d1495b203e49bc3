/*
 * Tracks at most one display-editing session per player, keyed by UUID, and routes that player's
 * clicks into it. While a session runs, it blocks that player's item drops and inventory clicks so
 * the temporary tool hotbar stays in place. start closes any existing session without saving
 * before it creates a new one. end removes the map entry before it calls finish, so a second end
 * for the same player finds nothing. A player quitting or a plugin shutdown closes sessions
 * without saving.
 */
package co.norlera.corpses.display;

import co.norlera.corpses.CorpsesPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class DisplayStudioService implements Listener {

    private final CorpsesPlugin plugin;
    /**
     * A concurrent map lets shutdownAll and the event handlers read and remove entries without
     * extra locking.
     */
    private final Map<UUID, DisplayStudioSession> sessions = new ConcurrentHashMap<>();

    public DisplayStudioService(CorpsesPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isInSession(Player p) {
        return p != null && sessions.containsKey(p.getUniqueId());
    }

    public void start(Player p) {
        if (p == null) {
            return;
        }
        // The old session must be closed first so its saved inventory is put back; otherwise the
        // new snapshot would capture the old tool hotbar as the player's real items.
        end(p, false);

        DisplayStudioSession session = DisplayStudioSession.create(plugin, p);
        if (session == null) {
            return;
        }
        // The session is registered before begin swaps in the tools, so the FINISH tool can find
        // it through the service.
        sessions.put(p.getUniqueId(), session);
        session.begin();
    }

    public void end(Player p, boolean save) {
        if (p == null) {
            return;
        }
        DisplayStudioSession s = sessions.remove(p.getUniqueId());
        if (s != null) {
            s.finish(save);
        }
    }

    public void shutdownAll() {
        // The keys are copied to an array so entries can be removed while the loop runs.
        for (UUID id : sessions.keySet().toArray(new UUID[0])) {
            Player p = Bukkit.getPlayer(id);
            DisplayStudioSession s = sessions.remove(id);
            if (s != null) {
                // If one session fails to finish, the loop still closes and notifies the others.
                try {
                    s.finish(false);
                } catch (Throwable ignored) {
                }
            }
            if (p != null) {
                plugin.msg(p, ChatColor.RED + "Display Studio ended (plugin disabled). ");
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }
        end(p, false);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }
        DisplayStudioSession s = sessions.get(p.getUniqueId());
        if (s == null) {
            return;
        }
        // Every interaction is cancelled during a session, even with a non-tool item, so clicks
        // never place, use or break anything in the world.
        e.setCancelled(true);
        s.handleInteract(e);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }
        if (!sessions.containsKey(p.getUniqueId())) {
            return;
        }
        e.setCancelled(true);
    }

    @EventHandler
    public void onInvClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }
        if (!sessions.containsKey(p.getUniqueId())) {
            return;
        }
        e.setCancelled(true);
    }
}
