// Stand-in for Bukkit's Attribute: the entity attributes Dead Body looks up by name.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_SCALE
}
