// Stand-in for Bukkit's HandlerList: removes a listener's handlers from the stand-in PluginManager.
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }
}
