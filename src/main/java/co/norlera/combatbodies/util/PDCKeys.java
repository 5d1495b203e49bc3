/*
 * Defines the persistent-data keys that mark an entity as a combat-logout proxy and tie it to its
 * owner and session, with helpers to read and write them. The keys are static and stay null until
 * init runs, so init must be called with the plugin before any other method. UUIDs are stored as
 * strings.
 */
package co.norlera.combatbodies.util;

import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class PDCKeys {

    public static NamespacedKey IS_PROXY;
    public static NamespacedKey OWNER_ID;
    public static NamespacedKey SESSION_ID;

    private PDCKeys() {
    }

    public static void init(JavaPlugin plugin) {
        IS_PROXY = new NamespacedKey(plugin, "combatbodies_proxy");
        OWNER_ID = new NamespacedKey(plugin, "combatbodies_owner");
        SESSION_ID = new NamespacedKey(plugin, "combatbodies_session");
    }

    public static boolean isProxy(PersistentDataContainer pdc) {
        Byte value = pdc.get(IS_PROXY, PersistentDataType.BYTE);
        // Only the exact byte 1 counts; a missing key or any other value reads as not a proxy.
        return value != null && value == (byte) 1;
    }

    public static void markProxy(PersistentDataContainer pdc) {
        pdc.set(IS_PROXY, PersistentDataType.BYTE, (byte) 1);
    }

    public static void setOwnerId(PersistentDataContainer pdc, UUID owner) {
        // A null id leaves any existing stored value in place rather than removing it.
        if (owner != null) {
            pdc.set(OWNER_ID, PersistentDataType.STRING, owner.toString());
        }
    }

    public static UUID getOwnerId(PersistentDataContainer pdc) {
        String raw = pdc.get(OWNER_ID, PersistentDataType.STRING);
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public static void setSessionId(PersistentDataContainer pdc, UUID sessionId) {
        if (sessionId != null) {
            pdc.set(SESSION_ID, PersistentDataType.STRING, sessionId.toString());
        }
    }

    public static UUID getSessionId(PersistentDataContainer pdc) {
        String raw = pdc.get(SESSION_ID, PersistentDataType.STRING);
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
