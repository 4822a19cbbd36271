/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit;

/**
 * A player whom the server knows, online or not.
 */
public interface OfflinePlayer {

	/**
	 * @return the player's name, or null if the server never saw him
	 */
	String getName();

	/**
	 * @return true if the player is online
	 */
	boolean isOnline();
}
