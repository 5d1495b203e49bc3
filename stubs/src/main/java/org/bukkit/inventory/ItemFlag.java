// Stand-in for Bukkit's ItemFlag: the tooltip parts Dead Body hides.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES
}
