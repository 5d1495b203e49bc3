// Stand-in for ProtocolLib's Pair: two values, e.g. an equipment slot and its item.
package com.comphenix.protocol.wrappers;

public record Pair<A, B>(A first, B second) {
}
