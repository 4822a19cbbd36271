/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit;

/**
 * A world on the server.
 */
public interface World {

	/**
	 * @return the world's name
	 */
	String getName();
}
