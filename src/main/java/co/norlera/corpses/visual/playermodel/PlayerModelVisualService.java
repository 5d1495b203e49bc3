/*
 * Draws each corpse as a fake player body that exists only in packets, sent through ProtocolLib to
 * online players in the corpse's world. The models map holds one Model per corpse, and
 * entityToCorpse maps each fake entity id back to its corpse. A USE_ENTITY packet listener uses
 * that reverse map to cancel clicks on the fake body and open the corpse inventory on the main
 * thread. enable must run first, because every public entry point returns early while available is
 * false. A spawn sends player-info add, spawn, pose, head rotation and equipment, and 20 ticks
 * later removes the player-info entry; join, re-render, move, despawn and disable resend or
 * destroy those packets.
 */
package co.norlera.corpses.visual.playermodel;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.model.Corpse;
import co.norlera.corpses.util.CorpseKeys;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedRemoteChatSessionData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Serves as both the Bukkit listener for join events and the player-model visual backend; all
 * packet work goes through the protocol field, so methods that send anything only make sense
 * between enable and disable.
 */
public final class PlayerModelVisualService implements Listener, PlayerModelVisuals {
    private final CorpsesPlugin plugin;

    /**
     * Set by enable and cleared by disable; every sender dereferences it without a null check, so
     * senders are only reached after the available checks in the public methods.
     */
    private ProtocolManager protocol;
    /**
     * True only after enable obtained a protocol manager; each public method tests it first, and
     * disable clears it last so its own despawn calls still run.
     */
    private boolean available;

    /**
     * Holds the outcome of the last sanity check, or true when the check is OFF; volatile so a
     * reader on another thread sees the value enable wrote.
     */
    private volatile boolean packetStructuresOk = true;
    /**
     * Exception class and message from the failed check, appended to the startup warning; null
     * when the check passed or was skipped.
     */
    private volatile String lastSanityFailure;

    /**
     * Kept so disable can remove this exact listener instance from ProtocolLib.
     */
    private PacketAdapter useEntityListener;

    /**
     * Fake entity ids are handed out by counting down from this value, so the first id issued is
     * -900001, the next -900002, and so on.
     */
    private final AtomicInteger entityIdCounter = new AtomicInteger(-900000);
    /**
     * Read on the packet thread by the USE_ENTITY listener and written on the main thread, hence a
     * concurrent map; an entry exists only once spawnNow has assigned an id.
     */
    private final Map<Integer, UUID> entityToCorpse = new ConcurrentHashMap<>();
    /**
     * Keyed by corpse id; an entry is added before the body is shown, so a second
     * spawnWhenGrounded for the same corpse is ignored.
     */
    private final Map<UUID, Model> models = new ConcurrentHashMap<>();

    /**
     * Each warned flag is set the first time its warning is logged, so each message appears at
     * most once, and only when debug.log-spawns is enabled.
     */
    private boolean warnedMissingPlayerInfo;
    private boolean warnedMissingSpawnPlayer;
    private boolean warnedSpawnEntityType;
    private boolean warnedPlayerInfoDataCtor;

    /**
     * Stores the plugin only; no hook or listener exists until enable is called.
     */
    public PlayerModelVisualService(CorpsesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean isPacketStructuresOk() {
        return packetStructuresOk;
    }

    /**
     * Registers nothing when ProtocolLib is absent or disabled, leaving available false so all
     * later calls are no-ops; a failure to fetch the protocol manager ends the same way, with a
     * warning.
     */
    @Override
    public void enable() {
        Plugin proto = Bukkit.getPluginManager().getPlugin("ProtocolLib");
        if (proto == null || !proto.isEnabled()) {
            available = false;
            return;
        }

        // ProtocolLib may be present but fail to initialize.
        try {
            protocol = ProtocolLibrary.getProtocolManager();
            available = (protocol != null);
        } catch (Throwable t) {
            available = false;
            plugin.getLogger().warning("ProtocolLib detected, but could not be initialized. Player-model visuals will be disabled.");
            return;
        }

        // Optional packet sanity check to avoid hard-disabling ProtocolLib on broken structures.
        // Modes:
        // - OFF: skip sanity-check
        // - LENIENT: warn but continue (still a success), caller may fall back at runtime
        // - STRICT: warn that a fallback visual will be forced
        final String mode = String.valueOf(plugin.getConfig().getString("visuals.player-model.sanity-check", "LENIENT")).trim().toUpperCase();
        // STRICT and LENIENT differ only in the message logged here; the sanity result is stored
        // in packetStructuresOk for callers to act on.
        if (!"OFF".equals(mode)) {
            boolean ok = sanityCheck();
            packetStructuresOk = ok;
            if (!ok) {
                // Empty when no failure text was recorded, otherwise " (IllegalStateException:
                // ...)" style text built from lastSanityFailure.
                String detail = (lastSanityFailure == null || lastSanityFailure.isBlank()) ? "" : (" (" + lastSanityFailure + ")");
                if ("STRICT".equals(mode)) {
                    plugin.getLogger().warning("[DeadBody] Player-model visuals: ProtocolLib is present, but packet structures failed sanity-check" + detail + ". STRICT mode will force a fallback visual unless you set sanity-check to LENIENT/OFF.");
                } else {
                    plugin.getLogger().warning("[DeadBody] Player-model visuals: ProtocolLib is present, but packet structures failed sanity-check" + detail + ". Continuing in LENIENT mode.");
                }
            }
        } else {
            packetStructuresOk = true;
            lastSanityFailure = null;
        }

        // Needed so onJoin receives join events and can show existing bodies to newcomers.
        Bukkit.getPluginManager().registerEvents(this, plugin.owningPlugin());

        // The first integer of a USE_ENTITY packet is the clicked entity id; clicks on ids not in
        // entityToCorpse pass through untouched, while clicks on a fake body are cancelled so the
        // server does not process them.
        useEntityListener = new PacketAdapter(plugin.owningPlugin(), ListenerPriority.NORMAL, PacketType.Play.Client.USE_ENTITY) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                try {
                    int entityId = event.getPacket().getIntegers().read(0);
                    UUID corpseId = entityToCorpse.get(entityId);
                    if (corpseId == null) {
                        return;
                    }
                    event.setCancelled(true);
                    // The packet arrives off the main thread; the corpse is opened on it.
                    Player player = event.getPlayer();
                    // The player is captured from the event before scheduling so the main-thread
                    // task opens the inventory for the same clicker.
                    Bukkit.getScheduler().runTask(plugin.owningPlugin(), () -> handleInteract(player, corpseId));
                } catch (Throwable ignored) {
                    // Never let a packet exception escape the listener.
                }
            }
        };
        protocol.addPacketListener(useEntityListener);

