/*
 * Saves corpses to a YAML file in the plugin data folder and restores them at startup.
 * loadOnStartup drops unreadable or expired records, keeps records for unloaded worlds as they
 * were read, parks records whose chunk is not loaded in pendingByChunk, and spawns the rest
 * through the CorpseManager; onChunkLoad later spawns the parked ones. Writes go through saveNow,
 * which rewrites the whole file from the manager's corpses plus both kinds of held-back records.
 * bind must run before scheduled saves can write, since they skip while no manager is bound; the
 * dirty flag ties requestSave, the autosave timer and saveNow together.
 */
package co.norlera.corpses.storage;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.model.Corpse;
import co.norlera.corpses.visual.CorpseVisualMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Persistence for DeadBody corpses.
 *
 * - Stores into plugin data folder file: dead-body.db.yml.
 * - Defers spawning until the corpse's chunk is loaded (configurable).
 */
public final class StorageManager {

    /**
     * Written into every save; on load a missing value (0) or this value is accepted quietly, and
     * any other value only logs a warning before loading anyway.
     */
    private static final int SCHEMA_VERSION = 1;

    private final CorpsesPlugin plugin;
    private final JavaPlugin owning;
    private final Logger log;

    private final File file;

    /**
     * Set by requestSave and cleared after a successful write or at the end of loadOnStartup; both
     * scheduled tasks do nothing while it is false.
     */
    private volatile boolean dirty = false;
    /**
     * Non-null while a delayed save is queued, which is how requestSave merges many calls into one
     * write.
     */
    private BukkitTask delayedSaveTask;
    private BukkitTask autosaveTask;

    private volatile CorpseManager corpseManager;

    /** Loaded corpses waiting for their chunk to load, keyed by a packed world/chunk key. */
    private final Map<Long, List<PersistedCorpseData>> pendingByChunk = new ConcurrentHashMap<>();
    // The record each pending corpse was read from, so a save writes it back unchanged.
    private final Map<PersistedCorpseData, Map<String, Object>> pendingRecords = new ConcurrentHashMap<>();
    // Records whose world was not loaded at startup, written back as they were read.
    private final List<Map<String, Object>> unloadedWorldRecords = new ArrayList<>();

    /**
     * Only fixes the file path; nothing is read until loadOnStartup.
     */
    public StorageManager(CorpsesPlugin plugin) {
        this.plugin = plugin;
        this.owning = plugin.owningPlugin();
        this.log = owning.getLogger();
        this.file = new File(owning.getDataFolder(), "dead-body.db.yml");
    }

    /**
     * Also starts the autosave timer; a second call replaces the earlier timer, because
     * startAutosave cancels it first.
     */
    public void bind(CorpseManager corpseManager) {
        this.corpseManager = corpseManager;
        startAutosave();
    }

