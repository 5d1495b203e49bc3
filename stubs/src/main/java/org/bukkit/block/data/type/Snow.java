// Stand-in for Bukkit's Snow: a snow layer block and its number of layers.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Snow extends BlockData {

    private final int layers;

    public Snow(int layers) {
        super(Material.SNOW);
        this.layers = layers;
    }

    public int getLayers() { return layers; }
}
