// Stand-in for ProtocolLib's PacketAdapter: a packet listener for the given packet types.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.List;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {

    private final List<PacketType> types;

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.types = List.of(types);
    }

    public void onPacketReceiving(PacketEvent event) {
    }

    /** Stand-in only: the packet types this listener gets. */
    public List<PacketType> getTypes() {
        return types;
    }
}
