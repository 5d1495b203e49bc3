// Stand-in for Bukkit's TabCompleter: offers completions for a plug-in command's arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
