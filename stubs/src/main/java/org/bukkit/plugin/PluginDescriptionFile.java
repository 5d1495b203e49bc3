// Stand-in for Bukkit's PluginDescriptionFile: the name and version a plugin.yml declares.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {

    private final Map<String, Object> description;

    /** Stand-in only: wraps the parsed plugin.yml. */
    public PluginDescriptionFile(Map<String, Object> description) {
        this.description = description;
    }

    public String getName() {
        return String.valueOf(description.get("name"));
    }

    public String getVersion() {
        return String.valueOf(description.get("version"));
    }
}
