// Stand-in for ProtocolLib's WrappedDataWatcher: entity metadata values by index, each with the serializer of its type.
package com.comphenix.protocol.wrappers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WrappedDataWatcher {

    private final Map<Integer, WrappedWatchableObject> objects = new TreeMap<>();

    public void setObject(WrappedDataWatcherObject object, Object value) {
        objects.put(object.getIndex(), new WrappedWatchableObject(object, value));
    }

    public List<WrappedWatchableObject> getWatchableObjects() {
        return new ArrayList<>(objects.values());
    }

    public static class WrappedDataWatcherObject {

        private final int index;
        private final Serializer serializer;

        public WrappedDataWatcherObject(int index, Serializer serializer) {
            this.index = index;
            this.serializer = serializer;
        }

        public int getIndex() {
            return index;
        }

        public Serializer getSerializer() {
            return serializer;
        }
    }

    public static class Registry {

        /**
         * Any class gets a new serializer in this stub, where ProtocolLib's registry throws for a
         * class it has no serializer for.
         */
        public static Serializer get(Class<?> type) {
            return new Serializer(type);
        }
    }

    public static class Serializer {

        private final Class<?> type;

        private Serializer(Class<?> type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }
}
