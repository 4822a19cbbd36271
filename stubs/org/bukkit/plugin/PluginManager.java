/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/**
 * Hands the server's events to the plugins.
 */
public interface PluginManager {

	/**
	 * Registers the listener's methods marked with EventHandler.
	 * @param listener the listener
	 * @param plugin the plugin it belongs to
	 */
	void registerEvents(Listener listener, Plugin plugin);
}
