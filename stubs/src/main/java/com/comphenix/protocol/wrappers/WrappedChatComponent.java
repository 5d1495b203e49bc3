// Stand-in for ProtocolLib's WrappedChatComponent: a chat text.
package com.comphenix.protocol.wrappers;

public record WrappedChatComponent(String text) {

    public static WrappedChatComponent fromText(String text) {
        return new WrappedChatComponent(text);
    }
}
