// Stand-in for Bukkit's Waterlogged: block data that may hold water.
package org.bukkit.block.data;

import org.bukkit.Material;

public class Waterlogged extends BlockData {

    private final boolean waterlogged;

    public Waterlogged(Material material, boolean waterlogged) {
        super(material);
        this.waterlogged = waterlogged;
    }

    public boolean isWaterlogged() { return waterlogged; }
}
