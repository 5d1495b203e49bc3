// Stand-in for Bukkit's ChunkLoadEvent: a chunk has been loaded.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

public class ChunkLoadEvent extends Event {

    private final Chunk chunk;

    /** Whether the chunk is new is taken for Bukkit's constructor shape; nothing reads it. */
    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
