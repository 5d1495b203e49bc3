/*
 * Implements the admin command, which reloads config, prints key settings and the caller's state,
 * lists sessions with proxy status, or clears all sessions and proxies. Every path requires the
 * combatbodies.admin permission. Tab completion suggests the four main subcommand names by prefix,
 * and only for the first argument.
 */
package co.norlera.combatbodies.commands;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.proxy.ProxyService;
import co.norlera.combatbodies.session.CombatSession;
import co.norlera.combatbodies.session.CombatSessionManager;
import co.norlera.combatbodies.util.SafeZoneUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class CombatBodiesCommand implements CommandExecutor, TabCompleter {

    private final CombatBodiesPlugin plugin;
    private final CombatSessionManager sessionManager;
    private final ProxyService proxyService;

    public CombatBodiesCommand(CombatBodiesPlugin plugin, CombatSessionManager sessionManager, ProxyService proxyService) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
        this.proxyService = proxyService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after denial means Bukkit shows no usage text, so the denial line is the
        // only response.
        if (!sender.hasPermission("combatbodies.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so "Reload" works too. The aliases
        // "list" and "clear" are accepted but never offered by tab completion.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "reload" -> {
                plugin.reload();
                sender.sendMessage(ChatColor.GREEN + "[CombatBodies] combat-bodies.yml reloaded.");
            }
            case "status" -> handleStatus(sender);
            case "sessions", "list" -> handleList(sender);
            case "cleanup", "clear" -> handleClear(sender);
            default -> sendHelp(sender, label);
        }
        // Always true, including for unknown subcommands, which get the help text instead of
        // Bukkit's usage message.
        return true;
    }

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(ChatColor.YELLOW + "CombatBodies admin commands:");
        sender.sendMessage(ChatColor.GOLD + "/" + label + " reload" + ChatColor.GRAY + " - Reload combat-bodies.yml");
        sender.sendMessage(ChatColor.GOLD + "/" + label + " status" + ChatColor.GRAY + " - Show config + your current combat state");
        sender.sendMessage(ChatColor.GOLD + "/" + label + " sessions" + ChatColor.GRAY + " - List active combat sessions");
        sender.sendMessage(ChatColor.GOLD + "/" + label + " cleanup" + ChatColor.GRAY + " - Clear all sessions and remove proxies");
    }

    private void handleStatus(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "[CombatBodies] Module status");

        // These values are read from the live config with the shown fallbacks, so a file lacking
        // duration-seconds displays 12.
        boolean enabled = plugin.getConfig().getBoolean("combat-tag.enabled", true);
        int tagSeconds = plugin.getConfig().getInt("combat-tag.duration-seconds", 12);
        boolean tagPvp = plugin.getConfig().getBoolean("combat-tag.tag-on-pvp", true);
        boolean tagPve = plugin.getConfig().getBoolean("combat-tag.tag-on-pve", true);
        boolean safeZones = plugin.getConfig().getBoolean("safe-zones.enabled", false);
        int spawnRadius = plugin.getConfig().getInt("safe-zones.spawn-radius", 0);

        sender.sendMessage(ChatColor.GRAY + "enabled=" + enabled + " duration=" + tagSeconds + "s tagOnPvp=" + tagPvp + " tagOnPve=" + tagPve);
        sender.sendMessage(ChatColor.GRAY + "safeZones=" + safeZones + " spawnRadius=" + spawnRadius);
        sender.sendMessage(ChatColor.GRAY + "activeSessions=" + sessionManager.getAllSessions().size());

        // Only a player sender gets the personal line; console and other senders see just the
        // config and session count.
        if (sender instanceof Player p) {
            boolean inCombat = sessionManager.isInCombat(p);
            boolean inSafe = SafeZoneUtil.isInSpawnSafeZone(plugin.getConfig(), p.getLocation());
            sender.sendMessage(ChatColor.GRAY + "you=" + p.getName() + " inCombat=" + inCombat + " inSpawnSafeZone=" + inSafe);
        }
    }

    private void handleList(CommandSender sender) {
        Collection<CombatSession> sessions = sessionManager.getAllSessions();
        if (sessions.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "[CombatBodies] No active sessions.");
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + "[CombatBodies] Active sessions:");
        for (CombatSession s : sessions) {
            String playerName = s.getPlayerName();
            String state = s.getState().name();

            String proxyStatus = "none";
            // A proxy shows as "missing" when an id is recorded but Bukkit.getEntity finds no
            // living entity, for example when it was removed or its chunk is not loaded.
            if (s.getProxyEntityId() != null) {
                Entity e = Bukkit.getEntity(s.getProxyEntityId());
                proxyStatus = (e instanceof LivingEntity) ? "alive" : "missing";
            }

            sender.sendMessage(ChatColor.GOLD + "- " + playerName + ChatColor.GRAY +
                    " [state=" + state + ", proxy=" + proxyStatus + "]");
        }
    }

    private void handleClear(CommandSender sender) {
        // Proxies are swept before the sessions are cleared.
        proxyService.cleanUpStrayProxies();

        // Loops over a snapshot so clearing sessions during the loop never touches the collection
        // being read.
        List<CombatSession> copy = new ArrayList<>(sessionManager.getAllSessions());
        for (CombatSession s : copy) {
            sessionManager.clearSession(s.getPlayerId());
        }
        sender.sendMessage(ChatColor.GREEN + "[CombatBodies] Cleared all sessions and removed proxies.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("combatbodies.admin")) return Collections.emptyList();
        if (args.length == 1) {
            List<String> base = new ArrayList<>();
            base.add("reload");
            base.add("status");
            base.add("sessions");
            base.add("cleanup");
            // The prefix is lowercased to match the lowercase names, so "SE" suggests only
            // "sessions" and an empty argument suggests all four.
            String prefix = args[0].toLowerCase();
            List<String> out = new ArrayList<>();
            for (String b : base) {
                if (b.startsWith(prefix)) out.add(b);
            }
            return out;
        }
        // Second and later arguments get no suggestions.
        return Collections.emptyList();
    }
}
