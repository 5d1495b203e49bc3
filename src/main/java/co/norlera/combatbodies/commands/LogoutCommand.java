/*
 * Hands /logout to LogoutManager.startLogout when a player runs it; any other sender, such as the
 * console, gets a red refusal instead. Both paths return true, so Bukkit never prints the
 * command's usage text.
 */
package co.norlera.combatbodies.commands;

import co.norlera.combatbodies.logout.LogoutManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /logout: starts the safe logout countdown for the player who runs it.
 */
public final class LogoutCommand implements CommandExecutor {

    private final LogoutManager logoutManager;

    public LogoutCommand(LogoutManager logoutManager) {
        this.logoutManager = logoutManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds the sender as a Player only when the check passes.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }
        logoutManager.startLogout(player);
        return true;
    }
}
