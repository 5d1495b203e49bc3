// Stand-in for Bukkit's RayTraceResult: where a ray hit, which block and through which face.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class RayTraceResult {

    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() { return hitPosition; }

    public Block getHitBlock() { return hitBlock; }

    public BlockFace getHitBlockFace() { return hitBlockFace; }
}
