// Stand-in for Bukkit's Chunk: a 16 x 16 column of a stand-in World, loaded or not.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

/**
 * A class built from a world and coordinates here, where Bukkit's Chunk is an interface the server
 * supplies.
 */
public class Chunk {

    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getZ() { return z; }

    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    public boolean load() { return world.loadChunk(x, z, true); }

    public Entity[] getEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) list.add(e);
        }
        return list.toArray(new Entity[0]);
    }
}
