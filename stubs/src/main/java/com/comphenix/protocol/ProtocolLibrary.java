// Stand-in for ProtocolLib's ProtocolLibrary: hands out the packet manager while a plug-in named ProtocolLib is installed.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ProtocolLibrary {

    private static Plugin installed;
    private static ProtocolManager manager;

    /** Null unless ProtocolLib is installed; a new install (a new server) gets a new manager. */
    public static ProtocolManager getProtocolManager() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ProtocolLib");
        if (plugin != installed) {
            installed = plugin;
            manager = plugin == null ? null : new ProtocolManager();
        }
        return manager;
    }

    /** Stand-in only: the player's client sends USE_ENTITY for this entity id; true when a packet listener cancelled it. */
    public static boolean receiveUseEntity(Player player, int entityId) {
        ProtocolManager pm = getProtocolManager();
        if (pm == null) return false;
        PacketContainer packet = pm.createPacket(PacketType.Play.Client.USE_ENTITY);
        packet.getIntegers().write(0, entityId);
        return pm.receiveClientPacket(player, packet);
    }
}
