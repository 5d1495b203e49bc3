/*
 * Runs a per-player pose editor on armor-stand previews and keeps the resulting poses in the
 * plugin config's "poses" list. A name is taken either directly by start or from the player's next
 * chat line after beginNamePrompt, and start or startEdit then builds a PoseStudioSession kept in
 * sessions under the player's UUID. Event handlers route clicks, hits and arm swings made with
 * tagged tool items to handleToolUse, which calls the matching session method and refreshes the
 * hotbar. Saving rewrites the poses list, saves the file and reloads, then ends the session
 * through cancel. Quitting and shutdownAll end sessions too, and cancelling needs two left clicks
 * within an eight-second window.
 */
package co.norlera.corpses.pose;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.util.TextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Every handler except onJoin, the preview-stand protections and the menu drag guard looks up the
 * player's session first and returns early without one, so players outside Pose Studio are left
 * alone.
 */
public final class PoseStudioService implements Listener {
    private final CorpsesPlugin plugin;

    /**
     * Tagged items carry a string under this key whose value is the tool id read by getToolId,
     * such as "rotate" or "finish"; isTool only checks that the entry exists.
     */
    private final NamespacedKey toolKey;
    /**
     * Preview stands carry a BYTE under this key; isAnyPreviewStand only checks that it exists, so
     * a stand is recognised whichever player owns it.
     */
    private final NamespacedKey previewStandKey;

    /**
     * Holds one session per player UUID; whether an entry exists here is what isInSession and the
     * handlers' early returns test.
     */
    private final Map<UUID, PoseStudioSession> sessions = new HashMap<>();

    // Players who are expected to type a pose name in chat
    private final Set<UUID> namePrompts = ConcurrentHashMap.newKeySet();

    // Debounce for the interact and interact-at events firing for the same right click.
    private final Map<UUID, Long> lastEntityInteract = new HashMap<>();

    // Pose Studio: custom cancel confirmation window (left-click twice).
    private final Map<UUID, Long> cancelConfirmUntil = new HashMap<>();
    /**
     * Example: a first cancel click at t=0 stores 8000; a second click at t=8000 still confirms
     * because the check uses >=, while one at t=8001 only starts a new request.
     */
    private static final long CANCEL_CONFIRM_WINDOW_MS = 8000L;

    /**
     * The same two key objects are handed to each session through create and markPreviewStand, so
     * items and stands are tagged with exactly the keys this class detects.
     */
    public PoseStudioService(CorpsesPlugin plugin) {
        this.plugin = plugin;
        this.toolKey = new NamespacedKey(plugin.owningPlugin(), "poseTool");
        this.previewStandKey = new NamespacedKey(plugin.owningPlugin(), "posePreviewStand");
    }

    public boolean isInSession(Player p) {
        return sessions.containsKey(p.getUniqueId());
    }

    /**
     * Only records the player; nothing is sent to ask for the name, and onChat consumes the
     * player's next chat line. Calling it twice leaves a single entry because the store is a set.
     */
    public void beginNamePrompt(Player p) {
        // If they're already in a Pose Studio session, don't prompt again.
        if (isInSession(p)) {
            plugin.msg(p, "§cYou are already in Pose Studio. Use the hotbar tools (Finish tool). ");
            return;
        }

        namePrompts.add(p.getUniqueId());
    }

