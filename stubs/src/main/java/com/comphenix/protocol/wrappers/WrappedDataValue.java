// Stand-in for ProtocolLib's WrappedDataValue: one entity-metadata entry of a metadata packet.
package com.comphenix.protocol.wrappers;

public record WrappedDataValue(int index, WrappedDataWatcher.Serializer serializer, Object value) {
}
