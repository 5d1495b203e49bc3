// Stand-in for Bukkit's ItemMeta: display name, lore, custom model data, flags and persistent data of an item.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Bukkit's ItemMeta is an interface the server implements; here it is a concrete class that holds
 * its values in fields.
 */
public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer container = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    /** A copy, or null when there is none. */
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public boolean hasCustomModelData() { return customModelData != null; }

    public int getCustomModelData() { return customModelData; }

    public void setCustomModelData(Integer data) { customModelData = data; }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    public PersistentDataContainer getPersistentDataContainer() { return container; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = getLore();
            copy.flags = EnumSet.copyOf(flags);
            copy.container = PersistentDataContainer.deserialize(container.serialize());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        ItemMeta other = (ItemMeta) o;
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && Objects.equals(customModelData, other.customModelData) && flags.equals(other.flags)
                && container.equals(other.container);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData, flags, container); }

    /** What is set, in plain YAML values, under Bukkit's key names. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", displayName);
        if (lore != null) map.put("lore", getLore());
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (!flags.isEmpty()) map.put("ItemFlags", flags.stream().map(Enum::name).toList());
        Map<String, Object> values = container.serialize();
        if (!values.isEmpty()) map.put("PublicBukkitValues", values);
        return map;
    }

    /** Reads back what serialize wrote. */
    @SuppressWarnings("unchecked")
    public void load(Map<String, Object> map) {
        // Bukkit builds a new meta from such a map, but load changes this one: flags add to those
        // already set, missing custom model data or persistent values leave the old ones, and
        // display name and lore are replaced.
        displayName = (String) map.get("display-name");
        setLore((List<String>) map.get("lore"));
        if (map.get("custom-model-data") instanceof Number n) customModelData = n.intValue();
        if (map.get("ItemFlags") instanceof List<?> names) for (Object name : names) flags.add(ItemFlag.valueOf((String) name));
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> values) container = PersistentDataContainer.deserialize((Map<String, Object>) values);
    }
}
