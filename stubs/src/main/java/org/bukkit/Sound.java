// Stand-in for Bukkit's Sound: the sounds Dead Body's code and configs name.
package org.bukkit;

public enum Sound {
    BLOCK_PORTAL_TRAVEL, UI_BUTTON_CLICK
}
