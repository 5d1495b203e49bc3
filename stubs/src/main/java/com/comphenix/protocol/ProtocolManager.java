// Stand-in for ProtocolLib's ProtocolManager: makes packets, shows each sent packet on the console and runs the packet listeners.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class ProtocolManager {

    private final List<PacketAdapter> listeners = new ArrayList<>();

    public PacketContainer createPacket(PacketType type) {
        return new PacketContainer(type);
    }

    public void sendServerPacket(Player receiver, PacketContainer packet) {
        System.out.println("[packet -> " + receiver.getName() + "] " + packet);
    }

    public void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
    }

    public void removePacketListener(PacketAdapter listener) {
        listeners.remove(listener);
    }

    /** Stand-in only: a packet from the player's client goes to the listeners of its type; true when one cancelled it. */
    boolean receiveClientPacket(Player sender, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, sender);
        for (PacketAdapter listener : new ArrayList<>(listeners)) {
            if (listener.getTypes().contains(packet.getType())) listener.onPacketReceiving(event);
        }
        return event.isCancelled();
    }
}
