/*
 * Tracks per-player ItemDisplay pose editing with a set of players waiting to type a pose name and
 * a map of active sessions, both keyed by player UUID. A player gets a session either by chatting
 * a name after beginNamePrompt or directly through startEdit. The async chat handler only reads
 * the concurrent collections and schedules startEdit or session input onto the main thread. While
 * a session exists, interact, inventory click and drop events are cancelled, and interactions are
 * routed to the session. Save, cancel, quit, shutdown and an interact result other than NONE all
 * end through end, which removes the session before finishing it.
 */
package co.norlera.corpses.displaypose;

import co.norlera.corpses.CorpsesPlugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * ItemDisplay Pose Studio service.
 *
 * Player lifecycle:
 * 1) Call beginNamePrompt(player) (or startEdit(player, poseName))
 * 2) Chat name -> starts session
 * 3) Session handles interactions and chat input
 * 4) Save or cancel ends the session
 */
public final class ItemDisplayPoseStudioService implements Listener {

    private final CorpsesPlugin plugin;
    /**
     * Built once from plugin.key and handed to every session created in startEdit.
     */
    private final NamespacedKey toolKey;

    // Concurrent, as the chat handler reads them off the main thread.
    private final Map<UUID, ItemDisplayPoseStudioSession> sessions = new ConcurrentHashMap<>();
    /**
     * UUIDs whose next chat line is taken as a pose name; an entry is dropped on that chat line or
     * on quit.
     */
    private final Set<UUID> namePrompts = ConcurrentHashMap.newKeySet();

    public ItemDisplayPoseStudioService(CorpsesPlugin plugin) {
        this.plugin = plugin;
        this.toolKey = plugin.key("itemDisplayPoseTool");
    }

    // ---------------------------------------------------------------------
    // Lifecycle / compatibility
    // ---------------------------------------------------------------------

    public void shutdown() {
        // On disable, cancel every online player's session.
        for (UUID id : new HashSet<>(sessions.keySet())) {
            // The key set is copied because cancel removes entries while the loop runs; offline
            // players are skipped, so finish is never called for their sessions, which the clear
            // below simply discards.
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            // end already catches failures from finish, and this try also keeps any other failure
            // from stopping the remaining players being cancelled.
            try {
                // Treat shutdown as a cancel
                cancel(p);
            } catch (Throwable ignored) {}
        }
        sessions.clear();
        namePrompts.clear();
    }

    public boolean isInSession(Player p) {
        return p != null && sessions.containsKey(p.getUniqueId());
    }

    // ---------------------------------------------------------------------
    // Session start / prompts
    // ---------------------------------------------------------------------

    /**
     * Starts the "type a pose name in chat" flow.
     */
    public void beginNamePrompt(Player p) {
        if (p == null) return;

        // Only an active session is refused; a second call while a prompt is pending just re-adds
        // the same UUID.
        if (isInSession(p)) {
            plugin.msg(p, ChatColor.RED + "You are already editing an ItemDisplay pose.");
            return;
        }

        namePrompts.add(p.getUniqueId());
        plugin.msg(p, ChatColor.YELLOW + "Type the pose name to edit ItemDisplay settings (or type 'cancel').");
        plugin.msg(p, ChatColor.GRAY + "Tip: You can right-click a pose in the Pose List to open this directly.");
    }

    /**
     * Start editing a pose.
     *
     * @param p        player
     * @param poseName target pose name
     */
    public void startEdit(Player p, String poseName) {
        if (p == null) return;

        // The blank check runs before trimming, so "  pose  " passes and is stored as "pose".
        if (poseName == null || poseName.isBlank()) {
            plugin.msg(p, ChatColor.RED + "Pose name cannot be empty.");
            return;
        }

        // If already editing, don't stack sessions.
        if (isInSession(p)) {
            plugin.msg(p, ChatColor.RED + "You are already editing an ItemDisplay pose.");
            return;
        }

        // A null result means no session was made, so nothing is put in the map.
        ItemDisplayPoseStudioSession session = ItemDisplayPoseStudioSession.create(plugin, p, poseName.trim(), toolKey);
        if (session == null) {
            plugin.msg(p, ChatColor.RED + "Could not start ItemDisplay Pose Studio here.");
            return;
        }

        // Stored before begin, so the player already counts as in session while begin runs.
        sessions.put(p.getUniqueId(), session);
        session.begin();
    }

