// Stand-in for Bukkit's PersistentDataContainer: typed values by NamespacedKey on an entity or an item.
package org.bukkit.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;

/**
 * Bukkit's PersistentDataContainer is an interface; this concrete class keeps the values in one
 * insertion-ordered map.
 */
public class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * The value is stored as given, with no conversion through the type, and a null value is kept
     * where Bukkit rejects it.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    /** True when a value of that type is stored under the key. */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    /** Null when nothing is stored; as Bukkit, an IllegalArgumentException when a value of another type is. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is not a " + type.getPrimitiveType().getSimpleName());
        }
        // The stored object itself is cast and returned, where Bukkit passes it through the type's
        // fromPrimitive.
        return type.getComplexType().cast(value);
    }

    public void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer other && serialize().equals(other.serialize());
    }

    @Override
    public int hashCode() { return serialize().hashCode(); }

    /** Each key as "namespace:key" to [type, value], arrays as lists of numbers. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key.toString(), List.of(value.getClass().getSimpleName(), plain(value))));
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof byte[] bytes) {
            List<Integer> list = new ArrayList<>();
            for (byte b : bytes) list.add((int) b);
            return list;
        }
        if (value instanceof int[] ints) return Arrays.stream(ints).boxed().toList();
        if (value instanceof Byte b) return b.intValue();
        return value;
    }

    public static PersistentDataContainer deserialize(Map<String, Object> map) {
        PersistentDataContainer container = new PersistentDataContainer();
        map.forEach((name, entry) -> {
            Object raw = ((List<?>) entry).get(1);
            Object value = switch ((String) ((List<?>) entry).get(0)) {
                case "Byte" -> ((Number) raw).byteValue();
                case "Integer" -> ((Number) raw).intValue();
                case "Long" -> ((Number) raw).longValue();
                case "Double" -> ((Number) raw).doubleValue();
                case "byte[]" -> {
                    List<?> list = (List<?>) raw;
                    byte[] bytes = new byte[list.size()];
                    for (int i = 0; i < bytes.length; i++) bytes[i] = ((Number) list.get(i)).byteValue();
                    yield bytes;
                }
                case "int[]" -> ((List<?>) raw).stream().mapToInt(n -> ((Number) n).intValue()).toArray();
                default -> raw;
            };
            int colon = name.indexOf(':');
            container.values.put(new NamespacedKey(name.substring(0, colon), name.substring(colon + 1)), value);
        });
        return container;
    }
}
