// Stand-in for Bukkit's Tag: the one material tag Dead Body checks.
package org.bukkit;

public interface Tag<T> {

    /** The wool carpets (moss carpet is not one). */
    Tag<Material> CARPETS = m -> m.name().endsWith("_CARPET") && m != Material.MOSS_CARPET;

    boolean isTagged(T item);
}
