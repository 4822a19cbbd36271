/* Stand-in for the Bukkit API: the type of the server's console. */
package org.bukkit.command;

/**
 * The server's console, as a command sender.
 */
public interface ConsoleCommandSender extends CommandSender {
}
