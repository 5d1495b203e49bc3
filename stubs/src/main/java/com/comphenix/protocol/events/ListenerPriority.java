// Stand-in for ProtocolLib's ListenerPriority: the priority Dead Body registers its packet listener with.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    NORMAL
}
