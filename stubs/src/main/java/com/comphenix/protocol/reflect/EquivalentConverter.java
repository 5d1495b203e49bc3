// Stand-in for ProtocolLib's EquivalentConverter: turns a wrapper value into the value a packet carries.
package com.comphenix.protocol.reflect;

public interface EquivalentConverter<T> {

    Object getGeneric(T specific);
}
