// Stand-in for Bukkit's Slab: which half of the block the slab fills.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Waterlogged;

public class Slab extends Waterlogged {

    public enum Type { TOP, BOTTOM, DOUBLE }

    private final Type type;

    public Slab(Material material, Type type) {
        super(material, false);
        this.type = type;
    }

    public Type getType() { return type; }
}
