// Stand-in for ProtocolLib's PlayerInfoData: one tab-list entry of a player-info packet.
package com.comphenix.protocol.wrappers;

import java.util.UUID;

public record PlayerInfoData(UUID profileId, int latency, boolean listed, EnumWrappers.NativeGameMode gameMode,
        WrappedGameProfile profile, WrappedChatComponent displayName, boolean showHat,
        WrappedRemoteChatSessionData remoteChatSession) {

    public PlayerInfoData(UUID profileId, int latency, boolean listed, EnumWrappers.NativeGameMode gameMode,
            WrappedGameProfile profile, WrappedChatComponent displayName) {
        this(profileId, latency, listed, gameMode, profile, displayName, false, null);
    }

    public PlayerInfoData(WrappedGameProfile profile, int latency, EnumWrappers.NativeGameMode gameMode,
            WrappedChatComponent displayName) {
        this(profile.getUUID(), latency, true, gameMode, profile, displayName, false, null);
    }
}
