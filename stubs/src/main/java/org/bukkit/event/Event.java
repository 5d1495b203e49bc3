// Stand-in for Bukkit's Event: the base of every event that the stand-in PluginManager hands to listeners.
package org.bukkit.event;

public abstract class Event {

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
