// Stand-in for Bukkit's Server: one flat world, the online players, plug-ins, scheduler and console, all in memory.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private int lastEntityId;

    public Server() {
        logger.setUseParentHandlers(false);
        // Each log record goes to standard output, led by [Server] and any level other than INFO,
        // with its stack trace.
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                System.out.println("[Server] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }
            @Override
            public void flush() {}
            @Override
            public void close() {}
        });
        worlds.add(new World("world"));
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Logger getLogger() { return logger; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Returns the server's own list, so a caller that adds or removes changes the worlds;
     * CraftBukkit hands out a copy.
     */
    public List<World> getWorlds() { return worlds; }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    public Player getPlayer(UUID id) { return online.get(id); }

    /**
     * Needs the whole name here, case ignored, where Bukkit's getPlayer also accepts a name prefix
     * and picks the closest match.
     */
    public Player getPlayer(String name) { return getPlayerExact(name); }

    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known.get(id);
        return p != null ? p : offline(null, id);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        // An unknown name gets the offline-mode UUID here, with no profile lookup as an
        // online-mode server may make.
        return offline(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    private static OfflinePlayer offline(String name, UUID id) {
        return new OfflinePlayer() {
            public String getName() { return name; }
            public UUID getUniqueId() { return id; }
        };
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = pluginManager.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** Stand-in only: what the command's tab completer offers for the last word of the line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(parts[0]);
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Stand-in only: the player joins. */
    public void addPlayer(Player player) {
        online.put(player.getUniqueId(), player);
        known.put(player.getUniqueId(), player);
    }

    /** Stand-in only: the player leaves. */
    public void removePlayer(Player player) {
        online.remove(player.getUniqueId());
    }

    /** Stand-in only: the id of the next entity created. */
    public int nextEntityId() { return ++lastEntityId; }

    /** Stand-in only: advances the scheduler by n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }
}