    /**
     * Checks run in order: already in a session, then a null or blank name, then a name that
     * becomes empty after sanitising. For example "!!!" sanitises to "" and is rejected, while
     * "Sit Pose#1" becomes "SitPose1".
     */
    public void start(Player p, String name) {
        if (p == null) return;
        if (isInSession(p)) {
            plugin.msg(p, "§cYou are already in Pose Studio.");
            return;
        }
        if (name == null || name.isBlank()) {
            plugin.msg(p, "§cPose name cannot be empty.");
            return;
        }
        String safeName = sanitizeName(name);
        if (safeName.isBlank()) {
            plugin.msg(p, "§cPose name must contain letters/numbers/_/-.");
            return;
        }

        // When create returns null nothing is stored, so the player stays outside Pose Studio and
        // can try again elsewhere.
        PoseStudioSession session = PoseStudioSession.create(plugin, p, safeName, toolKey);
        if (session == null) {
            plugin.msg(p, "§cCould not start Pose Studio here.");
            return;
        }
        // The stand is marked before the session is registered, so stand checks already match by
        // the time events can find the session.
        session.markPreviewStand(previewStandKey);
        sessions.put(p.getUniqueId(), session);

        // Ensure cancel confirmation state is clean
        cancelConfirmUntil.remove(p.getUniqueId());

        plugin.msg(p, "§aPose Studio started: §f" + safeName);
        plugin.msg(p, "§7Use the hotbar tools. Finish: §fRight-click§7 to §aSave§7, §fLeft-click§7 to §cCancel§7.");
    }
    /**
     * Start Pose Studio in "edit existing pose" mode.
     * Loads the saved pose values and lets staff fine-tune, then Save overwrites that name.
     */
    public void startEdit(Player p, String name) {
        // Follows the same checks as start, but also needs an existing pose; the name lookup
        // ignores case.
        if (p == null) return;
        if (isInSession(p)) {
            plugin.msg(p, "§cYou are already in Pose Studio. Use the hotbar tools (Finish tool). ");
            return;
        }
        if (name == null || name.isBlank()) {
            plugin.msg(p, "§cPose name cannot be empty.");
            return;
        }

        String safeName = sanitizeName(name);
        if (safeName.isBlank()) {
            plugin.msg(p, "§cInvalid pose name.");
            return;
        }

        // Returns the first entry whose "name" matches ignoring case, so "sitpose" finds an entry
        // saved as "SitPose".
        Map<?, ?> pose = findPoseByName(safeName);
        if (pose == null) {
            plugin.msg(p, "§cPose not found: §f" + safeName);
            return;
        }

        PoseStudioSession session = PoseStudioSession.create(plugin, p, safeName, toolKey);
        if (session == null) {
            plugin.msg(p, "§cCould not start Pose Studio here.");
            return;
        }
        session.markPreviewStand(previewStandKey);

        // Load existing values into session (best-effort; safe if fields missing).
        try {
            // Missing or unreadable fields fall back to zero: parseDouble returns 0.0 and
            // parseTriple returns {0,0,0}, so a pose holding only "head" loads with every other
            // part at zero.
            double offsetY = parseDouble(pose.get("offset-y"), 0.0);
            double[] head = parseTriple(pose.get("head"));
            double[] body = parseTriple(pose.get("body"));
            double[] lArm = parseTriple(pose.get("arm-left"));
            double[] rArm = parseTriple(pose.get("arm-right"));
            double[] lLeg = parseTriple(pose.get("leg-left"));
            double[] rLeg = parseTriple(pose.get("leg-right"));
            session.loadPoseData(offsetY, head, body, lArm, rArm, lLeg, rLeg);
            session.refreshHotbar();
        } catch (Throwable t) {
            // A failure here is only logged; the session is still registered below, so editing
            // goes on from whatever values loaded before the failure.
            plugin.getLogger().warning("Failed to preload pose '" + safeName + "': " + t.getMessage());
        }

        // Storing the session after preloading keeps handlers from acting on a half-loaded
        // session.
        sessions.put(p.getUniqueId(), session);
        cancelConfirmUntil.remove(p.getUniqueId());
        plugin.msg(p, "§aPose Studio editing: §f" + safeName);
        plugin.msg(p, "§7Use the hotbar tools. Finish: §fRight-click§7 to §aSave§7, §fLeft-click§7 to §cCancel§7.");
    }

    /**
     * On success the session ends through cancel with the saved message; on failure the session
     * stays open so the player can retry Finish.
     */
    public void save(Player p) {
        // Clear any pending cancel confirmation
        cancelConfirmUntil.remove(p.getUniqueId());

        PoseStudioSession s = sessions.get(p.getUniqueId());
        if (s == null) {
            plugin.msg(p, "§cYou are not in Pose Studio.");
            return;
        }

        boolean ok = writePoseToConfig(s);
        if (ok) {
            cancel(p, "§aSaved pose §f" + s.poseName + "§a.");
        } else {
            plugin.msg(p, "§cFailed saving pose. Check console.");
        }
    }

    /**
     * Also serves as the normal end of a successful save. It can be called with no session, in
     * which case only the prompt and confirmation state are cleared and the message is sent. A
     * null or blank msg suppresses the message.
     */
    public void cancel(Player p, String msg) {
        cancelConfirmUntil.remove(p.getUniqueId());

        PoseStudioSession s = sessions.remove(p.getUniqueId());
        namePrompts.remove(p.getUniqueId());
        if (s != null) {
            s.cleanup();
        }
        if (msg != null && !msg.isBlank()) {
            plugin.msg(p, msg);
        }
    }

