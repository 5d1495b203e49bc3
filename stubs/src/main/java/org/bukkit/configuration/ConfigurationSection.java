// Stand-in for Bukkit's ConfigurationSection: values and nested sections in insertion order, reached by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The typed getters convert like Bukkit: numbers to the asked type (an int read as double, a
 * double truncated to int), anything to a string; a missing or mistyped value gives the default.
 */
public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();

    protected ConfigurationSection() {
    }

    /**
     * An empty path gives def here; Bukkit returns the section itself for it.
     */
    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            if (!(section.map.get(path.substring(0, dot)) instanceof ConfigurationSection next)) return def;
            section = next;
            path = path.substring(dot + 1);
        }
        Object value = section.map.get(path);
        return value != null ? value : def;
    }

    /** Sets the value, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            if (!(section.map.get(key) instanceof ConfigurationSection)) {
                if (value == null) return;
                section.map.put(key, new ConfigurationSection());
            }
            section = (ConfigurationSection) section.map.get(key);
            path = path.substring(dot + 1);
        }
        if (value == null) section.map.remove(path);
        else section.map.put(path, value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public boolean contains(String path) {
        return get(path, null) != null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection s) for (String sub : s.getKeys(true)) keys.add(key + "." + sub);
        });
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path, null) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return get(path, null) instanceof List<?> list ? list : null;
    }

    /** Strings and plain numbers, booleans and characters, as strings; an empty list when missing. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        List<?> list = getList(path);
        // Characters are dropped here; Bukkit adds their code values as doubles.
        if (list != null) for (Object o : list) {
            if (o instanceof Number n) out.add(n.doubleValue());
            else if (o instanceof String s) {
                try {
                    out.add(Double.valueOf(s));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }
}