    // ---------------------------------------------------------------------
    // Public end-of-session controls (SAVE / CANCEL)
    // ---------------------------------------------------------------------

    /**
     * Cancel the edit session.
     */
    public void cancel(Player p) {
        if (p == null) return;
        end(p, ItemDisplayPoseStudioSession.Result.CANCEL);
    }

    /**
     * Save the edit session.
     */
    public void save(Player p) {
        if (p == null) return;
        end(p, ItemDisplayPoseStudioSession.Result.SAVE);
    }

    public void forceSave(Player p) { save(p); }
    public void forceCancel(Player p) { cancel(p); }
    /**
     * The message is sent whenever it is non-blank, even if the player has no session to cancel.
     */
    public void cancel(Player p, String msg) {
        if (p != null && msg != null && !msg.isBlank()) plugin.msg(p, msg);
        cancel(p);
    }

    // ---------------------------------------------------------------------
    // Internal session end handling
    // ---------------------------------------------------------------------

    private void end(Player p, ItemDisplayPoseStudioSession.Result result) {
        if (p == null) return;

        // Removing first makes a second end for the same player (for example quit after save) a
        // no-op, and a finish that throws still leaves the player out of the map.
        ItemDisplayPoseStudioSession session = sessions.remove(p.getUniqueId());
        if (session == null) return;

        try {
            session.finish(result);
        } catch (Throwable t) {
            // Only the exception class and message are logged, not the stack trace.
            plugin.getLogger().warning("[ItemDisplayPoseStudio] Failed finishing session: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Chat prompt handling
    // ---------------------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        // Runs off the main thread, so this method only touches the concurrent collections and
        // defers startEdit and session input to the scheduler.
        Player p = e.getPlayer();
        if (p == null) return;

        UUID id = p.getUniqueId();

        // If in a session and awaiting chat input, pass the message to the session on the main thread.
        ItemDisplayPoseStudioSession session = sessions.get(id);
        // An active session awaiting input takes priority over a pending name prompt; a session
        // not awaiting input falls through, and if no prompt is pending the chat is left alone.
        if (session != null && session.isAwaitingChatInput()) {
            e.setCancelled(true);
            // The message is trimmed, and a null message becomes an empty string.
            String msg = e.getMessage() == null ? "" : e.getMessage().trim();
            Bukkit.getScheduler().runTask(plugin.owningPlugin(), () -> session.handleChatInput(msg));
            return;
        }

        if (!namePrompts.contains(id)) return;

        e.setCancelled(true);
        String msg = e.getMessage() == null ? "" : e.getMessage().trim();
        // The prompt is consumed before the name is checked, so an empty or rejected name needs a
        // fresh beginNamePrompt.
        namePrompts.remove(id);

        // The text is already trimmed and matched case-insensitively, so "  CANCEL " aborts too.
        if (msg.equalsIgnoreCase("cancel")) {
            plugin.msg(p, ChatColor.GRAY + "Cancelled.");
            return;
        }

        // startEdit repeats the session check on the main thread, so a session started between the
        // prompt and the chat line gets the already-editing message.
        Bukkit.getScheduler().runTask(plugin.owningPlugin(), () -> startEdit(p, msg));
    }

    // ---------------------------------------------------------------------
    // Active session input
    // ---------------------------------------------------------------------

    @EventHandler(ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent e) {
        // Registered with ignoreCancelled false so interactions already cancelled by other
        // listeners still reach the session.
        Player p = e.getPlayer();
        if (p == null) return;

        ItemDisplayPoseStudioSession session = sessions.get(p.getUniqueId());
        if (session == null) return;

        // Always cancel interactions during an active session.
        e.setCancelled(true);

        // NONE keeps the session open; any other result is passed to end as the save or cancel
        // outcome.
        ItemDisplayPoseStudioSession.Result r = session.handleInteract(e);
        if (r == ItemDisplayPoseStudioSession.Result.NONE) return;

        // The interaction ended the session.
        end(p, r);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInvClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!sessions.containsKey(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        if (!sessions.containsKey(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Leaving clears a pending prompt and cancels any session, so no entry outlives the
        // player's connection.
        Player p = e.getPlayer();
        if (p == null) return;

        // If they were in name prompt, drop it.
        namePrompts.remove(p.getUniqueId());

        // If editing, treat quit as CANCEL.
        if (sessions.containsKey(p.getUniqueId())) {
            cancel(p);
        }
    }
}