    /**
     * Iterates over a copy of the keys because entries are removed inside the loop. Players who
     * are offline still get their session cleaned up but receive no message.
     */
    public void shutdownAll() {
        for (UUID id : new ArrayList<>(sessions.keySet())) {
            Player p = Bukkit.getPlayer(id);
            PoseStudioSession s = sessions.remove(id);
            if (s != null) s.cleanup();
            if (p != null) plugin.msg(p, "§cPose Studio ended (plugin disabled).");
        }
        namePrompts.clear();
        cancelConfirmUntil.clear();
    }

    /**
     * The count in the header includes entries without a "name", but only named entries are
     * printed, so the header can be larger than the printed list.
     */
    public void listPoses(CommandSender sender) {
        java.util.List<Map<?, ?>> list = plugin.getConfig().getMapList("poses");
        if (list == null || list.isEmpty()) {
            plugin.msg(sender, "§7No poses configured.");
            return;
        }
        plugin.msg(sender, "§6Poses (" + list.size() + "):");
        for (Map<?, ?> m : list) {
            Object n = m.get("name");
            if (n != null) plugin.msg(sender, "§e- §f" + n);
        }
    }

    /**
     * Rebuilds the poses list without every entry whose name matches ignoring case, so duplicates
     * are removed together. If nothing matched, the config is left untouched.
     */
    public void deletePose(CommandSender sender, String name) {
        if (name == null || name.isBlank()) {
            plugin.msg(sender, "§cPose name required.");
            return;
        }
        String safeName = sanitizeName(name);
        if (safeName.isBlank()) {
            plugin.msg(sender, "§cInvalid pose name.");
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        java.util.List<Map<?, ?>> existing = cfg.getMapList("poses");
        if (existing == null || existing.isEmpty()) {
            plugin.msg(sender, "§7No poses configured.");
            return;
        }

        java.util.List<Map<String, Object>> out = new ArrayList<>();
        boolean removed = false;
        for (Map<?, ?> m : existing) {
            Object n = m.get("name");
            if (n != null && String.valueOf(n).equalsIgnoreCase(safeName)) {
                removed = true;
                continue;
            }
            // Copy into a string-keyed map for YAML output
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> en : m.entrySet()) {
                if (en.getKey() == null) continue;
                // Keys are turned into strings and null keys are dropped, so each entry is written
                // back as an ordinary YAML mapping in its original key order.
                copy.put(String.valueOf(en.getKey()), en.getValue());
            }
            out.add(copy);
        }
        if (!removed) {
            plugin.msg(sender, "§cPose not found: §f" + safeName);
            return;
        }

        // The list is set, written to disk and then reloaded, so other parts of the plugin read
        // the shortened list.
        cfg.set("poses", out);
        plugin.saveConfigFile();
        plugin.reload();
        plugin.msg(sender, "§aDeleted pose §f" + safeName + "§a.");
    }

    // ---------- Events ----------

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        // Only players registered by beginNamePrompt are handled; everyone else's chat passes
        // through untouched.
        UUID id = e.getPlayer().getUniqueId();
        if (!namePrompts.contains(id)) return;

        // Take the chat message as the pose name and prevent it from being broadcast.
        e.setCancelled(true);

        String msg = e.getMessage();
        // The prompt is removed before the text is checked, so each prompt answers exactly one
        // chat line, including "cancel" and empty text.
        namePrompts.remove(id);

        if (msg == null) return;
        String trimmed = msg.trim();

