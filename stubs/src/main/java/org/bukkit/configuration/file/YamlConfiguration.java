// Stand-in for Bukkit's YamlConfiguration: reads and writes a configuration as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Nested maps become sections, except inside lists, where they stay maps. An ItemStack is
 * written as its serialize() map under the key "==" with Bukkit's class name, and such a map
 * anywhere in the file is read back as an ItemStack.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";

    /** A missing file gives an empty configuration; one that cannot be read or parsed is logged and gives an empty one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object root = revive(new Yaml(new SafeConstructor(new LoaderOptions())).load(Files.readString(file.toPath())));
            if (root instanceof Map<?, ?> map) fill(config, map);
            else if (root != null) throw new IOException("Top level is not a Map.");
        } catch (NoSuchFileException ignored) {
        } catch (IOException | RuntimeException e) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    private static Object revive(Object o) {
        if (o instanceof List<?>) {
            ListIterator<Object> it = ((List<Object>) o).listIterator();
            while (it.hasNext()) it.set(revive(it.next()));
        } else if (o instanceof Map<?, ?>) {
            Map<Object, Object> map = (Map<Object, Object>) o;
            map.replaceAll((k, v) -> revive(v));
            if (ITEM_STACK.equals(map.get("=="))) {
                map.remove("==");
                return ItemStack.deserialize((Map<String, Object>) o);
            }
        }
        return o;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> m) fill(section.createSection(key.toString()), m);
            else section.set(key.toString(), value);
        });
    }

    /** Writes block style, two-space indent, keys in insertion order; parent folders are made. */
    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        String data = new Yaml(options).dump(plain(this));
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), data.equals("{}\n") ? "" : data);
    }

    private static Object plain(Object o) {
        if (o instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) out.put(key, plain(section.get(key, null)));
            return out;
        }
        if (o instanceof ItemStack item) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", ITEM_STACK);
            out.putAll(item.serialize());
            return out;
        }
        if (o instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (o instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object e : list) out.add(plain(e));
            return out;
        }
        return o;
    }
}
