/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit.command;

/**
 * Whoever sends a command: a player or the console.
 */
public interface CommandSender {

	/**
	 * Sends a chat message.
	 * @param message the message
	 */
	void sendMessage(String message);

	/**
	 * @param permission the permission's name
	 * @return true if the sender holds it
	 */
	boolean hasPermission(String permission);
}
