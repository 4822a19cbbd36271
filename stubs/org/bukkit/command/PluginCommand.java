/* Stand-in for the Bukkit API: only the members that the plugin and the stand-in server use. */
package org.bukkit.command;

/**
 * A command that a plugin's plugin.yml declares.
 */
public class PluginCommand extends Command {

	private final String permission;
	private CommandExecutor executor;

	/**
	 * @param name the command's name
	 * @param permission the permission it needs, or null
	 */
	public PluginCommand(String name, String permission) {
		super(name);
		this.permission = permission;
	}

	/**
	 * @param executor what runs the command
	 */
	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Runs the command, unless the sender lacks its permission.
	 * @param sender who sent it
	 * @param label the name or alias it was typed as
	 * @param args its arguments
	 * @return what the executor returns, or true if the sender was refused
	 */
	public boolean execute(CommandSender sender, String label, String[] args) {
		if (permission != null && !sender.hasPermission(permission)) {
			sender.sendMessage("You do not have the permission " + permission + " for /" + label + ".");
			return true;
		}
		// A false result is only returned here, whereas Bukkit would also send the command's usage
		// from plugin.yml to the sender.
		return executor.onCommand(sender, this, label, args);
	}
}
