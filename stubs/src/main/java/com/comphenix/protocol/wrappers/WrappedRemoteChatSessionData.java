// Stand-in for ProtocolLib's WrappedRemoteChatSessionData: the type of a player-info entry's chat session, which Dead Body leaves empty.
package com.comphenix.protocol.wrappers;

public class WrappedRemoteChatSessionData {
}
