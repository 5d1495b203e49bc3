// Stand-in for Bukkit's World: a flat in-memory world (solid below y 64, air above unless a block was set) with its entities and loaded chunks.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Snow;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Blocks that were set live in a map keyed by x, y and z, and every other position is worked out
 * from y alone; spawned entities are kept in insertion order, with online players added on each
 * query, and loaded chunks are packed into long keys.
 */
public class World {

    private final String name;
    private final Set<Entity> entities = new LinkedHashSet<>();
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();

    public World(String name) {
        this.name = name;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) loadedChunks.add(chunkKey(x, z));
    }

    public String getName() { return name; }

    /**
     * Derived from the name, so equal names give equal UIDs; Bukkit keeps a random UID per world.
     */
    public UUID getUID() { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public int getMinHeight() { return -64; }

    // Blocks

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData set = blocks.get(List.of(x, y, z));
        if (set != null) return set;
        if (y >= 64) return new BlockData(Material.AIR);
        return new BlockData(y == 63 ? Material.GRASS_BLOCK : y >= 60 ? Material.DIRT : Material.STONE);
    }

    public void setBlockData(int x, int y, int z, BlockData data) { blocks.put(List.of(x, y, z), data); }

    public void setType(int x, int y, int z, Material type) {
        String n = type.name();
        setBlockData(x, y, z, n.endsWith("_SLAB") ? new Slab(type, Slab.Type.BOTTOM)
                : n.endsWith("_STAIRS") ? new Stairs(type)
                : type == Material.SNOW ? new Snow(1)
                : new BlockData(type));
    }

    /** The topmost block that blocks motion or holds a fluid. */
    public Block getHighestBlockAt(Location location) {
        for (int y = 319; y > getMinHeight(); y--) {
            Block b = getBlockAt(location.getBlockX(), y, location.getBlockZ());
            if (!b.isPassable() || b.isLiquid()) return b;
        }
        return getBlockAt(location.getBlockX(), getMinHeight(), location.getBlockZ());
    }

    /** Walks the ray block by block and returns the first block whose shape (or fluid, unless NEVER) it crosses. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        Vector from = start.toVector();
        Vector dir = direction.clone().normalize();
        int[] b = {start.getBlockX(), start.getBlockY(), start.getBlockZ()};
        double[] p = {from.getX(), from.getY(), from.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int i = 0; i < 3; i++) {
            delta[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[i]);
            next[i] = d[i] > 0 ? (b[i] + 1 - p[i]) / d[i] : d[i] < 0 ? (b[i] - p[i]) / d[i] : Double.POSITIVE_INFINITY;
        }
        double t = 0;
        while (t <= maxDistance) {
            Block block = getBlockAt(b[0], b[1], b[2]);
            // ignorePassableBlocks is not read, so passable blocks never stop the ray, and a
            // liquid is hit as a full cube under SOURCE_ONLY as under ALWAYS; Bukkit uses the
            // fluid's shape and skips flowing fluid for SOURCE_ONLY.
            BoundingBox box = block.isLiquid() && fluidCollisionMode != FluidCollisionMode.NEVER
                    ? new BoundingBox(b[0], b[1], b[2], b[0] + 1, b[1] + 1, b[2] + 1)
                    : block.isPassable() ? null : block.getBoundingBox();
            RayTraceResult hit = box == null ? null : box.rayTrace(from, dir, maxDistance);
            if (hit != null) return new RayTraceResult(hit.getHitPosition(), block, hit.getHitBlockFace());
            int i = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[i];
            next[i] += delta[i];
            b[i] += d[i] > 0 ? 1 : -1;
        }
        return null;
    }

    // Chunks

    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }

    public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(chunkKey(x, z)); }

    public void loadChunk(int x, int z) { loadChunk(x, z, true); }

    public boolean loadChunk(int x, int z, boolean generate) {
        // generate is ignored and the result is always true, while Bukkit gives false for an
        // ungenerated chunk when generate is false.
        if (loadedChunks.add(chunkKey(x, z))) Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(getChunkAt(x, z), false));
        return true;
    }

    public boolean unloadChunkRequest(int x, int z) { return loadedChunks.remove(chunkKey(x, z)); }

    private static long chunkKey(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    // Entities

    /** The spawned entities and the online players in this world. */
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>(entities);
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) list.add(e);
        }
        return list;
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz) { return spawn(location, clazz, e -> {}); }

    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T e;
        try {
            e = clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName(), ex);
        }
        e.teleport(location);
        function.accept(e);
        addEntity(e);
        return e;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity e = type.newEntity();
        e.teleport(location);
        addEntity(e);
        return e;
    }

    public Item dropItem(Location location, ItemStack item) {
        Item drop = new Item(item);
        drop.teleport(location);
        addEntity(drop);
        return drop;
    }

    /**
     * No random offset here, unlike Bukkit.
     */
    public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    /** Stand-in only: the entity is now in this world. */
    public void addEntity(Entity entity) { entities.add(entity); }

    /** Stand-in only: the entity has left this world. */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    // Effects, shown on the console

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        System.out.println("[" + name + "] particle " + particle + " x" + count + " at " + at(location));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        System.out.println("[" + name + "] sound " + sound + " at " + at(location) + " volume " + volume + " pitch " + pitch);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        System.out.println("[" + name + "] sound " + sound + " at " + at(location) + " volume " + volume + " pitch " + pitch);
    }

    private static String at(Location l) { return String.format("%.2f %.2f %.2f", l.getX(), l.getY(), l.getZ()); }
}
