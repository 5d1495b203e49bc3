package co.norlera.combatbodies.proxy;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.session.CombatSession;
import co.norlera.combatbodies.session.CombatSessionManager;
import co.norlera.combatbodies.util.InventorySnapshot;
import co.norlera.combatbodies.util.PDCKeys;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public final class ProxyService {

    private final CombatBodiesPlugin plugin;
    private final CombatSessionManager sessionManager;

    /**
     * Settings cached by reload; they change only when reload runs again.
     */
    private List<String> enabledWorlds;
    private EntityType proxyType;
    private double spawnYOffset;
    private long lifetimeMs;
    private boolean copyArmor;
    private boolean copyHandItems;

    public ProxyService(CombatBodiesPlugin plugin, CombatSessionManager sessionManager) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
        reload();
    }

    /**
     * The constructor calls this once, so the cached settings exist before any spawn.
     */
    public void reload() {
        FileConfiguration cfg = plugin.getConfig();
        this.enabledWorlds = cfg.getStringList("worlds-enabled");

        String typeName = cfg.getString("proxy.entity-type", "ZOMBIE");
        // Unknown names and non-living types keep ZOMBIE, since spawnProxyForLogout only keeps
        // living spawns.
        EntityType chosen = EntityType.ZOMBIE;
        try {
            EntityType t = EntityType.valueOf(typeName.toUpperCase());
            if (t.isAlive()) chosen = t;
        } catch (IllegalArgumentException ignored) {
        }
        this.proxyType = chosen;

        this.spawnYOffset = cfg.getDouble("proxy.spawn-y-offset", 0.0);

        long seconds = cfg.getLong("proxy.lifetime-seconds", 60L);
        // Negative values become 0, which disables the timeout; e.g. 60 seconds gives 60000 ms.
        this.lifetimeMs = Math.max(0L, seconds) * 1000L;

        this.copyArmor = cfg.getBoolean("proxy.copy-armor", true);
        this.copyHandItems = cfg.getBoolean("proxy.copy-hand-items", true);
    }

    /**
     * An empty worlds-enabled list enables every world; otherwise the world name must match
     * exactly.
     */
    public boolean isWorldEnabled(World world) {
        return enabledWorlds.isEmpty() || enabledWorlds.contains(world.getName());
    }

    /**
     * Returns null when the world is disabled or the spawn fails, otherwise the session that owns
     * the proxy.
     */
    public CombatSession spawnProxyForLogout(Player player, InventorySnapshot snapshot) {
        if (!isWorldEnabled(player.getWorld())) return null;

        UUID playerId = player.getUniqueId();
        CombatSession existing = sessionManager.getSession(playerId);

        // An ACTIVE session that already has a proxy is returned unchanged, so repeated calls do
        // not stack mobs.
        if (existing != null
                && existing.getState() == CombatSession.State.ACTIVE
                && existing.getProxyEntityId() != null) {
            if (plugin.getConfig().getBoolean("debug.log-proxy-spawns", true)) {
                plugin.getLogger().warning("[CombatBodies] Tried to spawn a second proxy for "
                        + player.getName() + " but one already exists; skipping.");
            }
            return existing;
        }

        CombatSession session;
        // An ACTIVE session without a proxy is reused; any other state, or no session, starts a
        // new one with the configured lifetime.
        if (existing != null && existing.getState() == CombatSession.State.ACTIVE) {
            session = existing;
        } else {
            session = sessionManager.startSessionOnLogout(player, snapshot, lifetimeMs);
        }

        Location loc = player.getLocation().clone();
        loc.setY(loc.getY() + spawnYOffset);

        World world = loc.getWorld();
        if (world == null) return null;

        Entity entity = world.spawnEntity(loc, proxyType);
        // Only a living entity can carry the equipment and tags below; anything else is removed
        // and null is returned.
        if (!(entity instanceof LivingEntity proxy)) {
            entity.remove();
            return null;
        }

        // Keeps the proxy from despawning when no player is near and puts out any fire it spawned
        // with.
        proxy.setRemoveWhenFarAway(false);
        proxy.setFireTicks(0);

        // AI and item pickup are turned off so the proxy stands still and gains no items; if
        // either call fails, the failure is ignored.
        try { proxy.setAI(false); } catch (Throwable ignored) {}
        try { proxy.setCanPickupItems(false); } catch (Throwable ignored) {}

        if (plugin.getConfig().getBoolean("proxy.nameplate.enabled", true)) {
            String format = plugin.getConfig().getString("proxy.nameplate.format", "{player} [LOGGED OUT]");
            // {player} is replaced with the player's name, so the default gives "<name> [LOGGED
            // OUT]".
            format = format.replace("{player}", player.getName());
            proxy.setCustomName(format);
            proxy.setCustomNameVisible(true);
        }

        EntityEquipment eq = proxy.getEquipment();
        if (eq != null) {
            if (copyArmor) {
                ItemStack[] armor = player.getInventory().getArmorContents();
                // Each armour piece is cloned so the proxy wears copies, not the player's own
                // stacks; null slots stay empty.
                ItemStack[] armorClones = new ItemStack[armor.length];
                for (int i = 0; i < armor.length; i++) {
                    armorClones[i] = (armor[i] == null) ? null : armor[i].clone();
                }
                eq.setArmorContents(armorClones);
            }

            if (copyHandItems) {
                ItemStack main = player.getInventory().getItemInMainHand();
                ItemStack off = player.getInventory().getItemInOffHand();
                eq.setItemInMainHand(main == null ? null : main.clone());
                eq.setItemInOffHand(off == null ? null : off.clone());
            }

            // Zero drop chances keep the copied gear from dropping when the proxy dies.
            eq.setBootsDropChance(0f);
            eq.setLeggingsDropChance(0f);
            eq.setChestplateDropChance(0f);
            eq.setHelmetDropChance(0f);
            eq.setItemInMainHandDropChance(0f);
            eq.setItemInOffHandDropChance(0f);
        }

        // These tags are how the scans in the cleanup methods recognise a proxy and its owner.
        PersistentDataContainer pdc = proxy.getPersistentDataContainer();
        PDCKeys.markProxy(pdc);
        PDCKeys.setOwnerId(pdc, player.getUniqueId());
        PDCKeys.setSessionId(pdc, session.getSessionId());

        // The entity id and spawn time are recorded on the session so the timeout can find the
        // proxy by id first.
        session.setProxyEntityId(proxy.getUniqueId());
        session.setProxySpawnAtMs(System.currentTimeMillis());

        // Remember the chunk for timeout cleanup
        session.setProxyWorldName(proxy.getWorld().getName());
        var chunk = proxy.getLocation().getChunk();
        session.setProxyChunkX(chunk.getX());
        session.setProxyChunkZ(chunk.getZ());

        if (lifetimeMs > 0L) {
            // Milliseconds become ticks at 50 ms per tick, e.g. 60000 ms gives 1200 ticks; at
            // least one tick is used.
            long ticks = lifetimeMs / 50L;
            if (ticks <= 0L) ticks = 1L;
            // The session id is captured so a timer from an older session does nothing once a
            // newer session has replaced it.
            UUID sessionId = session.getSessionId();

            Bukkit.getScheduler().runTaskLater(
                    plugin.owningPlugin(),
                    () -> handleProxyTimeout(playerId, sessionId),
                    ticks
            );
        }

        if (plugin.getConfig().getBoolean("debug.log-proxy-spawns", true)) {
            plugin.getLogger().info("[CombatBodies] Spawned proxy for " + player.getName()
                    + " at " + formatLocation(loc)
                    + " (lifetime " + (lifetimeMs / 1000L) + "s)");
        }

        return session;
    }

    /**
     * Timeout cleanup that wipes duplicates/strays:
     * 1) Try proxyEntityId directly (if loaded)
     * 2) Remove any loaded proxies owned by the player (full world scan)
     * 3) Optionally force-load the recorded proxy chunk + radius chunks and clear again, then unload
     */
    private void handleProxyTimeout(UUID playerId, UUID sessionId) {
        // Runs only for the session that scheduled it and only while that session is still ACTIVE;
        // a missing, replaced or ended session leaves everything alone.
        CombatSession session = sessionManager.getSession(playerId);
        if (session == null) return;
        if (!session.getSessionId().equals(sessionId)) return;
        if (session.getState() != CombatSession.State.ACTIVE) return;

        session.setState(CombatSession.State.SAFE);

        int removed = 0;

        // 1) If the proxy entity is loaded, remove by ID directly.
        UUID proxyId = session.getProxyEntityId();
        if (proxyId != null) {
            // Bukkit.getEntity returns null when no loaded entity has this id, leaving the later
            // passes to find the proxy; a living entity gets the cloud effect, any other one is
            // removed plainly.
            Entity e = Bukkit.getEntity(proxyId);
            if (e instanceof LivingEntity) {
                removed += removeWithCloud((LivingEntity) e, true);
            } else if (e != null) {
                e.remove();
                removed++;
            }
        }

        // 2) Full-world scan for any loaded proxies owned by this player.
        removed += removeOwnerProxiesLoaded(playerId, true);

        // 3) Optional forced chunk clean (chunk stored at spawn time).
        FileConfiguration cfg = plugin.getConfig();
        boolean forceLoad = cfg.getBoolean("proxy.timeout-cleanup.force-load-chunk", true);
        // Negative radii are clamped to 0, which covers only the recorded chunk.
        int radius = Math.max(0, cfg.getInt("proxy.timeout-cleanup.force-load-radius-chunks", 0));
        boolean unloadAfter = cfg.getBoolean("proxy.timeout-cleanup.unload-after", true);

        if (forceLoad) {
            removed += forceLoadAndRemoveOwnerProxies(session, radius, unloadAfter, true);
        }

        // The proxy id is cleared after cleanup, so the session no longer points at a removed
        // entity.
        session.setProxyEntityId(null);

        if (plugin.getConfig().getBoolean("debug.log-proxy-timeout-removals", true)) {
            plugin.getLogger().info("[CombatBodies] Proxy timeout cleanup for " + session.getPlayerName()
                    + " removed=" + removed
                    + " (chunk=" + session.getProxyWorldName() + "@" + session.getProxyChunkX() + "," + session.getProxyChunkZ()
                    + ", forceLoad=" + forceLoad + ", radius=" + radius + ")");
        }
    }

    /**
     * Counts removals of loaded living entities in every world that carry the proxy tag and this
     * owner's UUID.
     */
    private int removeOwnerProxiesLoaded(UUID ownerId, boolean cloudParticles) {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (!(e instanceof LivingEntity le)) continue;
                if (!PDCKeys.isProxy(le.getPersistentDataContainer())) continue;

                UUID owner = PDCKeys.getOwnerId(le.getPersistentDataContainer());
                if (owner == null || !owner.equals(ownerId)) continue;

                removed += removeWithCloud(le, cloudParticles);
            }
        }
        return removed;
    }

    /**
     * Covers a square of (2 × radius + 1)² chunks around the recorded chunk, e.g. radius 1 means 9
     * chunks. Returns 0 without loading anything if no world name was recorded or that world is
     * not loaded.
     */
    private int forceLoadAndRemoveOwnerProxies(CombatSession session, int radiusChunks, boolean unloadAfter, boolean cloudParticles) {
        String worldName = session.getProxyWorldName();
        if (worldName == null) return 0;

        World world = Bukkit.getWorld(worldName);
        if (world == null) return 0;

        int baseCx = session.getProxyChunkX();
        int baseCz = session.getProxyChunkZ();

        UUID ownerId = session.getPlayerId();
        int removed = 0;

        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                int cx = baseCx + dx;
                int cz = baseCz + dz;

                boolean wasLoaded = world.isChunkLoaded(cx, cz);
                // With generate set to false, chunks that were never generated are not created,
                // and they are skipped.
                if (!wasLoaded && !world.loadChunk(cx, cz, false)) continue;

                Chunk chunk = world.getChunkAt(cx, cz);
                for (Entity e : chunk.getEntities()) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (!PDCKeys.isProxy(le.getPersistentDataContainer())) continue;

                    UUID owner = PDCKeys.getOwnerId(le.getPersistentDataContainer());
                    if (owner == null || !owner.equals(ownerId)) continue;

                    removed += removeWithCloud(le, cloudParticles);
                }

                // Only chunks this method loaded are asked to unload, so chunks that were already
                // loaded stay loaded.
                if (unloadAfter && !wasLoaded) {
                    world.unloadChunkRequest(cx, cz);
                }
            }
        }

        return removed;
    }

    /**
     * Always counts as one removal; the cloud puff appears half a block above the entity's feet.
     */
    private int removeWithCloud(LivingEntity le, boolean cloudParticles) {
        Location loc = le.getLocation().clone().add(0, 0.5, 0);
        if (cloudParticles && loc.getWorld() != null) {
            loc.getWorld().spawnParticle(Particle.CLOUD, loc, 40, 0.4, 0.4, 0.4, 0.02);
        }
        le.remove();
        return 1;
    }

    /**
     * Removes every tagged proxy in loaded worlds whatever its owner or session, clearing its
     * equipment first, with no particles and no session updates.
     */
    public void cleanUpStrayProxies() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (!(e instanceof LivingEntity le)) continue;
                if (!PDCKeys.isProxy(le.getPersistentDataContainer())) continue;

                EntityEquipment eq = le.getEquipment();
                if (eq != null) eq.clear();

                le.remove();
            }
        }
    }

    /**
     * Formats with one decimal place, e.g. world(10.0, 64.5, -3.2); a missing world prints null.
     */
    private String formatLocation(Location loc) {
        return String.format("%s(%.1f, %.1f, %.1f)",
                loc.getWorld() != null ? loc.getWorld().getName() : "null",
                loc.getX(), loc.getY(), loc.getZ());
    }
}
