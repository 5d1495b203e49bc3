// Stand-in for Bukkit's Stairs: stair block data.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Waterlogged;

public class Stairs extends Waterlogged {

    public Stairs(Material material) {
        super(material, false);
    }
}
