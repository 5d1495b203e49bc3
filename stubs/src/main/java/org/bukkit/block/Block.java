// Stand-in for Bukkit's Block: one position of a stand-in World; type and data are read from and written to the world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Snow;
import org.bukkit.util.BoundingBox;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getY() { return y; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    public Block getRelative(BlockFace face) { return getRelative(face.modX, face.modY, face.modZ); }

    public Material getType() { return getBlockData().getMaterial(); }

    public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }

    public BlockData getBlockData() { return world.getBlockData(x, y, z); }

    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }

    public BlockState getState() { return new BlockState(this); }

    public boolean isEmpty() { return getType().isAir(); }

    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }

    /** Passable when the block has no shape to collide with. */
    public boolean isPassable() { return shape() == null; }

    /** The block's shape in world coordinates; an empty box at 0,0,0 when it has none. */
    public BoundingBox getBoundingBox() {
        double[] s = shape();
        return s == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : new BoundingBox(x, y + s[0], z, x + 1, y + s[1], z + 1);
    }

    // Bottom and top of the shape within the block: thin for carpets, snow layers and slabs, full for other solid blocks.
    private double[] shape() {
        BlockData data = getBlockData();
        Material type = data.getMaterial();
        if (data instanceof Snow snow) return new double[] {0, snow.getLayers() * 0.125};
        if (data instanceof Slab slab) {
            return switch (slab.getType()) {
                case BOTTOM -> new double[] {0, 0.5};
                case TOP -> new double[] {0.5, 1};
                case DOUBLE -> new double[] {0, 1};
            };
        }
        if (type.name().endsWith("_CARPET")) return new double[] {0, 0.0625};
        return type.isSolid() ? new double[] {0, 1} : null;
    }
}