        // The comparison uses the trimmed text and ignores case, so " Cancel " aborts. Any other
        // text, even blank, goes to start, which rejects blank names.
        if (trimmed.equalsIgnoreCase("cancel")) {
            plugin.msg(e.getPlayer(), "§7Pose creation cancelled.");
            return;
        }
        // Run start() on the main thread
        Bukkit.getScheduler().runTask(plugin.owningPlugin(), () -> start(e.getPlayer(), trimmed));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Clears the session, any pending prompt and any pending cancel confirmation, so a
        // rejoining player starts with no leftover state.
        UUID id = e.getPlayer().getUniqueId();
        PoseStudioSession s = sessions.remove(id);
        if (s != null) s.cleanup();
        namePrompts.remove(id);
        cancelConfirmUntil.remove(id);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Removes any item carrying the tool key from storage, off-hand and armor slots of a
        // player without a session. Every error is swallowed, so joining is never interrupted by
        // this scrub.
        try {
            Player p = e.getPlayer();
            // Only scrub if we are not currently in session (avoid fighting our own visuals).
            if (sessions.containsKey(p.getUniqueId())) return;

            boolean changed = false;
            PlayerInventory inv = p.getInventory();

            // Scrub storage contents.
            ItemStack[] storage = inv.getStorageContents();
            // Storage is read as an array, edited and written back only when a slot was cleared.
            if (storage != null) {
                for (int i = 0; i < storage.length; i++) {
                    ItemStack it = storage[i];
                    if (!isTool(it)) continue;
                    storage[i] = null;
                    changed = true;
                }
                if (changed) inv.setStorageContents(storage);
            }

            // Scrub offhand.
            if (isTool(inv.getItemInOffHand())) {
                inv.setItemInOffHand(null);
                changed = true;
            }

            // Scrub armor.
            ItemStack[] armor = inv.getArmorContents();
            // Armor tracks its own flag so it is written back only when an armor slot actually
            // changed, while still marking the whole scrub as changed.
            if (armor != null) {
                boolean armorChanged = false;
                for (int i = 0; i < armor.length; i++) {
                    if (!isTool(armor[i])) continue;
                    armor[i] = null;
                    armorChanged = true;
                }
                if (armorChanged) {
                    inv.setArmorContents(armor);
                    changed = true;
                }
            }

            if (changed) {
                // Sends the corrected inventory to the client after any slot was cleared.
                try { p.updateInventory(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
        }
    }


    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        // Only tool items dropped during a session are blocked; ordinary items drop normally.
        PoseStudioSession s = sessions.get(e.getPlayer().getUniqueId());
        if (s == null) return;

        ItemStack it = e.getItemDrop().getItemStack();
        if (isTool(it)) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        PoseStudioSession s = sessions.get(p.getUniqueId());
        if (s == null) return;

        // Only handle main-hand use (prevent duplicate fires when both hands are used).
        if (e.getHand() != EquipmentSlot.HAND) return;

        ItemStack it = e.getItem();
        if (!isTool(it)) return;

        // We’re handling the action ourselves
        e.setCancelled(true);

        Action action = e.getAction();
        boolean left = (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK);
        boolean right = (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK);

        handleToolUse(p, s, it, left, right);
    }

    /**
     * Tool usage via right-clicking the player's own preview ArmorStand.
     */
    @EventHandler(ignoreCancelled = false)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer();

        // Only main hand to avoid duplicates
        if (e.getHand() != EquipmentSlot.HAND) return;

        Entity clicked = e.getRightClicked();
        if (!isAnyPreviewStand(clicked)) return;

        // Don't allow players to actually equip armor onto the stand
        e.setCancelled(true);

        PoseStudioSession s = sessions.get(p.getUniqueId());
        if (s == null) return;

        // Only the player's own preview stand
        if (!s.isPreviewStand(clicked)) return;

        ItemStack it = p.getInventory().getItemInMainHand();
        if (!isTool(it)) return;

        if (isDoubleEntityInteract(p)) return;

        handleToolUse(p, s, it, false, true);
    }

