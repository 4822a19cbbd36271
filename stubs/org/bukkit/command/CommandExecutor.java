/* Stand-in for the Bukkit API: only the members that the plugin implements. */
package org.bukkit.command;

/**
 * Runs commands.
 */
public interface CommandExecutor {

	/**
	 * Runs a command.
	 * @param sender who sent it
	 * @param command the command
	 * @param label the name or alias it was typed as
	 * @param args its arguments
	 * @return false to have the sender shown the usage
	 */
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
