// Stand-in for Bukkit's Plugin: a plug-in the stand-in PluginManager knows by name.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    boolean isEnabled();

    Server getServer();

    Logger getLogger();
}