    @EventHandler(ignoreCancelled = false)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent e) {
        Player p = e.getPlayer();

        if (e.getHand() != EquipmentSlot.HAND) return;

        Entity clicked = e.getRightClicked();
        if (!isAnyPreviewStand(clicked)) return;

        e.setCancelled(true);

        PoseStudioSession s = sessions.get(p.getUniqueId());
        if (s == null) return;
        if (!s.isPreviewStand(clicked)) return;

        ItemStack it = p.getInventory().getItemInMainHand();
        if (!isTool(it)) return;

        if (isDoubleEntityInteract(p)) return;

        handleToolUse(p, s, it, false, true);
    }

    /**
     * Hitting the preview stand with a tool counts as a left-click on that tool.
     */
    @EventHandler(ignoreCancelled = false)
    public void onDamageEntity(EntityDamageByEntityEvent e) {
        // Damage to a preview stand from a player is always cancelled; only the owner holding a
        // tool turns the hit into a left-click action.
        if (!(e.getDamager() instanceof Player p)) return;

        Entity target = e.getEntity();
        if (!isAnyPreviewStand(target)) return;

        e.setCancelled(true);

        PoseStudioSession s = sessions.get(p.getUniqueId());
        if (s == null) return;
        if (!s.isPreviewStand(target)) return;

        ItemStack it = p.getInventory().getItemInMainHand();
        if (!isTool(it)) return;

        // Only handle left-click via damage
        handleToolUse(p, s, it, true, false);
    }


    @EventHandler(ignoreCancelled = false)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent e) {
        Player p = e.getPlayer();
        // Only prevent manipulate for any preview stand; tools are handled via interact events.
        if (!isAnyPreviewStand(e.getRightClicked())) return;
        e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onAnimation(PlayerAnimationEvent e) {
        if (e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;

        Player p = e.getPlayer();
        PoseStudioSession s = sessions.get(p.getUniqueId());
        if (s == null) return;

        ItemStack it = p.getInventory().getItemInMainHand();
        if (!isTool(it)) return;

        String tool = getToolId(it);
        if (tool == null) return;

        // If repeat started (some tools), let client-animation keep it alive
        if (s.repeatIfPossible(tool, p.isSneaking())) {
            if (sessions.containsKey(p.getUniqueId())) s.refreshHotbar();
        }
    }
    // ---------- Internals ----------


    private boolean isAnyPreviewStand(Entity entity) {
        // Any exception while reading the data container counts as "not a preview stand", so the
        // handlers let the event through.
        if (entity == null) return false;
        try {
            return entity.getPersistentDataContainer().has(previewStandKey, PersistentDataType.BYTE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Example: an accepted click at t=1000 stores 1000; a second at t=1010 (10 ms later) is
     * rejected without updating the time; a third at t=1030 (30 ms after the stored time) is
     * accepted and stored.
     */
    private boolean isDoubleEntityInteract(Player p) {
        try {
            long now = System.currentTimeMillis();
            Long last = lastEntityInteract.get(p.getUniqueId());
            if (last != null && (now - last) < 25L) return true;
            lastEntityInteract.put(p.getUniqueId(), now);
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Picks a branch by the tool id; unknown ids do nothing beyond the hotbar refresh at the end.
     */
    private void handleToolUse(Player p, PoseStudioSession s, ItemStack it, boolean left, boolean right) {
        String tool = getToolId(it);
        if (tool == null) return;

        // Tools other than rotate, yaw and offset clear repeat state
        switch (tool) {
            case "part" -> {
                s.clearRepeat();
                // Sneaking with a right click resets every part; sneaking with a left click or no
                // click resets only the current part; otherwise the selected part advances.
                if (p.isSneaking() && right) s.resetAllParts();
                else if (p.isSneaking()) s.resetCurrentPart();
                else s.cyclePart();
            }
            case "axis" -> { s.clearRepeat(); s.cycleAxis(); }
            case "step" -> { s.clearRepeat(); s.cycleStep(); }

            case "rotate" -> {
                // Left applies +1 and right applies -1, with sneaking passed on to the session,
                // and the direction is stored so onAnimation can repeat it on later swings.
                if (left) { s.applyEdit(1, p.isSneaking()); s.setRepeat("rotate", 1); }
                else if (right) { s.applyEdit(-1, p.isSneaking()); s.setRepeat("rotate", -1); }
            }

            case "yaw" -> {
                // Any sneaking click resets yaw and clears the repeat instead of adjusting it.
                if (p.isSneaking() && (left || right)) { s.clearRepeat(); s.resetYaw(); }
                else if (left) { s.adjustYaw(1); s.setRepeat("yaw", 1); }
                else if (right) { s.adjustYaw(-1); s.setRepeat("yaw", -1); }
            }

            case "offset" -> {
                if (left) { s.adjustYOffset(1, p.isSneaking()); s.setRepeat("offset", 1); }
                else if (right) { s.adjustYOffset(-1, p.isSneaking()); s.setRepeat("offset", -1); }
            }

            case "preview" -> {
                s.clearRepeat();
                // Shift/sneak + tool click opens the preview gear menu.
                if (p.isSneaking()) {
                    // Returning here skips the hotbar refresh at the end; the menu's own click
                    // handler refreshes it after a choice.
                    openPreviewLoadoutMenu(p);
                    return;
                }
                // Left picks preview 1 and right picks preview 2; a call with neither flag set
                // also picks 1.
                if (left) s.togglePreviewLoadout(1);
                else if (right) s.togglePreviewLoadout(2);
                else s.togglePreviewLoadout(1);
            }

            // Sneaking switches the mode tool to toggling scale, the same action as the scale
            // tool.
            case "mode" -> { s.clearRepeat(); if (p.isSneaking()) s.toggleScale(); else s.toggleMode(); }

            case "scale" -> { s.clearRepeat(); s.toggleScale(); }

            case "finish" -> {
                s.clearRepeat();
                // Right click saves; left click needs two presses within the confirmation window
                // before the session is cancelled.
                if (right) {
                    save(p);
                } else if (left) {
                    if (consumeCancelConfirmation(p)) {
                        cancel(p, "§cCancelled.");
                    } else {
                        requestCancelConfirmation(p);
                    }
                }
            }

            // Separate save/cancel tool ids
            case "save" -> { s.clearRepeat(); save(p); }
            case "cancel" -> {
                s.clearRepeat();
                // The separate cancel tool uses the same two-press confirmation as a left click on
                // the finish tool.
                if (consumeCancelConfirmation(p)) {
                    cancel(p, "§cCancelled.");
                } else {
                    requestCancelConfirmation(p);
                }
            }

            default -> {}
        }

        // quick verify still in session before refresh
        if (!sessions.containsKey(p.getUniqueId())) return;
        // Reached only if the session still exists; save and cancel remove it and run cleanup, so
        // refreshing after them would touch a session that has ended.
        s.refreshHotbar();
    }

    private boolean isTool(ItemStack it) {
        // Air and items without meta are never tools; any string value under the tool key counts,
        // including ids handleToolUse ignores.
        if (it == null || it.getType() == Material.AIR) return false;
        if (!it.hasItemMeta()) return false;
        ItemMeta meta = it.getItemMeta();
        return meta.getPersistentDataContainer().has(toolKey, PersistentDataType.STRING);
    }

    private String getToolId(ItemStack it) {
        // Returns null when there is no meta or no tool entry; each caller checks for null before
        // using the id.
        if (!it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(toolKey, PersistentDataType.STRING);
    }

    private String sanitizeName(String in) {
        // Keeps only letters, digits, '_' and '-'; Character.isLetterOrDigit also accepts
        // non-Latin letters, so "é" survives.
        StringBuilder sb = new StringBuilder();
        for (char c : in.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') sb.append(c);
        }
        return sb.toString();
    }

    private Map<?, ?> findPoseByName(String safeName) {
        // Entries that are null or have no "name" are skipped, and the first match wins when
        // several entries share a name ignoring case.
        if (safeName == null || safeName.isBlank()) return null;
        java.util.List<Map<?, ?>> list = plugin.getConfig().getMapList("poses");
        if (list == null || list.isEmpty()) return null;
        for (Map<?, ?> m : list) {
            if (m == null) continue;
            Object n = m.get("name");
            if (n == null) continue;
            if (String.valueOf(n).equalsIgnoreCase(safeName)) return m;
        }
        return null;
    }

    private double parseDouble(Object raw, double def) {
        if (raw == null) return def;
        // Numbers are converted directly; anything else is trimmed and parsed, so " 12.5 " gives
        // 12.5 and "abc" gives def.
        if (raw instanceof Number num) return num.doubleValue();
        try {
            return Double.parseDouble(String.valueOf(raw).trim());
        } catch (Exception ex) {
            return def;
        }
    }

    private double[] parseTriple(Object raw) {
        // Supports:
        // - List: [a,b,c]
        // - String: "a,b,c"
        if (raw == null) return new double[]{0.0, 0.0, 0.0};
        try {
            // Missing list elements become zero, so [10, 20] gives {10, 20, 0}; each element goes
            // through parseDouble, so "15" inside the list also works.
            if (raw instanceof java.util.List<?> list) {
                double x = list.size() > 0 ? parseDouble(list.get(0), 0.0) : 0.0;
                double y = list.size() > 1 ? parseDouble(list.get(1), 0.0) : 0.0;
                double z = list.size() > 2 ? parseDouble(list.get(2), 0.0) : 0.0;
                return new double[]{x, y, z};
            }
        } catch (Throwable ignored) {
        }
        // Any value that is not a list is split on commas, so "10, x, 5" gives {10, 0, 5} and a
        // single number "30" gives {30, 0, 0}.
        String s = String.valueOf(raw);
        String[] parts = s.split(",");
        double x = parts.length > 0 ? parseDouble(parts[0], 0.0) : 0.0;
        double y = parts.length > 1 ? parseDouble(parts[1], 0.0) : 0.0;
        double z = parts.length > 2 ? parseDouble(parts[2], 0.0) : 0.0;
        return new double[]{x, y, z};
    }


    /**
     * Copies every existing entry into a string-keyed map, updates the first entry whose name
     * matches ignoring case, or appends a new one. An updated entry keeps its other keys and its
     * original name casing. Any exception is logged and returns false, so save keeps the session
     * open.
     */
    private boolean writePoseToConfig(PoseStudioSession s) {
        try {
            FileConfiguration cfg = plugin.getConfig();
            java.util.List<Map<String, Object>> poses = new ArrayList<>();

            java.util.List<Map<?, ?>> existing = cfg.getMapList("poses");
            if (existing != null) {
                for (Map<?, ?> m : existing) {
                    Map<String, Object> copy = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> en : m.entrySet()) {
                        if (en.getKey() == null) continue;
                        copy.put(String.valueOf(en.getKey()), en.getValue());
                    }
                    poses.add(copy);
                }
            }

            // Find existing pose by name
            Map<String, Object> out = null;
            for (Map<String, Object> m : poses) {
                Object n = m.get("name");
                if (n != null && n.toString().equalsIgnoreCase(s.poseName)) {
                    out = m;
                    break;
                }
            }
            if (out == null) {
                out = new LinkedHashMap<>();
                out.put("name", s.poseName);
                poses.add(out);
            }

            // Triples are stored as formatted strings, so {12.346, 0, -7.5} is written as "12.35,
            // 0.00, -7.50" and later read back by the comma-splitting path in parseTriple.
            out.put("offset-y", s.offsetY);
            out.put("head", fmt3(s.head));
            out.put("body", fmt3(s.body));
            out.put("arm-left", fmt3(s.leftArm));
            out.put("arm-right", fmt3(s.rightArm));
            out.put("leg-left", fmt3(s.leftLeg));
            out.put("leg-right", fmt3(s.rightLeg));

            // The file is written and reloaded only after the whole list has been rebuilt, so a
            // failure before this point leaves the saved config unchanged.
            cfg.set("poses", poses);
            plugin.saveConfigFile();
            plugin.reload();
            return true;
        } catch (Throwable t) {
            plugin.getLogger().severe("Failed to save pose: " + t.getMessage());
            t.printStackTrace();
            return false;
        }
    }

    private String fmt2(double v) {
        // Locale.ROOT makes the decimal separator a dot whatever the server's locale is.
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    private String fmt3(double[] v) {
        // A dot separator matters here because parseTriple splits on commas; a comma decimal
        // separator would break the three values apart.
        return String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", v[0], v[1], v[2]);
    }

    private boolean consumeCancelConfirmation(Player p) {
        // True only while a stored deadline has not passed. The entry is removed on success, so a
        // third click starts a new request instead of cancelling again.
        if (p == null) return false;
        long now = System.currentTimeMillis();
        Long until = cancelConfirmUntil.get(p.getUniqueId());
        if (until != null && until >= now) {
            cancelConfirmUntil.remove(p.getUniqueId());
            return true;
        }
        return false;
    }

    private void requestCancelConfirmation(Player p) {
        if (p == null) return;
        // Each request resets the deadline to now plus eight seconds, so a second click after the
        // window has passed just asks again.
        cancelConfirmUntil.put(p.getUniqueId(), System.currentTimeMillis() + CANCEL_CONFIRM_WINDOW_MS);
        plugin.msg(p, "§c§lAre you sure you want to cancel?");
        plugin.msg(p, "§e§lLeft-click again to confirm cancel.");

        TextCompat.sendTitle(
                p,
                "§c§lARE YOU SURE YOU WANT TO CANCEL?",
                "§e§lLEFT-CLICK AGAIN TO CONFIRM CANCEL",
                2,
                36,
                4
        );
    }
    /**
     * Marks menu inventories and records whose menu it is; the click and drag handlers recognise
     * the menu only by instanceof on this holder.
     */
    private static final class LoadoutHolder implements InventoryHolder {
        private final UUID playerId;
        private LoadoutHolder(UUID playerId) { this.playerId = playerId; }
        @Override public Inventory getInventory() { return null; }
    }

    private void openPreviewLoadoutMenu(Player p) {
        PoseStudioSession s = sessions.get(p.getUniqueId());
        if (s == null) return;

        // 27 slots make three rows of nine. The slots set below must match the cases in
        // onPreviewLoadoutClick.
        Inventory inv = Bukkit.createInventory(new LoadoutHolder(p.getUniqueId()), 27, "Pose Studio • Preview Gear");

        // The border is filled first, so the buttons placed afterwards at 22 and 26, both
        // bottom-row border slots, replace the glass panes there.
        fillBorder(inv);

        inv.setItem(11, menuItem(Material.CHAINMAIL_CHESTPLATE, "§ePreset A: Chainmail",
                List.of(
                        "§7Kiro_ head + chainmail armor",
                        "§7Main: iron sword  Offhand: diamond pick",
                        "§7Click to apply"
                )
        ));
        inv.setItem(13, menuItem(Material.IRON_CHESTPLATE, "§ePreset B: Iron",
                List.of(
                        "§7Kiro_ head + iron armor",
                        "§7Main: iron sword  Offhand: diamond pick",
                        "§7Click to apply"
                )
        ));
        inv.setItem(15, menuItem(Material.ENDER_CHEST, "§eMy Gear (snapshot)",
                List.of(
                        "§7Shows what you had equipped",
                        "§7before entering Pose Studio",
                        "§7Click to apply"
                )
        ));
        inv.setItem(22, menuItem(Material.BARRIER, "§cClear Preview",
                List.of(
                        "§7Removes preview armor/items",
                        "§7from the stand"
                )
        ));
        inv.setItem(26, menuItem(Material.ARROW, "§7Back",
                List.of("§7Close this menu")
        ));

        p.openInventory(inv);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPreviewLoadoutClick(InventoryClickEvent e) {
        // The menu is recognised through the top inventory's holder, so every click while it is
        // open is cancelled, including clicks in the player's own inventory.
        if (!(e.getInventory().getHolder() instanceof LoadoutHolder h)) return;
        e.setCancelled(true);

        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Clicks from anyone but the player the menu was built for stay cancelled and do nothing
        // else.
        if (!p.getUniqueId().equals(h.playerId)) return;

        PoseStudioSession s = sessions.get(p.getUniqueId());
        if (s == null) {
            p.closeInventory();
            return;
        }

        int slot = e.getRawSlot();
        // Raw slots at or above the menu size belong to the player's inventory and are ignored.
        if (slot < 0 || slot >= e.getInventory().getSize()) return;

        // Slot 11 maps to preview mode 1, slot 13 to 2, slot 15 to 3 and slot 22 to 0; slot 26
        // only closes the menu.
        switch (slot) {
            case 11 -> { s.setPreviewMode(1); p.closeInventory();; }
            case 13 -> { s.setPreviewMode(2);  p.closeInventory();; }
            case 15 -> { s.setPreviewMode(3); p.closeInventory();; }
            case 22 -> { s.setPreviewMode(0); p.closeInventory();; }
            case 26 -> p.closeInventory();
            default -> {}
        }

        // Refresh hotbar so any mode/HUD icons stay in sync.
        if (sessions.containsKey(p.getUniqueId())) s.refreshHotbar();
    }

    @EventHandler(ignoreCancelled = true)
    public void onPreviewLoadoutDrag(InventoryDragEvent e) {
        // Drags are cancelled as a whole so no item can be dragged into or out of the menu.
        if (e.getInventory().getHolder() instanceof LoadoutHolder) {
            e.setCancelled(true);
        }
    }

    private void fillBorder(Inventory inv) {
        ItemStack glass = menuItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        int size = inv.getSize();
        // For 27 slots, rows 0 and 2 and columns 0 and 8 get glass; slot 9 (row 1, column 0) is
        // border, while slot 13 (row 1, column 4) stays free for a button.
        for (int i = 0; i < size; i++) {
            int row = i / 9;
            int col = i % 9;
            boolean border = row == 0 || row == (size / 9) - 1 || col == 0 || col == 8;
            if (border) inv.setItem(i, glass);
        }
    }

    private ItemStack menuItem(Material type, String name, List<String> lore) {
        ItemStack it = new ItemStack(type);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName(name);
        // An empty list leaves the lore unset, which fillBorder relies on for its blank glass
        // panes.
        if (lore != null && !lore.isEmpty()) meta.setLore(lore);

        // Hide tooltip attributes and enchantments
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        it.setItemMeta(meta);
        return it;
    }

}
