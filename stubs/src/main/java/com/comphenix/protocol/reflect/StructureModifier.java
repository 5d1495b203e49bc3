// Stand-in for ProtocolLib's StructureModifier: one kind of packet field, keeping each value written by index.
package com.comphenix.protocol.reflect;

import java.util.Map;
import java.util.TreeMap;

public class StructureModifier<T> {

    private final Map<Integer, T> values = new TreeMap<>();

    public T read(int index) {
        return values.get(index);
    }

    public StructureModifier<T> write(int index, T value) {
        values.put(index, value);
        return this;
    }

    public StructureModifier<T> writeSafely(int index, T value) {
        return write(index, value);
    }

    /** Nothing written yet is the default, so this forgets what was written. */
    public StructureModifier<T> writeDefaults() {
        values.clear();
        return this;
    }

    /** The number of fields written. */
    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
