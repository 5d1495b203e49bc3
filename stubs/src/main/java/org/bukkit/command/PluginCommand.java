// Stand-in for Bukkit's PluginCommand: a command declared in plugin.yml, run by its executor after the permission check.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private final String permission;
    private final String permissionMessage;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Stand-in only: the command as its entry under commands: in plugin.yml declares it. */
    public PluginCommand(String name, Map<?, ?> data, Plugin owner) {
        super(name, aliases(data.get("aliases")));
        this.owner = owner;
        permission = data.get("permission") == null ? null : data.get("permission").toString();
        permissionMessage = data.get("permission-message") == null ? null : data.get("permission-message").toString();
        usage = data.get("usage") == null ? "/" + name : data.get("usage").toString();
    }

    private static List<String> aliases(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) for (Object o : list) out.add(o.toString());
        else if (value != null) out.add(value.toString());
        return out;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Without the permission, the sender gets the declared permission-message (or the server's) and nothing runs. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            String message = permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                    : "§cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.";
            for (String line : message.split("\n")) if (!line.isEmpty()) sender.sendMessage(line);
            return true;
        }
        if (executor != null && executor.onCommand(sender, this, label, args)) return true;
        if (!usage.isEmpty()) for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        return false;
    }

    /** The tab completer's list; with none (or a null answer), the names of online players that match the last word. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : (executor instanceof TabCompleter t ? t : null);
        List<String> out = c == null ? null : c.onTabComplete(sender, this, alias, args);
        if (out != null) return out;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
