/*
 * Decides whether an ItemStack is filtered out, using three rule sets read from the plugin
 * configuration: material names, persistent-data keys and lore substrings. The constructor calls
 * reload once, and reload clears and refills all three sets, so calling it again after a config
 * change swaps the rules, while exclude only reads them. Entries that fail to parse are skipped
 * quietly, so a typo in the config removes that one rule rather than failing the load.
 */
package co.norlera.corpses.util;

import co.norlera.corpses.CorpsesPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class FilterService {
    private final CorpsesPlugin plugin;

    private final Set<Material> excludedMaterials = new HashSet<>();

    private final Set<NamespacedKey> excludedKeys = new HashSet<>();

    private final Set<String> loreTokens = new HashSet<>();

    public FilterService(CorpsesPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        excludedMaterials.clear();
        excludedKeys.clear();
        loreTokens.clear();

        FileConfiguration c = plugin.getConfig();

        List<String> mats = c.getStringList("filters.materials");
        for (String m : mats) {
            try {
                // Names are upper-cased before Material.valueOf, so "diamond_sword" and
                // "DIAMOND_SWORD" give the same material; an unknown name throws and is dropped by
                // the catch.
                excludedMaterials.add(Material.valueOf(m.toUpperCase(Locale.ROOT)));
            } catch (Exception ignored) {

            }
        }

        List<String> keys = c.getStringList("filters.pdc-keys");
        for (String k : keys) {
            String[] parts = k.split(":");
            // Only entries of the form "namespace:key" with exactly one colon and valid key
            // characters are used. Anything else is ignored.
            if (parts.length == 2) {
                try {
                    excludedKeys.add(new NamespacedKey(parts[0], parts[1]));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        List<String> lore = c.getStringList("filters.lore-contains");
        for (String s : lore) {
            // Tokens are stored lower-cased and exclude lower-cases each lore line too, so the
            // substring match ignores case on both sides.
            loreTokens.add(s.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Checks run in order: material, then each configured key under five common data types, then
     * lore, and the first hit returns true. An item whose meta is null can only be excluded by its
     * material.
     */
    public boolean exclude(ItemStack it) {
        if (excludedMaterials.contains(it.getType())) return true;

        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            for (NamespacedKey k : excludedKeys) {
                // Prüft alle gängigen Datentypen des Schlüssels
                if (pdc.has(k, PersistentDataType.BYTE) ||
                        pdc.has(k, PersistentDataType.INTEGER) ||
                        pdc.has(k, PersistentDataType.STRING) ||
                        pdc.has(k, PersistentDataType.BYTE_ARRAY) ||
                        pdc.has(k, PersistentDataType.INTEGER_ARRAY)) {
                    return true;
                }
            }
            if (meta.hasLore()) {
                for (String line : meta.getLore()) {
                    String low = line.toLowerCase(Locale.ROOT);
                    for (String token : loreTokens) {
                        if (low.contains(token)) return true;
                    }
                }
            }
        }
        return false;
    }
}
