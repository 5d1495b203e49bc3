// Stand-in for ProtocolLib's WrappedGameProfile: a player profile (UUID and name); the stand-in has no separate game profile, so it is its own handle.
package com.comphenix.protocol.wrappers;

import java.util.UUID;

import org.bukkit.entity.Player;

public class WrappedGameProfile {

    private final UUID uuid;
    private final String name;

    public WrappedGameProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public static WrappedGameProfile fromPlayer(Player player) {
        return new WrappedGameProfile(player.getUniqueId(), player.getName());
    }

    public static WrappedGameProfile fromHandle(Object handle) {
        return (WrappedGameProfile) handle;
    }

    public Object getHandle() {
        return this;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + uuid;
    }
}
