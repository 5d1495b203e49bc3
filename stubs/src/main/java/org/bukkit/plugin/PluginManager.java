// Stand-in for Bukkit's PluginManager: loads a plug-in from its plugin.yml, holds its commands and permissions, and passes events to listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginManager {

    private record Handler(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Map<?, ?>> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager() {
    }

    /**
     * Stand-in only: reads plugin.yml from the loader, makes its main class with that loader (data
     * folder pluginsFolder/name), registers its commands and permissions and calls onLoad.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("plugin.yml");
            Map<String, Object> description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            String name = description.get("name").toString();
            JavaPlugin plugin = Class.forName(description.get("main").toString(), true, loader)
                    .asSubclass(JavaPlugin.class).getConstructor().newInstance();
            plugin.init(Bukkit.getServer(), description, new File(pluginsFolder, name));
            plugins.put(name, plugin);
            Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
            declared.forEach((label, data) -> {
                PluginCommand command = new PluginCommand(label, data instanceof Map<?, ?> m ? m : Map.of(), plugin);
                commands.put(label.toLowerCase(Locale.ROOT), command);
                for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            });
            Map<String, Object> perms = (Map<String, Object>) description.getOrDefault("permissions", Map.of());
            perms.forEach((node, data) -> permissions.put(node, data instanceof Map<?, ?> m ? m : Map.of()));
            plugin.onLoad();
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in from " + loader, e);
        }
    }

    /** Stand-in only: an enabled plug-in with nothing but a name, standing in for an optional plug-in. */
    public Plugin addStandIn(String name) {
        JavaPlugin plugin = new JavaPlugin() {};
        plugin.init(Bukkit.getServer(), Map.of("name", name), null);
        plugins.put(name, plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /** Stand-in only: a failure in onEnable is logged and the plug-in disabled again, as Paper does. */
    public void enablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Stand-in only: calls onDisable, then cancels the plug-in's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Stand-in only: the command registered under this name or alias. */
    public PluginCommand getCommand(String labelOrAlias) {
        return commands.get(labelOrAlias.toLowerCase(Locale.ROOT));
    }

    /**
     * Stand-in only: what a sender holds without an explicit setting, as Bukkit works it out. Every
     * declared permission whose default applies is granted with its children (a false child
     * inverts the grandchildren); a declared permission not granted that way is false; an
     * undeclared one belongs to operators.
     */
    public boolean permissionDefault(String node, boolean op) {
        Map<String, Boolean> granted = new HashMap<>();
        permissions.forEach((name, data) -> {
            if (appliesTo(data.get("default"), op)) grant(granted, name, true);
        });
        Boolean value = granted.get(node);
        if (value != null) return value;
        return !permissions.containsKey(node) && op;
    }

    private static boolean appliesTo(Object def, boolean op) {
        String d = def == null ? "op" : def.toString().toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "");
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> !op;
            default -> op;
        };
    }

    private void grant(Map<String, Boolean> granted, String node, boolean value) {
        granted.put(node, value);
        Map<?, ?> data = permissions.get(node);
        Object children = data == null ? null : data.get("children");
        if (children instanceof Map<?, ?> m) m.forEach((child, v) -> grant(granted, child.toString(), value != Boolean.FALSE.equals(v)));
        if (children instanceof List<?> l) for (Object child : l) grant(granted, child.toString(), value);
    }

    /** Registers every @EventHandler method of the listener that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, plugin, method, eh.priority(), eh.ignoreCancelled()));
        }
    }

    /** Stand-in only: drops the listener's handlers (HandlerList.unregisterAll). */
    public void unregisterAll(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    /**
     * Runs the handlers whose event type the event is an instance of, from LOWEST to MONITOR. A
     * cancelled event skips ignoreCancelled handlers; a handler's exception is logged and the rest
     * still run.
     */
    /** As in Bukkit, an event reaches the handlers of the class that holds its handler list: these share their parent's. */
    private static Class<?> listOwner(Class<?> type) {
        boolean shares = type == EntityDamageByEntityEvent.class || type == PlayerDeathEvent.class
            || type == EntityCombustByEntityEvent.class || type == EntityCombustByBlockEvent.class;
        return shares ? listOwner(type.getSuperclass()) : type;
    }

    public void callEvent(Event event) {
        List<Handler> due = new ArrayList<>();
        for (Handler h : handlers) {
            Class<?> type = h.method.getParameterTypes()[0];
            if (type.isInstance(event) && listOwner(type) == listOwner(event.getClass())) due.add(h);
        }
        due.sort(Comparator.comparing(Handler::priority));
        for (Handler h : due) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
