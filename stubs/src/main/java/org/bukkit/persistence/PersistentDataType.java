// Stand-in for Bukkit's PersistentDataType: the primitive types Dead Body stores in persistent data.
package org.bukkit.persistence;

/**
 * Only seven of Bukkit's types exist here, and none has Bukkit's toPrimitive or fromPrimitive
 * conversion.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new PrimitivePersistentDataType<>(byte[].class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new PrimitivePersistentDataType<>(int[].class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /** A type stored as it is. */
    class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {

        private final Class<T> type;

        PrimitivePersistentDataType(Class<T> type) {
            this.type = type;
        }

        public Class<T> getPrimitiveType() { return type; }

        public Class<T> getComplexType() { return type; }
    }
}
