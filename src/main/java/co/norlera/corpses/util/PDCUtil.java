/*
 * Thin wrappers that read and write typed values in an entity's persistent data container, most of
 * them returning null or doing nothing when the entity or key is null. UUIDs are stored as a
 * 16-byte array, most significant half first. getUUID also accepts an older string form and
 * rewrites it to the byte form when it reads one. A value must be read back with the same data
 * type it was written with.
 */
package co.norlera.corpses.util;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PDCUtil {

    public static void setByte(Entity e, NamespacedKey key, byte val) {
        e.getPersistentDataContainer().set(key, PersistentDataType.BYTE, val);
    }

    /**
     * True only when a byte is stored and equals 1, so a stored 0 and an absent key both read
     * false; the entity and key must be non-null here, as there is no guard.
     */
    public static boolean hasByte(Entity e, NamespacedKey key) {
        Byte b = e.getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        return b != null && b == 1;
    }

    public static Byte getByte(Entity e, NamespacedKey key) {
        if (e == null || key == null) return null;
        return e.getPersistentDataContainer().get(key, PersistentDataType.BYTE);
    }

    public static void setString(Entity e, NamespacedKey key, String value) {
        if (e == null || key == null || value == null) return;
        e.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
    }

    public static String getString(Entity e, NamespacedKey key) {
        if (e == null || key == null) return null;
        return e.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    public static void setUUID(Entity e, NamespacedKey key, UUID id) {
        if (e == null || key == null || id == null) return;
        byte[] bytes = asBytes(id);
        e.getPersistentDataContainer().set(key, PersistentDataType.BYTE_ARRAY, bytes);
    }

    /**
     * Tries the byte-array form first and accepts it only at exactly 16 bytes. Anything else,
     * including a read that throws because a string is stored under the key, moves on to the
     * string form.
     */
    public static UUID getUUID(Entity e, NamespacedKey key) {
        if (e == null || key == null) return null;
        PersistentDataContainer pdc = e.getPersistentDataContainer();

        // New format: BYTE_ARRAY UUID.
        try {
            byte[] b = pdc.get(key, PersistentDataType.BYTE_ARRAY);
            if (b != null && b.length == 16) return asUUID(b);
        } catch (IllegalArgumentException ignored) {
            // Type mismatch (e.g., old STRING value) – fall through to legacy parse.
        } catch (Throwable ignored) {
            // Unexpected PDC issue; fall through to legacy parse.
        }

        // Legacy format: STRING UUID.
        try {
            String s = pdc.get(key, PersistentDataType.STRING);
            if (s == null || s.isBlank()) return null;
            UUID parsed = UUID.fromString(s.trim());

            // Best-effort migrate to BYTE_ARRAY format.
            try {
                // Writing back the byte form means the next read of this entity takes the first
                // path; a failure here does not change the returned value.
                pdc.set(key, PersistentDataType.BYTE_ARRAY, asBytes(parsed));
            } catch (Throwable ignored) {
                // Ignore migration failures.
            }

            return parsed;
        } catch (IllegalArgumentException ignored) {
            // A stored string that is not a valid UUID yields null, just as a missing or blank one
            // does.
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void setInt(Entity e, NamespacedKey key, int val) {
        if (e == null || key == null) return;
        e.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, val);
    }

    public static Integer getInt(Entity e, NamespacedKey key) {
        if (e == null || key == null) return null;
        return e.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
    }

    public static void setDouble(Entity e, NamespacedKey key, double val) {
        if (e == null || key == null) return;
        e.getPersistentDataContainer().set(key, PersistentDataType.DOUBLE, val);
    }

    public static Double getDouble(Entity e, NamespacedKey key) {
        if (e == null || key == null) return null;
        return e.getPersistentDataContainer().get(key, PersistentDataType.DOUBLE);
    }

    /**
     * ByteBuffer is big-endian by default, so bytes 0 to 7 hold the most significant long and
     * bytes 8 to 15 the least, the same layout asUUID reads back.
     */
    private static byte[] asBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    private static UUID asUUID(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long msb = bb.getLong();
        long lsb = bb.getLong();
        return new UUID(msb, lsb);
    }
}