        plugin.getLogger().info("[DeadBody] Player-model visuals: ProtocolLib hook enabled.");
    }

    /**
     * Builds packets without sending them. Player-info failures are swallowed and never change the
     * result; it returns true once a spawn-player type resolves and its packet is created,
     * otherwise true once a SPAWN_ENTITY packet is created, and false only when that creation or
     * anything outside the inner blocks throws.
     */
    private boolean sanityCheck() {
        lastSanityFailure = null;
        try {
            if (protocol == null) {
                lastSanityFailure = "protocol manager null";
                return false;
            }

            // Try to create (but never send) a packet per structure we depend on.
            // If ProtocolLib has broken field mappings, this may throw.
            try {
                // The first listed name that exists on this ProtocolLib build is used; if neither
                // exists the player-info probe is skipped.
                PacketType infoType = resolveServerPacketType("PLAYER_INFO_UPDATE", "PLAYER_INFO");
                if (infoType != null) {
                    PacketContainer info = protocol.createPacket(infoType);
                    try {
                        info.getPlayerInfoActions().write(0, EnumSet.of(EnumWrappers.PlayerInfoAction.ADD_PLAYER));
                    } catch (Throwable ignored) {
                        try {
                            info.getPlayerInfoAction().write(0, EnumWrappers.PlayerInfoAction.ADD_PLAYER);
                        } catch (Throwable ignored2) {
                        }
                    }
                    // A throwaway profile with a random UUID, used only to exercise the
                    // PlayerInfoData builder.
                    WrappedGameProfile gp = new WrappedGameProfile(UUID.randomUUID(), "DeadBody");
                    PlayerInfoData pid = safeBuildPlayerInfoData(gp);
                    if (pid != null) {
                        List<PlayerInfoData> data = Collections.singletonList(pid);
                        try {
                            info.getPlayerInfoDataLists().write(0, data);
                        } catch (Throwable ignored) {
                            try {
                                info.getPlayerInfoDataLists().write(1, data);
                            } catch (Throwable ignored2) {
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // SPAWN_PLAYER may be missing on some versions; treat it as optional, not fatal.
            try {
                PacketType spawnPlayer = resolveServerPacketType("SPAWN_PLAYER", "NAMED_ENTITY_SPAWN", "ADD_PLAYER");
                if (spawnPlayer != null) {
                    PacketContainer sp = protocol.createPacket(spawnPlayer);
                    try {
                        sp.getModifier().writeDefaults();
                    } catch (Throwable ignored) {
                    }
                    try {
                        sp.getIntegers().write(0, -42);
                    } catch (Throwable ignored) {
                    }
                    try {
                        sp.getUUIDs().write(0, UUID.randomUUID());
                    } catch (Throwable ignored) {
                    }
                    // Returning here means SPAWN_ENTITY is not probed when a spawn-player packet
                    // type exists.
                    return true;
                }
            } catch (Throwable ignored) {
            }

            try {
                PacketContainer spawn = protocol.createPacket(PacketType.Play.Server.SPAWN_ENTITY);
                // If ProtocolLib emits an incompatible modifier set for SPAWN_ENTITY, try to compensate.
                try {
                    spawn.getModifier().writeDefaults();
                } catch (Throwable ignored) {
                }
                try {
                    spawn.getIntegers().write(0, -42);
                } catch (Throwable ignored) {
                }
                try {
                    spawn.getUUIDs().write(0, UUID.randomUUID());
                } catch (Throwable ignored) {
                }
                // Validate SPAWN_ENTITY "type" field is writeable (Bukkit EntityType or raw NMS EntityType).
                try {
                    ensureSpawnEntityTypePlayer(spawn);
                } catch (Throwable ignored) {
                }
                return true;
            } catch (Throwable t) {
                // Only a failure to create the SPAWN_ENTITY packet reaches this catch; failed
                // field writes are swallowed inside it.
                lastSanityFailure = t.getClass().getSimpleName() + ": " + t.getMessage();
                return false;
            }
        } catch (Throwable t) {
            lastSanityFailure = t.getClass().getSimpleName() + ": " + t.getMessage();
            return false;
        }
    }

    /**
     * Order matters: the click listener goes first so no new interactions map to corpses, and the
     * model loop runs before available is cleared because despawn returns early once it is false.
     */
    @Override
    public void disable() {
        if (!available) {
            return;
        }
        try {
            if (useEntityListener != null) {
                protocol.removePacketListener(useEntityListener);
                useEntityListener = null;
            }
        } catch (Throwable ignored) {
        }

        try {
            HandlerList.unregisterAll(this);
        } catch (Throwable ignored) {
        }

        // Iterates over a copy because despawn removes entries from models during the loop.
        for (UUID corpseId : new ArrayList<>(models.keySet())) {
            despawn(corpseId);
        }
        // Clears anything a failing despawn left behind so a later enable starts empty.
        models.clear();
        entityToCorpse.clear();

        available = false;
        protocol = null;
    }

    /**
     * Equipment and skin profile are captured now, at death, so later changes to the dead player
     * do not alter the body; nothing happens without ProtocolLib, a valid anchor or a dead player,
     * or when a model for this corpse exists.
     */
    @Override
    public void spawnWhenGrounded(UUID corpseId, ArmorStand anchor, Player deadPlayer) {
        if (!available || deadPlayer == null || anchor == null || !anchor.isValid()) {
            return;
        }
        if (models.containsKey(corpseId)) {
            return;
        }

        EquipmentSnapshot equipment = EquipmentSnapshot.capture(deadPlayer, plugin);

        // A fresh UUID keeps the fake profile separate from the dead player's own; it is the key
        // used for the player-info add and every later remove.
        UUID npcUuid = UUID.randomUUID();
        WrappedGameProfile profile = buildProfile(npcUuid, deadPlayer);
        EnumWrappers.EntityPose pose = readConfiguredPose(anchor);

        Model model = new Model(corpseId, profile, equipment, pose);
        // Stored before any spawn so a repeat call returns at the containsKey check and
        // ensureRendered can find the model even while it waits for landing.
        models.put(corpseId, model);

        // If already grounded, spawn immediately.
        if (isGrounded(anchor)) {
            spawnNow(anchor, model);
            return;
        }

        // Otherwise wait until grounded.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!available) {
                    cancel();
                    return;
                }
                if (!anchor.isValid()) {
                    // No entity id was assigned yet, so removing the map entry is all the cleanup
                    // needed.
                    models.remove(corpseId);
                    cancel();
                    return;
                }
                if (isGrounded(anchor)) {
                    spawnNow(anchor, model);
                    cancel();
                }
            }
        }.runTaskTimer(plugin.owningPlugin(), 1L, 1L);
    }

    /**
     * The entity mapping is removed before the packets go out, so clicks stop resolving at once;
     * only viewers in the spawn world are sent destroy and player-info remove.
     */
    @Override
    public void despawn(UUID corpseId) {
        if (!available) {
            return;
        }
        Model model = models.remove(corpseId);
        if (model == null) {
            return;
        }
        entityToCorpse.remove(model.entityId);

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            try {
                if (model.spawnLocation != null && !Objects.equals(viewer.getWorld(), model.spawnLocation.getWorld())) {
                    continue;
                }
                sendDestroy(viewer, model.entityId);
                // The player-info remove also covers a despawn that comes before the delayed
                // 20-tick removal has run.
                sendPlayerInfoRemove(viewer, model.profile.getUUID());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Unlike moveRendered this does not require an assigned entity id, and it fully respawns the
     * body per viewer, which is what a change of world needs. For a move from world A to B,
     * viewers in A get destroy and remove, viewers in B get a fresh spawn; within one world each
     * viewer gets both.
     */
    @Override
    public void ensureRendered(UUID corpseId, ArmorStand anchor) {
        if (!available || corpseId == null || anchor == null || !anchor.isValid()) {
            return;
        }
        Model model = models.get(corpseId);
        if (model == null) {
            return;
        }

        // Re-render the visual model at the corpse anchor's current location.
        Location loc = anchor.getLocation().clone();
        // Only the anchor's yaw carries over; the fake body is always sent with zero pitch.
        loc.setPitch(0f);

        // On a first render there is no previous location, so the new one stands in and viewers
        // there get a destroy before the spawn.
        Location old = (model.spawnLocation == null) ? loc : model.spawnLocation.clone();
        model.spawnLocation = loc.clone();

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            try {
                // Despawn at the old location/world.
                if (old.getWorld() != null && Objects.equals(viewer.getWorld(), old.getWorld())) {
                    sendDestroy(viewer, model.entityId);
                    sendPlayerInfoRemove(viewer, model.profile.getUUID());
                }

                // Spawn at the new location/world.
                if (Objects.equals(viewer.getWorld(), loc.getWorld())) {
                    spawnFor(viewer, model);
                }
            } catch (Throwable ignored) {
            }
        }

        // Remove the tab-list entry shortly after spawn so the tab list doesn't get spammed with corpses.
        Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), () -> {
            if (!available) {
                return;
            }
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (!Objects.equals(viewer.getWorld(), loc.getWorld())) {
                    continue;
                }
                try {
                    sendPlayerInfoRemove(viewer, model.profile.getUUID());
                } catch (Throwable ignored) {
                }
            }
        }, 20L);
    }

    /**
     * Needs a spawned model, since entityId -1 means no body exists yet; sends teleport and head
     * rotation only, with no player-info packets, and viewers in other worlds get nothing.
     */
    @Override
    public void moveRendered(UUID corpseId, Location location) {
        if (!available || corpseId == null || location == null || location.getWorld() == null) {
            return;
        }
        Model model = models.get(corpseId);
        // An unspawned model has nothing on clients to move, so the call is ignored.
        if (model == null || model.entityId == -1) {
            return;
        }

        Location loc = location.clone();
        loc.setPitch(0f);
        // Updated even before the packets go out so later joins and despawns use the new world and
        // position.
        model.spawnLocation = loc.clone();

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!Objects.equals(viewer.getWorld(), loc.getWorld())) {
                continue;
            }
            try {
                // Avoid destroy/spawn spam; keep the same fake entity and just teleport it.
                sendEntityTeleport(viewer, model.entityId, loc);
                sendHeadRotation(viewer, model.entityId, loc);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Runs for every join while available, including joins that happen while some corpses are
     * still waiting to land; those have no spawnLocation and are skipped.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!available) {
            return;
        }
        Player viewer = event.getPlayer();
        // Only models already rendered in the joining player's world are sent. The player-info
        // entries added here are removed shortly after, as on spawn.
        List<UUID> sent = new ArrayList<>();
        // A failure for one model is swallowed so the other bodies are still sent.
        for (Model model : models.values()) {
            try {
                if (model.spawnLocation == null || !Objects.equals(viewer.getWorld(), model.spawnLocation.getWorld())) {
                    continue;
                }
                spawnFor(viewer, model);
                sent.add(model.profile.getUUID());
            } catch (Throwable ignored) {
            }
        }
        // Only the UUIDs actually sent are removed, and only for the joining player.
        Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), () -> {
            for (UUID uuid : sent) {
                try {
                    sendPlayerInfoRemove(viewer, uuid);
                } catch (Throwable ignored) {
                }
            }
        }, 20L);
    }

    /**
     * Runs on the main thread via the scheduler; every refusal returns silently, in this order:
     * unknown corpse, no container, someone else viewing, anchor missing, unlock delay, not
     * landed, loot rules.
     */
    private void handleInteract(Player player, UUID corpseId) {
        Corpse corpse = plugin.getCorpseManager().byId(corpseId);
        if (corpse == null) {
            return;
        }

        Inventory inv = corpse.getContainer();
        if (inv == null) {
            return;
        }

        // Shared inventory rule: if anyone else has it open, block.
        if (inv.getViewers().stream().anyMatch(v -> !v.getUniqueId().equals(player.getUniqueId()))) {
            return;
        }

        // The corpse id doubles as the anchor armour stand's entity UUID, which is why it is
        // looked up as an entity here.
        Entity root = Bukkit.getEntity(corpseId);
        if (!(root instanceof ArmorStand anchor)) {
            return;
        }

        // Locks: unlock-delay / require-landed
        try {
            // unlockAt is compared with wall-clock milliseconds; with unlockAt equal to now plus
            // 3000 the click is refused for the next three seconds.
            long now = System.currentTimeMillis();
            Long unlockAt = anchor.getPersistentDataContainer().get(co.norlera.corpses.util.CorpseKeys.KEY_UNLOCK_AT, PersistentDataType.LONG);
            if (unlockAt != null && unlockAt > now) {
                return;
            }
            // Defaults to true when the config key is absent; a stored flag decides when present,
            // and only without it does the gravity setting of the anchor decide.
            if (plugin.getConfig().getBoolean("interaction.require-grounded", true)) {
                // Prefer the explicit grounded flag; gravity isn't a reliable proxy.
                Byte grounded = anchor.getPersistentDataContainer().get(co.norlera.corpses.util.CorpseKeys.KEY_GROUNDED, PersistentDataType.BYTE);
                if (grounded != null) {
                    if (grounded != (byte) 1) {
                        return;
                    }
                } else {
                    if (anchor.hasGravity()) {
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // The same loot-access rules as a click on the armour stand.
        if (plugin.getInteractListener().refuseLoot(player, corpse)) {
            return;
        }

        player.openInventory(inv);
    }

    /**
     * Only a stored byte of 1 means landed; a missing flag or any other value reads as not
     * grounded.
     */
    private boolean isGrounded(ArmorStand anchor) {
        PersistentDataContainer pdc = anchor.getPersistentDataContainer();
        Byte grounded = pdc.get(CorpseKeys.KEY_GROUNDED, PersistentDataType.BYTE);
        return grounded != null && grounded == (byte) 1;
    }

    /**
     * Assigns the fake entity id once per model and registers it for click lookup, so a repeated
     * call reuses the same id instead of leaving an old one mapped.
     */
    private void spawnNow(ArmorStand anchor, Model model) {
        if (!available) {
            return;
        }
        if (model.entityId == -1) {
            model.entityId = nextEntityId();
            entityToCorpse.put(model.entityId, model.corpseId);
        }

        Location loc = anchor.getLocation().clone();
        loc.setPitch(0f);
        model.spawnLocation = loc.clone();

        // Only viewers in the anchor's world are sent the body; a failure for one viewer does not
        // stop the rest.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!Objects.equals(viewer.getWorld(), loc.getWorld())) {
                continue;
            }
            try {
                spawnFor(viewer, model);
            } catch (Throwable ignored) {
            }
        }

        // Remove the tab-list entry shortly after spawn so the tab list doesn't get spammed with corpses.
        Bukkit.getScheduler().runTaskLater(plugin.owningPlugin(), () -> {
            if (!available) {
                return;
            }
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (!Objects.equals(viewer.getWorld(), loc.getWorld())) {
                    continue;
                }
                try {
                    sendPlayerInfoRemove(viewer, model.profile.getUUID());
                } catch (Throwable ignored) {
                }
            }
        }, 20L);
    }

    /**
     * The player-info add goes first and the spawn reuses the profile UUID, so the client can
     * match the new entity to that profile's name and skin; pose, head rotation and equipment all
     * target the entity id and so follow the spawn. Exceptions from these senders reach the
     * caller, which catches them.
     */
    private void spawnFor(Player viewer, Model model) {
        sendPlayerInfoAdd(viewer, model.profile);
        sendSpawnPlayer(viewer, model.entityId, model.profile.getUUID(), model.spawnLocation);
        sendPoseMetadata(viewer, model.entityId, model.pose);
        sendHeadRotation(viewer, model.entityId, model.spawnLocation);
        sendEquipment(viewer, model.entityId, model.equipment);
    }

    /**
     * Any failure while resolving or cloning the real profile falls through to a name-only
     * profile, so a body is always produced.
     */
    private WrappedGameProfile buildProfile(UUID npcUuid, Player deadPlayer) {
        // Copy the dead player's skin textures onto a new GameProfile carrying the fake entity's UUID,
        // so the fake entity renders the correct skin.
        try {
            Object baseHandle = resolveGameProfileHandle(deadPlayer);
            Object cloned = cloneGameProfileWithTextures(baseHandle, npcUuid, deadPlayer.getName());
            if (cloned != null) {
                return WrappedGameProfile.fromHandle(cloned);
            }
        } catch (Throwable ignored) {
        }

        // Final fallback: at least render the correct name (skin may be default).
        return new WrappedGameProfile(npcUuid, deadPlayer.getName());
    }

    /**
     * Tries ProtocolLib's own extraction first, then the server player's profile getter by
     * reflection, then a scan for a GameProfile-typed field; returns null when all fail.
     */
    private Object resolveGameProfileHandle(Player player) {
        if (player == null) {
            return null;
        }

        // First: let ProtocolLib extract it (works for supported mappings, not all)
        try {
            WrappedGameProfile wp = WrappedGameProfile.fromPlayer(player);
            if (wp != null) {
                Object h = wp.getHandle();
                if (h != null) {
                    return h;
                }
            }
        } catch (Throwable ignored) {
        }

        // Second: reflect NMS ServerPlayer#getGameProfile / getProfile
        try {
            Object craftPlayer = player; // CraftPlayer implements Player
            Method getHandle = craftPlayer.getClass().getMethod("getHandle");
            Object serverPlayer = getHandle.invoke(craftPlayer);
            if (serverPlayer == null) {
                return null;
            }

            // Common mapped method names across versions
            for (String m : new String[]{"getGameProfile", "getProfile"}) {
                try {
                    Method gm = serverPlayer.getClass().getMethod(m);
                    Object gp = gm.invoke(serverPlayer);
                    if (gp != null) {
                        return gp;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }

            // Field fallback
            for (Field f : serverPlayer.getClass().getDeclaredFields()) {
                if ("com.mojang.authlib.GameProfile".equals(f.getType().getName())) {
                    f.setAccessible(true);
                    Object gp = f.get(serverPlayer);
                    if (gp != null) {
                        return gp;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Loads GameProfile through the base profile's class loader so the clone's class matches the
     * server's, then copies its textures; if either property map cannot be read the clone is
     * returned with name and UUID only, and any exception gives null.
     */
    private Object cloneGameProfileWithTextures(Object baseGameProfile, UUID newUuid, String newName) {
        if (baseGameProfile == null || newUuid == null || newName == null) {
            return null;
        }
        try {
            ClassLoader cl = baseGameProfile.getClass().getClassLoader();
            Class<?> gpClass = Class.forName("com.mojang.authlib.GameProfile", false, cl);
            Constructor<?> ctor = gpClass.getConstructor(UUID.class, String.class);
            Object cloned = ctor.newInstance(newUuid, newName);

            Object baseProps = readGameProfileProperties(baseGameProfile);
            Object newProps = readGameProfileProperties(cloned);
            if (baseProps != null && newProps != null) {
                copyTextureProperties(baseProps, newProps);
            }
            return cloned;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries accessor methods first, then a field named properties, then any field whose type name
     * mentions PropertyMap or Multimap; the first non-null value wins and null means nothing was
     * found.
     */
    private Object readGameProfileProperties(Object gameProfile) {
        if (gameProfile == null) {
            return null;
        }
        // Prefer method-based access (works across PropertyMap / Multimap impls)
        for (String mName : new String[]{"getProperties", "properties"}) {
            try {
                Method m = gameProfile.getClass().getMethod(mName);
                Object props = m.invoke(gameProfile);
                if (props != null) {
                    return props;
                }
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable ignored) {
            }
        }
        // Field fallback
        try {
            Field f = gameProfile.getClass().getDeclaredField("properties");
            f.setAccessible(true);
            Object props = f.get(gameProfile);
            if (props != null) {
                return props;
            }
        } catch (Throwable ignored) {
        }
        // Last resort: any field of type *.PropertyMap or *.Multimap
        try {
            for (Field f : gameProfile.getClass().getDeclaredFields()) {
                String type = f.getType().getName();
                if (type.endsWith(".PropertyMap") || type.contains("PropertyMap") || type.contains("Multimap")) {
                    f.setAccessible(true);
                    Object props = f.get(gameProfile);
                    if (props != null) {
                        return props;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Looks up the "textures" entries with get(Object), falling back to get(String), and puts each
     * one into the new map under the same key.
     */
    private void copyTextureProperties(Object baseProps, Object newProps) {
        if (baseProps == null || newProps == null) {
            return;
        }
        Object textures = null;
        try {
            // Guava Multimap#get(Object) OR PropertyMap#get(String)
            try {
                Method get = baseProps.getClass().getMethod("get", Object.class);
                textures = get.invoke(baseProps, "textures");
            } catch (NoSuchMethodException ignored) {
                Method get = baseProps.getClass().getMethod("get", String.class);
                textures = get.invoke(baseProps, "textures");
            }
        } catch (Throwable ignored) {
        }
        // A null or non-iterable lookup result leaves the new profile without textures, so the
        // client shows a default skin.
        if (!(textures instanceof Iterable<?> iterable)) {
            return;
        }
        // Null entries are skipped and a failed put affects only that entry, so any other textures
        // are still copied.
        for (Object prop : iterable) {
            if (prop == null) {
                continue;
            }
            try {
                try {
                    Method put = newProps.getClass().getMethod("put", Object.class, Object.class);
                    put.invoke(newProps, "textures", prop);
                } catch (NoSuchMethodException ignored) {
                    Method put = newProps.getClass().getMethod("put", String.class, Object.class);
                    put.invoke(newProps, "textures", prop);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A pose stored on the anchor overrides the config, and the config defaults to SWIMMING; a
     * stored "sleeping " becomes SLEEPING, while an unknown word such as "flat" fails valueOf and
     * also gives SWIMMING.
     */
    private EnumWrappers.EntityPose readConfiguredPose(ArmorStand anchor) {
        // The pose chosen for the corpse comes first, then the configured one.
        String raw = anchor.getPersistentDataContainer().get(CorpseKeys.KEY_PLAYER_MODEL_POSE, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            raw = plugin.getConfig().getString("visuals.player-model.pose", "SWIMMING");
        }
        if (raw == null) {
            return EnumWrappers.EntityPose.SWIMMING;
        }
        try {
            return EnumWrappers.EntityPose.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return EnumWrappers.EntityPose.SWIMMING;
        }
    }

    /**
     * Sends nothing when the packet type or the PlayerInfoData cannot be built; the action and
     * data-list writes are best effort, so a packet may go out partly filled.
     */
    private void sendPlayerInfoAdd(Player viewer, WrappedGameProfile profile) {
        PacketType type = resolveServerPacketType("PLAYER_INFO_UPDATE", "PLAYER_INFO");
        if (type == null) {
            if (!warnedMissingPlayerInfo && debugSpawns()) {
                warnedMissingPlayerInfo = true;
                plugin.getLogger().warning("Player-model visuals: could not resolve PLAYER_INFO_UPDATE packet type. The client may not render fake player bodies.");
            }
            return;
        }

        PacketContainer packet = protocol.createPacket(type);

        // Try EnumSet<PlayerInfoAction> first (wrapper API).
        try {
            packet.getPlayerInfoActions().write(0, EnumSet.of(EnumWrappers.PlayerInfoAction.ADD_PLAYER));
        } catch (Throwable ignored) {
            // Fall back to singular PlayerInfoAction if present on this version.
            try {
                packet.getPlayerInfoAction().write(0, EnumWrappers.PlayerInfoAction.ADD_PLAYER);
            } catch (Throwable ignored2) {
            }
        }

        // PlayerInfoData constructors differ between ProtocolLib builds; the builder tries them in turn.
        PlayerInfoData pid = safeBuildPlayerInfoData(profile);
        if (pid == null) {
            return;
        }
        List<PlayerInfoData> data = Collections.singletonList(pid);

        try {
            // The list is written at index 0 and, if that throws, at index 1, since which list
            // field holds the entries differs between packet layouts.
            packet.getPlayerInfoDataLists().write(0, data);
        } catch (Throwable ignored) {
            try {
                packet.getPlayerInfoDataLists().write(1, data);
            } catch (Throwable ignored2) {
            }
        }

        try {
            protocol.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null rather than throwing so callers can skip the player-info packet.
     */
    private PlayerInfoData safeBuildPlayerInfoData(WrappedGameProfile profile) {
        try {
            return buildPlayerInfoData(profile);
        } catch (Throwable t) {
            // If constructing PlayerInfoData fails (mapping mismatch), skip PLAYER_INFO instead of hard-disabling.
            return null;
        }
    }

    /**
     * Tries three PlayerInfoData constructors, newest first, each with latency 0, SURVIVAL game
     * mode and the profile's name as display text; returns null when none can be used.
     */
    private PlayerInfoData buildPlayerInfoData(WrappedGameProfile profile) {
        WrappedChatComponent displayName = WrappedChatComponent.fromText(profile.getName());

        // Newer ProtocolLib versions include an extra nullable chat-session param.
        try {
            return new PlayerInfoData(
                profile.getUUID(),
                0,
                true,
                EnumWrappers.NativeGameMode.SURVIVAL,
                profile,
                displayName,
                false,
                (WrappedRemoteChatSessionData) null
            );
        } catch (Throwable ignored) {
            // Signal once; details are not actionable to end users but may help debugging.
            if (!warnedPlayerInfoDataCtor && debugSpawns()) {
                warnedPlayerInfoDataCtor = true;
                plugin.getLogger().warning("Player-model visuals: could not use 1.21+ PlayerInfoData constructor; falling back to legacy constructor (skins/tab data may be degraded).");
            }
        }

        // Older versions (and some ProtocolLib builds) may not support the extra param via WrappedRemoteChatSessionData.
        try {
            return new PlayerInfoData(
                profile.getUUID(),
                0,
                true,
                EnumWrappers.NativeGameMode.SURVIVAL,
                profile,
                displayName
            );
        } catch (Throwable ignored) {
        }
        try {
            return new PlayerInfoData(profile, 0, EnumWrappers.NativeGameMode.SURVIVAL, displayName);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Gates the one-time warnings; if reading the config throws, debug is treated as off.
     */
    private boolean debugSpawns() {
        try {
            return plugin.getConfig().getBoolean("debug.log-spawns", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks up public static fields on PacketType.Play.Server by name and returns the first that
     * exists and holds a PacketType; on a build with only PLAYER_INFO, the arguments
     * ("PLAYER_INFO_UPDATE", "PLAYER_INFO") return PLAYER_INFO, and null comes back when no name
     * matches.
     */
    private PacketType resolveServerPacketType(String... fields) {
        for (String f : fields) {
            try {
                Field field = PacketType.Play.Server.class.getField(f);
                Object o = field.get(null);
                if (o instanceof PacketType pt) {
                    return pt;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The packet type is referenced directly here; creation or write failures propagate to the
     * callers, each of which wraps this call in its own try.
     */
    private void sendPlayerInfoRemove(Player viewer, UUID uuid) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        packet.getUUIDLists().write(0, Collections.singletonList(uuid));
        try {
            protocol.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to SPAWN_ENTITY only when no spawn-player type resolves or sending throws;
     * individual field writes are each swallowed, so the packet may be sent with some fields left
     * at defaults.
     */
    private void sendSpawnPlayer(Player viewer, int entityId, UUID uuid, Location loc) {
        // Prefer legacy SPAWN_PLAYER. If that packet type isn't available on this MC version,
        // fall back to SPAWN_ENTITY (best-effort; client-side rendering of player fake entities varies by version).
        PacketType spawn = resolveServerPacketType("SPAWN_PLAYER", "NAMED_ENTITY_SPAWN", "ADD_PLAYER");
        if (spawn != null) {
            PacketContainer packet = protocol.createPacket(spawn);
            try {
                // Clear any defaulted/unknown modifiers from packet templates when available.
                packet.getModifier().writeDefaults();
            } catch (Throwable ignored) {
            }
            try {
                packet.getIntegers().write(0, entityId);
            } catch (Throwable ignored) {
            }
            try {
                packet.getUUIDs().write(0, uuid);
            } catch (Throwable ignored) {
            }
            try {
                packet.getDoubles().write(0, loc.getX());
                packet.getDoubles().write(1, loc.getY());
                packet.getDoubles().write(2, loc.getZ());
            } catch (Throwable ignored) {
            }
            try {
                packet.getBytes().write(0, angleToByte(loc.getYaw()));
                // Every caller stores the location with zero pitch, so this byte is always 0.
                packet.getBytes().write(1, angleToByte(loc.getPitch()));
            } catch (Throwable ignored) {
            }
            try {
                protocol.sendServerPacket(viewer, packet);
                return;
            } catch (Throwable ignored) {
                // Fall through to SPAWN_ENTITY.
            }
        } else {
            if (!warnedMissingSpawnPlayer && debugSpawns()) {
                warnedMissingSpawnPlayer = true;
                plugin.getLogger().warning("Player-model visuals: could not resolve SPAWN_PLAYER/NAMED_ENTITY_SPAWN packet type; falling back to SPAWN_ENTITY.");
            }
        }

        // Fallback: spawn as SPAWN_ENTITY with EntityType.PLAYER if possible.
        sendSpawnEntityPlayer(viewer, entityId, uuid, loc);
    }

    /**
     * Each field is written in its own try so a layout that lacks one field still gets the rest;
     * the entity type is written through ensureSpawnEntityTypePlayer.
     */
    private void sendSpawnEntityPlayer(Player viewer, int entityId, UUID uuid, Location loc) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.SPAWN_ENTITY);

        // Some versions/templates may contain unknown modifiers; write defaults first to minimize read-field errors.
        try {
            packet.getModifier().writeDefaults();
        } catch (Throwable ignored) {
        }

        try {
            packet.getIntegers().write(0, entityId);
        } catch (Throwable ignored) {
        }
        try {
            packet.getUUIDs().write(0, uuid);
        } catch (Throwable ignored) {
        }

        ensureSpawnEntityTypePlayer(packet);

        try {
            packet.getDoubles().write(0, loc.getX());
            packet.getDoubles().write(1, loc.getY());
            packet.getDoubles().write(2, loc.getZ());
        } catch (Throwable ignored) {
        }
        final byte yaw = angleToByte(loc.getYaw());
        final byte pitch = angleToByte(loc.getPitch());
        // Field order varies by version; try both patterns.
        try {
            packet.getBytes().write(0, yaw);
            packet.getBytes().write(1, pitch);
            // Some versions also include headYaw as a 3rd byte; skip it if not available.
            try {
                packet.getBytes().write(2, yaw);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
            try {
                packet.getBytes().write(0, pitch);
                packet.getBytes().write(1, yaw);
            } catch (Throwable ignored2) {
            }
        }

        try {
            // The second integer field is the spawn data value, written as 0.
            packet.getIntegers().write(1, 0); // data
        } catch (Throwable ignored) {
        }
        try {
            // All three short fields are written as 0.
            packet.getShorts().write(0, (short) 0);
            packet.getShorts().write(1, (short) 0);
            packet.getShorts().write(2, (short) 0);
        } catch (Throwable ignored) {
        }

        try {
            protocol.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The atomic counter keeps ids unique across threads; if the count ever reaches 0 that value
     * is skipped and the next one returned.
     */
    private int nextEntityId() {
        int id = entityIdCounter.decrementAndGet();
        if (id == 0) {
            id = entityIdCounter.decrementAndGet();
        }
        return id;
    }

    /**
     * Tries ProtocolLib's entity-type modifier, then the server's raw player EntityType written
     * into the third field of the generic modifier; when both fail only a debug-gated warning
     * remains.
     */
    private void ensureSpawnEntityTypePlayer(PacketContainer packet) {
        // 1) Bukkit EntityType via ProtocolLib's entity type modifier
        try {
            packet.getEntityTypeModifier().write(0, EntityType.PLAYER);
            return;
        } catch (Throwable ignored) {
        }

        // 2) Raw NMS EntityType (generic modifier)
        Object nms = resolveNmsEntityTypePlayer();
        if (nms != null) {
            try {
                packet.getModifier().writeSafely(2, nms);
                return;
            } catch (Throwable ignored) {
            }
        }

        // 3) Nothing worked; warn once when spawn debugging is enabled
        if (!warnedSpawnEntityType && debugSpawns()) {
            warnedSpawnEntityType = true;
            plugin.getLogger().warning("Player-model visuals: failed to write EntityType.PLAYER into SPAWN_ENTITY. Fake player bodies may be invisible.");
        }
    }

    /**
     * Tries two class names for the server's entity-type registry and reads its static PLAYER
     * field; returns null if neither class or field exists.
     */
    private Object resolveNmsEntityTypePlayer() {
        // Mojang mappings
        try {
            Class<?> cls = Class.forName("net.minecraft.world.entity.EntityType");
            try {
                Field f = cls.getField("PLAYER");
                return f.get(null);
            } catch (NoSuchFieldException ignored) {
            }
        } catch (Throwable ignored) {
        }

        // Spigot/Bukkit mapping fallback
        try {
            Class<?> cls = Class.forName("net.minecraft.world.entity.EntityTypes");
            Field f = cls.getField("PLAYER");
            return f.get(null);
        } catch (Throwable ignored) {
        }

        return null;
    }

    private void sendBundleDelimiter(Player viewer) {
        PacketType type = resolveServerPacketType("BUNDLE_DELIMITER");
        if (type == null) {
            // Bundle packets are optional; fall back silently if not supported by this MC/ProtocolLib combo.
            return;
        }
        PacketContainer packet = protocol.createPacket(type);
        try {
            protocol.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends the location's yaw as the head angle; without it the head may face a different way
     * from the body.
     */
    private void sendHeadRotation(Player viewer, int entityId, Location loc) {
        PacketType head = resolveServerPacketType("ENTITY_HEAD_ROTATION", "SET_HEAD_ROTATION");
        if (head == null) {
            return;
        }
        PacketContainer packet = protocol.createPacket(head);
        try {
            packet.getIntegers().write(0, entityId);
        } catch (Throwable ignored) {
        }
        try {
            packet.getBytes().write(0, angleToByte(loc.getYaw()));
        } catch (Throwable ignored) {
        }
        try {
            protocol.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps the same fake entity and moves it in place, marking it on the ground.
     */
    private void sendEntityTeleport(Player viewer, int entityId, Location loc) {
        PacketType type = resolveServerPacketType("ENTITY_TELEPORT", "TELEPORT_ENTITY");
        if (type == null) {
            return;
        }
        PacketContainer packet = protocol.createPacket(type);
        try {
            packet.getModifier().writeDefaults();
        } catch (Throwable ignored) {
        }
        try {
            packet.getIntegers().write(0, entityId);
        } catch (Throwable ignored) {
        }
        try {
            packet.getDoubles().write(0, loc.getX());
            packet.getDoubles().write(1, loc.getY());
            packet.getDoubles().write(2, loc.getZ());
        } catch (Throwable ignored) {
        }
        try {
            packet.getBytes().write(0, angleToByte(loc.getYaw()));
            packet.getBytes().write(1, angleToByte(loc.getPitch()));
        } catch (Throwable ignored) {
        }
        try {
            packet.getBooleans().write(0, true); // onGround
        } catch (Throwable ignored) {
        }
        try {
            protocol.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A watcher is filled only to produce serializer-tagged values, which are then converted to
     * WrappedDataValue entries for the packet. Failures before the send propagate to the caller's
     * try.
     */
    private void sendPoseMetadata(Player viewer, int entityId, EnumWrappers.EntityPose pose) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.ENTITY_METADATA);
        packet.getIntegers().write(0, entityId);

        WrappedDataWatcher watcher = new WrappedDataWatcher();

        // DataWatcher index 0: bitmask flags (invisible etc). Keep 0 for visible.
        WrappedDataWatcher.WrappedDataWatcherObject flagsObj = new WrappedDataWatcher.WrappedDataWatcherObject(
            0,
            WrappedDataWatcher.Registry.get(Byte.class)
        );
        watcher.setObject(flagsObj, (byte) 0);

        // DataWatcher index 6: entity pose.
        Object nmsPose = EnumWrappers.getEntityPoseConverter().getGeneric(pose);
        WrappedDataWatcher.WrappedDataWatcherObject poseObj = new WrappedDataWatcher.WrappedDataWatcherObject(
            6,
            WrappedDataWatcher.Registry.get(EnumWrappers.getEntityPoseClass())
        );
        watcher.setObject(poseObj, nmsPose);

        // Metadata packets take WrappedDataValue entries
        List<WrappedDataValue> values = watcher.getWatchableObjects().stream()
            .map(w -> new WrappedDataValue(w.getIndex(), w.getWatcherObject().getSerializer(), w.getValue()))
            .collect(Collectors.toList());
        packet.getDataValueCollectionModifier().write(0, values);

        try {
            protocol.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Expects a non-null snapshot; only its null checks decide which slots are sent, so a snapshot
     * with a helmet and a main-hand item yields two pairs.
     */
    private void sendEquipment(Player viewer, int entityId, EquipmentSnapshot eq) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.ENTITY_EQUIPMENT);
        packet.getIntegers().write(0, entityId);

        // Empty slots are left out rather than sent as air. With nothing equipped no packet is
        // sent, as clients cannot read an empty list.
        List<Pair<EnumWrappers.ItemSlot, ItemStack>> pairs = new ArrayList<>();
        if (eq.helmet != null) {
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.HEAD, eq.helmet));
        }
        if (eq.chestplate != null) {
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.CHEST, eq.chestplate));
        }
        if (eq.leggings != null) {
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.LEGS, eq.leggings));
        }
        if (eq.boots != null) {
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.FEET, eq.boots));
        }
        if (eq.mainHand != null) {
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.MAINHAND, eq.mainHand));
        }
        if (eq.offhand != null) {
            pairs.add(new Pair<>(EnumWrappers.ItemSlot.OFFHAND, eq.offhand));
        }

        if (pairs.isEmpty()) {
            return;
        }
        packet.getSlotStackPairLists().write(0, pairs);
        try {
            protocol.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes the fake entity from the viewer's client; the entity's mapping is cleared elsewhere.
     */
    private void sendDestroy(Player viewer, int entityId) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.ENTITY_DESTROY);
        packet.getIntLists().write(0, Collections.singletonList(entityId));
        try {
            protocol.sendServerPacket(viewer, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Per-corpse render state: profile, equipment and pose are fixed when the model is created,
     * while the volatile entityId is -1 until first spawn and spawnLocation is null until first
     * render and then decides which world receives packets.
     */
    private static final class Model {
        private final UUID corpseId;
        private final WrappedGameProfile profile;
        private final EquipmentSnapshot equipment;
        private final EnumWrappers.EntityPose pose;

        private volatile int entityId = -1;
        private volatile Location spawnLocation;

        private Model(UUID corpseId, WrappedGameProfile profile, EquipmentSnapshot equipment, EnumWrappers.EntityPose pose) {
            this.corpseId = corpseId;
            this.profile = profile;
            this.equipment = equipment;
            this.pose = pose;
        }
    }

    /**
     * Maps degrees to 256 steps per turn: 90 gives 64, -90 gives -64, and 180 gives 128, which the
     * byte cast wraps to -128; 270 gives 192, which wraps to -64, the same as -90.
     */
    private byte angleToByte(float angleDegrees) {
        return (byte) Math.floor(angleDegrees * 256.0F / 360.0F);
    }
}
