// Stand-in for Bukkit's MetadataValue: a value another plug-in attached to an entity.
package org.bukkit.metadata;

public class MetadataValue {

    private final Object value;

    public MetadataValue(Object value) {
        this.value = value;
    }

    public Object value() { return value; }
}