    /**
     * Cancels both timers without writing; saveOnShutdown is the writing path. Each cancel is
     * guarded separately so a failure in one still lets the other run.
     */
    public void shutdown() {
        try {
            if (autosaveTask != null) {
                autosaveTask.cancel();
                autosaveTask = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (delayedSaveTask != null) {
                delayedSaveTask.cancel();
                delayedSaveTask = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls are merged: with the default 40-tick delay, calls at ticks 0, 10 and 30 give a single
     * write at tick 40, and a call after that opens a new window. The delay is read on every call
     * but only used when a task is scheduled, and is never below 1 tick.
     */
    public void requestSave() {
        if (!isEnabled()) return;
        dirty = true;

        long delayTicks = Math.max(1L, plugin.getConfig().getLong("persistence.write-delay-ticks", 40L));
        if (delayedSaveTask != null) return;

        delayedSaveTask = Bukkit.getScheduler().runTaskLater(owning, () -> {
            // Cleared before saving so that a requestSave during or after this write can queue the
            // next one.
            delayedSaveTask = null;
            if (!dirty) return;
            CorpseManager mgr = corpseManager;
            if (mgr == null) return;
            saveNow(mgr);
        }, delayTicks);
    }

    public void removeRecord(Corpse corpse) {
        // The whole set is rewritten on save; just mark dirty and schedule a save.
        requestSave();
    }

    /**
     * Writes at once whether or not anything is dirty.
     */
    public void saveOnShutdown(CorpseManager mgr) {
        if (!isEnabled()) return;
        saveNow(mgr);
    }

    private void startAutosave() {
        if (!isEnabled()) return;

        // Zero or a negative value turns autosave off; otherwise seconds become ticks at 20 per
        // second, so the default 60 gives a 1200-tick period.
        long seconds = Math.max(0L, plugin.getConfig().getLong("persistence.autosave-seconds", 60L));
        if (seconds <= 0L) return;
        long periodTicks = Math.max(20L, seconds * 20L);

        try {
            if (autosaveTask != null) autosaveTask.cancel();
        } catch (Throwable ignored) {
        }

        autosaveTask = Bukkit.getScheduler().runTaskTimer(owning, () -> {
            if (!dirty) return;
            CorpseManager mgr = corpseManager;
            if (mgr == null) return;
            saveNow(mgr);
        }, periodTicks, periodTicks);
    }

    private boolean isEnabled() {
        return plugin.getConfig().getBoolean("persistence.enabled", true);
    }

    private boolean deferUntilChunkLoaded() {
        return plugin.getConfig().getBoolean("persistence.defer-until-chunk-loaded", true);
    }

    public void loadOnStartup(CorpseManager corpseManager) {
        if (!isEnabled()) return;

        // No file simply means no corpses to restore.
        if (!file.exists()) {
            return;
        }

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        int schema = yml.getInt("schema-version", 0);
        if (schema != 0 && schema != SCHEMA_VERSION) {
            log.warning("DeadBody persistence: unknown schema-version=" + schema + ". Attempting best-effort load.");
        }

        List<Map<?, ?>> list = yml.getMapList("corpses");
        if (list == null || list.isEmpty()) return;

        long now = System.currentTimeMillis();
        int spawned = 0;
        int pending = 0;
        int skipped = 0;

        for (Map<?, ?> raw : list) {
            PersistedCorpseData data = parseRecord(raw);
            if (data == null) {
                skipped++;
                continue;
            }

            // An expiry of 0 means the corpse never expires; a past-due record is not kept
            // anywhere, so it is gone from the file after the next save.
            if (data.expiresAtEpochMs > 0L && data.expiresAtEpochMs <= now) {
                skipped++;
                continue;
            }

            // A record for a world that is not loaded is kept raw and written back on every save;
            // it counts as skipped in the debug totals.
            World w = Bukkit.getWorld(data.worldName);
            if (w == null) {
                unloadedWorldRecords.add((Map<String, Object>) raw);
                skipped++;
                continue;
            }

            // Block coordinates are floored before the shift, so x = -0.5 lands in chunk -1 and x
            // = 31.9 in chunk 1.
            int cx = floorToChunk(data.x);
            int cz = floorToChunk(data.z);

            // With deferral turned off, corpses spawn right away whatever state their chunk is in.
            if (deferUntilChunkLoaded() && !w.isChunkLoaded(cx, cz)) {
                pendingByChunk.computeIfAbsent(chunkKey(w.getUID(), cx, cz), k -> new ArrayList<>()).add(data);
                pendingRecords.put(data, (Map<String, Object>) raw);
                pending++;
                continue;
            }

            // One failed spawn is logged and counted as skipped without stopping the rest of the
            // load.
            try {
                corpseManager.spawnPersistedCorpse(data);
                spawned++;
            } catch (Throwable t) {
                skipped++;
                log.log(Level.WARNING, "Failed to spawn persisted corpse at " + data.worldName + " " + data.x + "," + data.y + "," + data.z, t);
            }
        }

        if (plugin.getConfig().getBoolean("persistence.debug", false)) {
            log.info("DeadBody persistence: spawned=" + spawned + " pending=" + pending + " skipped=" + skipped);
        }

        // Reset because memory now matches the file; a delayed save queued while spawning will
        // find it false and skip the write.
        dirty = false;
    }

    /**
     * Meant to run when a chunk loads. remove takes the whole bucket, so each parked corpse is
     * spawned at most once.
     */
    public void onChunkLoad(Chunk chunk) {
        if (!isEnabled()) return;
        if (chunk == null) return;

        CorpseManager mgr = corpseManager;
        if (mgr == null) return;

        long key = chunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        List<PersistedCorpseData> list = pendingByChunk.remove(key);
        if (list == null || list.isEmpty()) return;

        long now = System.currentTimeMillis();
        for (PersistedCorpseData data : list) {
            if (data == null) continue;
            // Dropped from pendingRecords before the expiry check, so expired parked corpses are
            // also left out of later saves.
            pendingRecords.remove(data);
            if (data.expiresAtEpochMs > 0L && data.expiresAtEpochMs <= now) continue;
            try {
                mgr.spawnPersistedCorpse(data);
            } catch (Throwable t) {
                log.log(Level.WARNING, "Failed to spawn persisted corpse on chunk load", t);
            }
        }
    }

    /**
     * Builds the full record list on each call rather than patching the file.
     */
    private void saveNow(CorpseManager mgr) {
        if (mgr == null) return;
        if (!isEnabled()) return;

        if (!owning.getDataFolder().exists()) {
            //noinspection ResultOfMethodCallIgnored
            owning.getDataFolder().mkdirs();
        }

        YamlConfiguration yml = new YamlConfiguration();
        yml.set("schema-version", SCHEMA_VERSION);
        yml.set("saved-at", System.currentTimeMillis());

        List<Map<String, Object>> out = new ArrayList<>();
        // The whole set is rewritten each time, so corpses no longer held by the manager drop out
        // of the file. Records still waiting for their chunk or their world are written back as
        // they were read.
        for (Corpse c : mgr.getAllCorpses()) {
            if (c == null) continue;
            try {
                out.add(toRecordMap(c));
            } catch (Throwable t) {
                log.log(Level.WARNING, "Failed to persist corpse " + c.getCorpseId(), t);
            }
        }
        for (List<PersistedCorpseData> list : pendingByChunk.values()) {
            // Parked corpses are written from the raw map they were read from, not rebuilt from
            // the parsed data.
            for (PersistedCorpseData data : list) out.add(pendingRecords.get(data));
        }
        out.addAll(unloadedWorldRecords);

        yml.set("corpses", out);

        try {
            // dirty is cleared only after a successful write, so after an IOException the autosave
            // timer tries again.
            yml.save(file);
            dirty = false;
        } catch (IOException e) {
            log.log(Level.SEVERE, "Failed to save DeadBody persistence file", e);
        }
    }

    /**
     * The key names here must match the ones parseRecord reads back. If no world can be found, no
     * world key is written, and parseRecord will drop that record on the next load.
     */
    private Map<String, Object> toRecordMap(Corpse c) {
        Map<String, Object> m = new LinkedHashMap<>();

        m.put("owner-uuid", (c.getPlayerId() == null) ? null : c.getPlayerId().toString());
        m.put("owner-name", c.getPlayerName());

        Location loc = null;
        try {
            loc = c.getLocation();
        } catch (Throwable ignored) {
        }
        // When getLocation fails or returns null but the world is known, the corpse is stored at
        // 0, 0, 0 in that world.
        if (loc == null && c.getWorld() != null) {
            loc = new Location(c.getWorld(), 0, 0, 0);
        }
        if (loc != null && loc.getWorld() != null) {
            m.put("world", loc.getWorld().getName());
            m.put("x", loc.getX());
            m.put("y", loc.getY());
            m.put("z", loc.getZ());
            m.put("yaw", loc.getYaw());
            m.put("pitch", loc.getPitch());
        }

        m.put("created-at", c.getCreatedAtEpochMs());
        m.put("expires-at", c.getExpiresAtEpochMs());
        m.put("unlock-at", c.getUnlockAtEpochMs());

        // Read back through asString, which falls back to the ARMOR_STAND name when the value is
        // blank or missing.
        m.put("visual-mode", c.getVisualMode());
        m.put("pose-name", c.getPoseName());
        m.put("pose-y-offset", c.getPoseYOffset());
        m.put("player-model-pose", c.getPlayerModelPose());
        m.put("corpse-scale", c.getCorpseScale());

        if (c.getMobType() != null && !c.getMobType().isEmpty()) {
            m.put("mob-type", c.getMobType());
        }

        // Equipment
        Map<String, Object> eq = new LinkedHashMap<>();
        // ItemStacks go into the YAML as Bukkit serializable objects, which is why parseRecord can
        // cast the loaded entries straight to ItemStack.
        eq.put("helmet", cloneItem(c.getHelmet()));
        eq.put("chestplate", cloneItem(c.getChestplate()));
        eq.put("leggings", cloneItem(c.getLeggings()));
        eq.put("boots", cloneItem(c.getBoots()));
        eq.put("mainhand", cloneItem(c.getMainHand()));
        eq.put("offhand", cloneItem(c.getOffHand()));
        m.put("equipment", eq);

        // Inventory slots
        List<Map<String, Object>> invOut = new ArrayList<>();
        Inventory inv = c.getContainer();
        if (inv != null) {
            ItemStack[] contents = inv.getContents();
            for (int i = 0; i < contents.length; i++) {
                ItemStack it = contents[i];
                // Empty and air slots are left out, while the index of each kept slot is stored so
                // items return to the same positions.
                if (it == null || it.getType().isAir()) continue;
                Map<String, Object> slot = new LinkedHashMap<>();
                slot.put("slot", i);
                slot.put("item", cloneItem(it));
                invOut.add(slot);
            }
        }
        m.put("inventory", invOut);

        return m;
    }

    /**
     * If clone throws, the original stack is returned so the record is still written.
     */
    private static ItemStack cloneItem(ItemStack it) {
        try {
            return it == null ? null : it.clone();
        } catch (Throwable t) {
            return it;
        }
    }

    /**
     * Returns null when the world is missing or anything throws; for example an owner-uuid of
     * "not-a-uuid" makes UUID.fromString throw, and the whole record is skipped.
     */
    private PersistedCorpseData parseRecord(Map<?, ?> raw) {
        if (raw == null) return null;

        try {
            String ownerUuid = asString(raw.get("owner-uuid"));
            UUID ownerId = (ownerUuid == null || ownerUuid.isBlank()) ? null : UUID.fromString(ownerUuid);

            String ownerName = defaultString(asString(raw.get("owner-name")), "Unknown");

            String world = asString(raw.get("world"));
            if (world == null) return null;

            double x = asDouble(raw.get("x"), 0.0);
            double y = asDouble(raw.get("y"), 0.0);
            double z = asDouble(raw.get("z"), 0.0);
            float yaw = (float) asDouble(raw.get("yaw"), 0.0);
            float pitch = (float) asDouble(raw.get("pitch"), 0.0);

            long createdAt = asLong(raw.get("created-at"), 0L);
            long expiresAt = asLong(raw.get("expires-at"), 0L);
            long unlockAt = asLong(raw.get("unlock-at"), 0L);

            String visualMode = defaultString(asString(raw.get("visual-mode")), CorpseVisualMode.ARMOR_STAND.name());
            String poseName = asString(raw.get("pose-name"));

            double poseYOffset = asDouble(raw.get("pose-y-offset"), 0.0);
            String playerModelPose = asString(raw.get("player-model-pose"));
            double corpseScale = asDouble(raw.get("corpse-scale"), 1.0);

            String mobType = asString(raw.get("mob-type"));

            // equipment
            ItemStack helmet = null;
            ItemStack chest = null;
            ItemStack legs = null;
            ItemStack boots = null;
            ItemStack main = null;
            ItemStack off = null;

            Object equipmentObj = raw.get("equipment");
            if (equipmentObj instanceof Map<?, ?>) {
                Map<?, ?> eq = (Map<?, ?>) equipmentObj;
                // A non-ItemStack value throws ClassCastException, which rejects the whole record
                // rather than just this slot.
                helmet = (ItemStack) eq.get("helmet");
                chest = (ItemStack) eq.get("chestplate");
                legs = (ItemStack) eq.get("leggings");
                boots = (ItemStack) eq.get("boots");
                main = (ItemStack) eq.get("mainhand");
                off = (ItemStack) eq.get("offhand");
            }

            // inventory slots
            Map<Integer, ItemStack> inventory = new HashMap<>();
            Object invObj = raw.get("inventory");
            if (invObj instanceof Iterable<?>) {
                for (Object o : (Iterable<?>) invObj) {
                    if (!(o instanceof Map<?, ?>)) continue;
                    Map<?, ?> slotMap = (Map<?, ?>) o;
                    // A missing or unparsable slot becomes -1 and is skipped; if two entries share
                    // a slot, the later one wins.
                    int slot = (int) asLong(slotMap.get("slot"), -1L);
                    if (slot < 0) continue;
                    Object itemObj = slotMap.get("item");
                    if (itemObj instanceof ItemStack) {
                        inventory.put(slot, (ItemStack) itemObj);
                    }
                }
            }

            return new PersistedCorpseData(
                ownerId,
                ownerName,
                world,
                x,
                y,
                z,
                yaw,
                pitch,
                createdAt,
                expiresAt,
                unlockAt,
                visualMode,
                poseName,
                poseYOffset,
                playerModelPose,
                corpseScale,
                helmet,
                chest,
                legs,
                boots,
                main,
                off,
                inventory,
                mobType
            );
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("persistence.debug", false)) {
                log.log(Level.WARNING, "Failed to parse a persisted corpse record", t);
            }
            return null;
        }
    }

    /**
     * Blank strings count as missing, so a name of "  " becomes the default.
     */
    private static String defaultString(String s, String def) {
        return (s == null || s.isBlank()) ? def : s;
    }

    private static String asString(Object o) {
        if (o == null) return null;
        if (o instanceof String) return (String) o;
        // Non-string values such as numbers are turned into their text form.
        return String.valueOf(o);
    }

    /**
     * Numbers convert directly, "1.5" parses to 1.5, and text like "abc" gives the default.
     */
    private static double asDouble(Object o, double def) {
        if (o == null) return def;
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * A Number is truncated, so 3.9 gives 3, but the string "3.9" fails Long.parseLong and gives
     * the default.
     */
    private static long asLong(Object o, long def) {
        if (o == null) return def;
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Floor and then an arithmetic shift by 4 (16 blocks per chunk) keeps negative coordinates
     * right: block -1 gives chunk -1, not 0.
     */
    private static int floorToChunk(double coord) {
        int block = (int) Math.floor(coord);
        return block >> 4;
    }

    /**
     * Loading and onChunkLoad must both build keys here so their lookups meet. The two UUID halves
     * are XORed and scaled by 31, then XORed with cx in the high 32 bits and cz in the low 32; the
     * masks keep negatives from spreading sign bits, so cz = -1 fills only the low half. With w =
     * 0, cx = 1 and cz = 2 give 4294967298.
     */
    private static long chunkKey(UUID worldId, int cx, int cz) {
        // Packs world id and chunk coordinates into one key for in-memory lookup.
        long w = (worldId == null) ? 0L : (worldId.getMostSignificantBits() ^ worldId.getLeastSignificantBits());
        long x = cx & 0xFFFFFFFFL;
        long z = cz & 0xFFFFFFFFL;
        return (w * 31L) ^ (x << 32) ^ z;
    }
}
