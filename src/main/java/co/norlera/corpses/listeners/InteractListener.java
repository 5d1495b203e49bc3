/*
 * Turns right-clicks on corpse-marked entities into opening the tracked corpse's inventory. Three
 * handlers feed one decision path: the interact-at event, the interact entity event, and a block
 * or air click assist. The assist searches near a soft obstructing block, or along the look
 * direction, for the best-aimed tracked corpse. Each path passes the click to handleInteract,
 * which resolves the root corpse id, checks the anchor armor stand's interact, lock and grounded
 * flags, applies the loot-access rules and opens the container. A per-player timestamp map shared
 * by the handlers stops one physical click from being handled twice within 150 ms.
 */
package co.norlera.corpses.listeners;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.model.Corpse;
import co.norlera.corpses.util.PDCUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class InteractListener implements Listener {

    /**
     * Permission nodes checked in evaluateLootAccess: the global node grants both corpse kinds,
     * the player and mob nodes each grant one kind, and the bypass node skips every rule when
     * admin bypass is enabled.
     */
    private static final String PERM_LOOT_GLOBAL = "deadbody.loot";
    private static final String PERM_LOOT_PLAYER = "deadbody.loot.player";
    private static final String PERM_LOOT_MOB = "deadbody.loot.mob";
    private static final String PERM_LOOT_BYPASS = "deadbody.loot.bypass";

    private final CorpsesPlugin plugin;
    private final CorpseManager corpseManager;
    /**
     * Holds the time of the last click this listener consumed, per player. The block-click assist
     * and the interact that follows an interact-at use it to skip a click already handled within
     * 150 ms. Entries are overwritten and never removed.
     */
    private final Map<UUID, Long> recentHandledClicks = new ConcurrentHashMap<>();

    public InteractListener(CorpsesPlugin plugin, CorpseManager corpseManager) {
        this.plugin = plugin;
        this.corpseManager = corpseManager;
    }

    /**
     * Receives cancelled events too, so handleInteract can use the cancelled-event compatibility
     * setting to decide whether a cancelled click may still open the corpse.
     */
    @EventHandler(ignoreCancelled = false)
    public void onInteractAt(PlayerInteractAtEntityEvent e) {
        // Only the main-hand interaction is handled.
        if (e.getHand() != EquipmentSlot.HAND) return;
        // A true return means the entity is corpse-marked, even when nothing opened; the click is
        // stamped so the following interact event skips it, and it is cancelled so the server's
        // own handling of the click does not run.
        if (!handleInteract(e.getPlayer(), e.getRightClicked(), e.isCancelled())) return;
        rememberHandledClick(e.getPlayer().getUniqueId());
        e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = false)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        // The client sends an interact-at before this interact; the click is handled once.
        if (wasHandledRecently(e.getPlayer().getUniqueId())) return;
        if (e.getHand() != EquipmentSlot.HAND) return;
        if (!handleInteract(e.getPlayer(), e.getRightClicked(), e.isCancelled())) return;
        rememberHandledClick(e.getPlayer().getUniqueId());
        e.setCancelled(true);
    }

    /**
     * HIGHEST priority means lower-priority listeners have already run, so their cancellation is
     * visible when the cancelled state is read below.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onObstructedBlockInteract(PlayerInteractEvent e) {
        // Only react to the main-hand interaction.
        if (e.getHand() != EquipmentSlot.HAND) return;

        Action action = e.getAction();
        // Left clicks and physical actions never reach the corpse search.
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;
        if (!obstructedClickAssistEnabled()) return;
        // A click already consumed by an entity handler within 150 ms is not searched again.
        if (wasHandledRecently(e.getPlayer().getUniqueId())) return;

        Block clicked = e.getClickedBlock();
        // Air clicks count only when enabled in config; block clicks only when isAssistBlock
        // accepts the block, so clicks on solid blocks keep their usual effect.
        if (action == Action.RIGHT_CLICK_AIR) {
            if (!plugin.getConfig().getBoolean("interaction.obstructed-click-assist.include-air-clicks", false)) return;
        } else {
            if (!isAssistBlock(clicked)) return;
        }

        // A click cancelled by another plugin is only used when cancelled-event compatibility allows it.
        // The server denies every air click's block use, so an air click counts as cancelled only
        // when its item use is denied.
        boolean cancelled = action == Action.RIGHT_CLICK_AIR ? e.useItemInHand() == Event.Result.DENY : e.isCancelled();
        if (cancelled && !allowOpenForCancelledEvent()) {
            if (plugin.getConfig().getBoolean("debug.log-interactions", false)) {
                plugin.getLogger().info("[DeadBody] Ignored cancelled obstructed corpse click for " + e.getPlayer().getName()
                        + " because cancelled-event compatibility is disabled.");
            }
            return;
        }

        // For an air click the block is null and the search centers on a point ahead along the
        // look direction.
        Entity target = findObstructedClickTarget(e.getPlayer(), clicked);
        if (target == null) return;
        if (!handleInteract(e.getPlayer(), target, cancelled)) return;

        rememberHandledClick(e.getPlayer().getUniqueId());
        // Cancelling keeps the block or item use that the right-click would otherwise trigger from
        // happening.
        e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = false)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent e) {
        ArmorStand clicked = e.getRightClicked();
        if (clicked == null) return;
        if (!PDCUtil.hasByte(clicked, CorpsesPlugin.KEY_IS_CORPSE)) return;
        // Equipment on a corpse armor stand can never be taken or swapped, whatever the player's
        // permissions.
        e.setCancelled(true);
    }

    /**
     * Returns false only when the entity is null or not corpse-marked, so the caller leaves the
     * event alone. Every other path returns true and the caller cancels the event, even when the
     * corpse is untracked, disabled, locked, airborne, refused or has no container.
     */
    private boolean handleInteract(Player player, Entity clicked, boolean eventWasCancelled) {
        if (clicked == null) return false;

        // Only handle corpse-marked entities
        if (!PDCUtil.hasByte(clicked, CorpsesPlugin.KEY_IS_CORPSE)) return false;

        // Corpse parts store the root corpse id; an entity without one is taken as its own root
        // and looked up by its own UUID.
        UUID rootId = PDCUtil.getUUID(clicked, CorpsesPlugin.KEY_CORPSE_ID);
        if (rootId == null) rootId = clicked.getUniqueId();

        Corpse c = corpseManager.byId(rootId);
        if (c == null) {
            // Marked corpse but not tracked: still consume the interaction.
            return true;
        }

        // A cancelled interaction only opens the corpse when cancelled-event compatibility allows it.
        if (eventWasCancelled && !allowOpenForCancelledEvent()) {
            if (plugin.getConfig().getBoolean("debug.log-interactions", false)) {
                plugin.getLogger().info("[DeadBody] Ignored cancelled corpse interaction for " + player.getName()
                        + " on corpse " + c.getCorpseId());
            }
            return true;
        }

        // Anchor flags are read only when the root entity is a loaded armor stand; with no anchor,
        // every flag check below passes and only the loot rules and container decide.
        ArmorStand anchor = null;
        Entity rootEnt = Bukkit.getEntity(rootId);
        if (rootEnt instanceof ArmorStand as) anchor = as;

        // Interaction can be switched off on the anchor.
        try {
            Byte allow = anchor == null ? null : anchor.getPersistentDataContainer().get(CorpsesPlugin.KEY_ALLOW_INTERACT, PersistentDataType.BYTE);
            // Only an explicit 0 blocks interaction; a missing flag allows it.
            if (allow != null && allow == (byte) 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        // Locked corpses cannot be looted yet.
        try {
            long now = System.currentTimeMillis();
            Long unlockAt = anchor == null ? null : anchor.getPersistentDataContainer().get(CorpsesPlugin.KEY_UNLOCK_AT, PersistentDataType.LONG);
            // Example: unlockAt 10000 and now 9500 keeps the corpse shut for 500 more ms; at now
            // 10000 the test fails and the corpse can open.
            if (unlockAt != null && unlockAt > now) {
                return true; // swallow interaction during lock window
            }

            // Ground requirement (enabled by default).
            if (plugin.getConfig().getBoolean("interaction.require-grounded", true)) {
                try {
                    Byte grounded = anchor == null ? null : anchor.getPersistentDataContainer().get(CorpsesPlugin.KEY_GROUNDED, PersistentDataType.BYTE);
                    // A stored grounded flag decides alone, and only 1 counts as grounded. Without
                    // the flag, an anchor that still has gravity is taken to be falling.
                    if (grounded != null) {
                        if (grounded != (byte) 1) {
                            return true; // still flying/airborne
                        }
                    } else {
                        // fallback: if it still has gravity, treat as not grounded
                        if (anchor != null && anchor.hasGravity()) {
                            return true;
                        }
                    }
                } catch (Throwable ignored) {
                    // If reading the flag throws, the same gravity test decides.
                    if (anchor != null && anchor.hasGravity()) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // A refusal also consumes the click; refuseLoot has already sent the player the message.
        if (refuseLoot(player, c)) return true;

        // A tracked corpse without a container is swallowed rather than opened, and the warning is
        // only logged with interaction debug logging on.
        if (c.getContainer() == null) {
            if (plugin.getConfig().getBoolean("debug.log-interactions", false)) {
                plugin.getLogger().warning("[DeadBody] Corpse " + c.getCorpseId() + " has no container; interaction ignored.");
            }
            return true;
        }

        player.openInventory(c.getContainer());
        return true;
    }

    /**
     * Applies the loot-access rules, also for the packet-based player model: a refused player is
     * told why. Returns true when the player may not loot the corpse.
     */
    public boolean refuseLoot(Player player, Corpse c) {
        // The deny reason is only logged, never shown to the player.
        LootDecision lootDecision = evaluateLootAccess(player, c);
        if (lootDecision.allowed()) return false;
        plugin.msg(player, "§cYou do not have permission to loot this body.");
        if (plugin.getConfig().getBoolean("debug.log-interactions", false)) {
            // The log labels a corpse with a blank or null mob type as player, otherwise as mob:
            // followed by the type.
            String type = (c.getMobType() == null || c.getMobType().isBlank()) ? "player" : ("mob:" + c.getMobType());
            plugin.getLogger().info("[DeadBody] Loot denied for " + player.getName() + " on corpse "
                    + c.getCorpseId() + " (" + type + "), reason=" + lootDecision.reason());
        }
        return true;
    }

    /**
     * The first matching rule wins, in this order: null input or disabled loot access allows, then
     * admin bypass, then the owner of a player corpse, then, only if that corpse kind requires
     * permission, the global node or the kind's own node; otherwise it denies with
     * missing_permission. Example: a non-owner opening a player corpse with
     * player-corpses-require-permission true and only the mob node granted is denied.
     */
    private LootDecision evaluateLootAccess(Player player, Corpse corpse) {
        if (player == null || corpse == null) return LootDecision.allow();

        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("interaction.loot-access.enabled", true)) {
            return LootDecision.allow();
        }

        if (cfg.getBoolean("interaction.loot-access.admin-bypass-enabled", true)
                && player.hasPermission(PERM_LOOT_BYPASS)) {
            return LootDecision.allow();
        }

        // A corpse with a non-blank mob type is a mob corpse; a null or blank type makes it a
        // player corpse.
        boolean mobCorpse = corpse.getMobType() != null && !corpse.getMobType().isBlank();

        if (!mobCorpse && cfg.getBoolean("interaction.loot-access.owner-always-allowed", true)) {
            UUID owner = corpse.getPlayerId();
            // A null owner never matches, so an ownerless player corpse falls through to the
            // permission rules.
            if (owner != null && owner.equals(player.getUniqueId())) {
                return LootDecision.allow();
            }
        }

        boolean requirePermission = mobCorpse
                ? cfg.getBoolean("interaction.loot-access.mob-corpses-require-permission", false)
                : cfg.getBoolean("interaction.loot-access.player-corpses-require-permission", false);

        // Both require-permission keys default to false, so under default config every player may
        // loot.
        if (!requirePermission) return LootDecision.allow();

        if (player.hasPermission(PERM_LOOT_GLOBAL)) return LootDecision.allow();
        if (mobCorpse && player.hasPermission(PERM_LOOT_MOB)) return LootDecision.allow();
        if (!mobCorpse && player.hasPermission(PERM_LOOT_PLAYER)) return LootDecision.allow();

        return LootDecision.deny("missing_permission");
    }

    /**
     * With both settings at their default true, a cancelled click may open a corpse only while a
     * plugin named WorldGuard is loaded and enabled. With presence not required, every cancelled
     * click may open one. Any error during the plugin lookup counts as not allowed.
     */
    private boolean allowOpenForCancelledEvent() {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("interaction.worldguard.allow-open-on-cancelled-interact", true)) return false;
        if (!cfg.getBoolean("interaction.worldguard.require-plugin-present", true)) return true;

        try {
            Plugin wg = plugin.owningPlugin().getServer().getPluginManager().getPlugin("WorldGuard");
            return wg != null && wg.isEnabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean obstructedClickAssistEnabled() {
        return plugin.getConfig().getBoolean("interaction.obstructed-click-assist.enabled", true);
    }

    /**
     * Picks the tracked corpse the player most likely meant when a soft block or air took the
     * click. It keeps entities whose target point lies ahead on the look ray and within aimRadius
     * of it. The lowest score wins: the squared distance to the clicked block's center weighs
     * most, then 0.35 per block of aim offset, then 0.01 per block of depth as a tie-breaker.
     */
    private Entity findObstructedClickTarget(Player player, Block clicked) {
        if (player == null || player.getWorld() == null) return null;

        FileConfiguration cfg = plugin.getConfig();
        // Each setting is clamped, and a non-finite value falls back to the minimum: max-distance
        // 20 becomes 8, and NaN becomes 1.
        double maxDistance = clamp(cfg.getDouble("interaction.obstructed-click-assist.max-distance", 4.5D), 1.0D, 8.0D);
        double searchRadius = clamp(cfg.getDouble("interaction.obstructed-click-assist.search-radius", 1.5D), 0.25D, 4.0D);
        double verticalRadius = clamp(cfg.getDouble("interaction.obstructed-click-assist.vertical-search-radius", 1.75D), 0.25D, 4.0D);
        double aimRadius = clamp(cfg.getDouble("interaction.obstructed-click-assist.aim-radius", 1.0D), 0.10D, 3.0D);

        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection();
        // A zero-length look vector cannot be normalized, so no target is chosen.
        if (direction.lengthSquared() <= 0.000001D) return null;
        direction.normalize();

        // An air click centers at most 2.5 blocks ahead of the eye; a block click centers on the
        // middle of the block.
        Location center = clicked == null ? eye.clone().add(direction.clone().multiply(Math.min(maxDistance, 2.5D)))
                : clicked.getLocation().add(0.5D, 0.5D, 0.5D);
        if (center.getWorld() == null || center.getWorld() != player.getWorld()) return null;
        // Rejects a center farther than maxDistance + 1 from the eye, compared squared: at the
        // default 4.5 that is 5.5 blocks, or 30.25.
        if (eye.distanceSquared(center) > (maxDistance + 1.0D) * (maxDistance + 1.0D)) return null;

        Entity best = null;
        double bestScore = Double.MAX_VALUE;

        // The radii are half-extents, so at the defaults the box is 3 blocks across and 3.5 tall
        // around the center.
        for (Entity entity : center.getWorld().getNearbyEntities(center, searchRadius, verticalRadius, searchRadius)) {
            if (!isTrackedCorpseEntity(entity)) continue;

            Location target = interactionTargetLocation(entity);
            if (target == null || target.getWorld() != player.getWorld()) continue;
            Vector toTarget = target.toVector().subtract(eye.toVector());
            double projected = toTarget.dot(direction);
            // The dot product with the unit look vector is the target's depth ahead of the eye.
            // Down to 0.25 behind the eye is tolerated, and the far limit is maxDistance + 0.75,
            // which is 5.25 at the default.
            if (projected < -0.25D || projected > maxDistance + 0.75D) continue;

            // The closest point on the ray is clamped to the eye for small negative depths;
            // aimDistance is how far the ray misses. Example: a target 3 blocks ahead and 0.4 to
            // the side gives 0.4, within the default 1.0.
            Vector closestPoint = eye.toVector().add(direction.clone().multiply(Math.max(0.0D, projected)));
            double aimDistance = target.toVector().distance(closestPoint);
            if (aimDistance > aimRadius) continue;

            // An air click has no block, so its score rests only on aim and depth.
            double obstructionDistanceSquared = clicked == null ? 0.0D : distanceSquaredToBlockCenter(target, clicked);
            // Example: a corpse 0.5 blocks from the block center, aimed 0.4 off at depth 3, scores
            // 0.25 + 0.14 + 0.03 = 0.42.
            double score = obstructionDistanceSquared + aimDistance * 0.35D + projected * 0.01D;
            if (score < bestScore) {
                bestScore = score;
                best = entity;
            }
        }

        return best;
    }

    /**
     * Uses the same root resolution as handleInteract, so only entities of a corpse the manager
     * tracks become assist candidates.
     */
    private boolean isTrackedCorpseEntity(Entity entity) {
        if (entity == null) return false;
        if (!PDCUtil.hasByte(entity, CorpsesPlugin.KEY_IS_CORPSE)) return false;

        UUID rootId = PDCUtil.getUUID(entity, CorpsesPlugin.KEY_CORPSE_ID);
        if (rootId == null) rootId = entity.getUniqueId();
        return corpseManager.byId(rootId) != null;
    }

    /**
     * The aim point is 0.6 above the root entity when that root is loaded and valid, otherwise 0.6
     * above the entity itself, so parts of a loaded corpse share one aim point.
     */
    private Location interactionTargetLocation(Entity entity) {
        if (entity == null) return null;

        UUID rootId = PDCUtil.getUUID(entity, CorpsesPlugin.KEY_CORPSE_ID);
        Entity root = rootId == null ? null : Bukkit.getEntity(rootId);
        if (root != null && root.isValid()) {
            return root.getLocation().clone().add(0.0D, 0.6D, 0.0D);
        }

        return entity.getLocation().clone().add(0.0D, 0.6D, 0.0D);
    }

    private double distanceSquaredToBlockCenter(Location location, Block block) {
        // Null input or different worlds give the largest value, which ranks the candidate last
        // rather than skipping it.
        if (location == null || block == null) return Double.MAX_VALUE;
        Location center = block.getLocation().add(0.5D, 0.5D, 0.5D);
        if (center.getWorld() != location.getWorld()) return Double.MAX_VALUE;
        return center.distanceSquared(location);
    }

    /**
     * Air and any solid or occluding block are never assist blocks. A non-empty materials list
     * then decides alone, by exact uppercase name. With no list, the block must be passable and
     * match the default foliage names; if the passable check throws, it is ignored.
     */
    private boolean isAssistBlock(Block block) {
        if (block == null) return false;

        Material type = block.getType();
        if (type == Material.AIR || type.isSolid() || type.isOccluding()) return false;

        String name = type.name().toUpperCase(Locale.ROOT);
        Set<String> configured = configuredAssistMaterials();
        if (!configured.isEmpty()) return configured.contains(name);

        try {
            if (!block.isPassable()) return false;
        } catch (Throwable ignored) {
        }

        return isDefaultSoftObstruction(name);
    }

    private Set<String> configuredAssistMaterials() {
        // The list is re-read from config on each call. Entries are trimmed and uppercased, and
        // null or blank entries are dropped, so " tall_grass " matches TALL_GRASS.
        List<String> raw = plugin.getConfig().getStringList("interaction.obstructed-click-assist.materials");
        Set<String> out = new HashSet<>();
        if (raw == null) return out;

        for (String value : raw) {
            if (value == null) continue;
            String normalized = value.trim().toUpperCase(Locale.ROOT);
            if (normalized.isEmpty()) continue;
            out.add(normalized);
        }
        return out;
    }

    private boolean isDefaultSoftObstruction(String materialName) {
        if (materialName == null || materialName.isBlank()) return false;

        // Decorative foliage that may sit in front of a corpse.
        if (materialName.contains("GRASS")) return true;
        if (materialName.contains("FERN")) return true;
        if (materialName.contains("BUSH")) return true;
        if (materialName.contains("VINE")) return true;
        if (materialName.contains("ROOTS")) return true;
        if (materialName.contains("SPROUTS")) return true;
        if (materialName.contains("FLOWER")) return true;
        if (materialName.contains("TULIP")) return true;

        // Flowers whose names contain none of the substrings above are listed by exact name.
        return switch (materialName) {
            case "DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET", "OXEYE_DAISY",
                 "CORNFLOWER", "LILY_OF_THE_VALLEY", "WITHER_ROSE", "SUNFLOWER", "LILAC",
                 "PEONY", "TORCHFLOWER", "PITCHER_PLANT", "GLOW_LICHEN" -> true;
            default -> false;
        };
    }

    /**
     * True only for a stamp less than 150 ms old: a stamp at 1000 is recent at now 1149, not at
     * 1150.
     */
    private boolean wasHandledRecently(UUID playerId) {
        if (playerId == null) return false;
        Long last = recentHandledClicks.get(playerId);
        if (last == null) return false;
        return System.currentTimeMillis() - last < 150L;
    }

    private void rememberHandledClick(UUID playerId) {
        if (playerId == null) return;
        recentHandledClicks.put(playerId, System.currentTimeMillis());
    }

    /**
     * NaN and both infinities map to min, positive infinity included.
     */
    private double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) return min;
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Result of evaluateLootAccess: allow carries the reason ok, and a null deny reason becomes
     * denied.
     */
    private record LootDecision(boolean allowed, String reason) {
        private static LootDecision allow() {
            return new LootDecision(true, "ok");
        }

        private static LootDecision deny(String reason) {
            return new LootDecision(false, reason == null ? "denied" : reason);
        }
    }
}
