// Stand-in for Bukkit's NamespacedKey: a namespace and a key, as persistent data keys.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    private final String namespace;
    private final String key;

    /** As Bukkit: a part with other characters than a-z 0-9 . _ - (and / in the key) is refused. */
    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    /** As Bukkit: the plug-in's name and the key, both lower-cased. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    /**
     * As Bukkit: "namespace:key", or "key" in minecraft. Null when a part is empty or holds other
     * characters than a-z 0-9 . _ - (and / in the key).
     */
    public static NamespacedKey fromString(String string) {
        String[] parts = string.split(":", 3);
        if (parts.length > 2) return null;
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : "minecraft";
        String key = parts[parts.length - 1];
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) return null;
        return new NamespacedKey(namespace, key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
