// Stand-in for Bukkit's CommandSender: whoever runs a command, the console or a player.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
