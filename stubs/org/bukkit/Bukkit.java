/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/**
 * Static access to the running server.
 */
public final class Bukkit {

	private static Server server;

	/**
	 * Sets the running server; the host calls it once.
	 * @param server the server
	 */
	public static void setServer(Server server) {
		// Setting the server a second time replaces it in this stub, unlike Bukkit, which throws
		// UnsupportedOperationException.
		Bukkit.server = server;
	}

	/**
	 * @return the running server
	 */
	public static Server getServer() {
		return server;
	}

	/**
	 * @return the server's plugin manager
	 */
	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	/**
	 * @param name the world's name
	 * @return the world, or null if the server knows none of that name
	 */
	public static World getWorld(String name) {
		return server.getWorld(name);
	}

	/**
	 * @param id the player's UUID
	 * @return the online player, or null
	 */
	public static Player getPlayer(UUID id) {
		return server.getPlayer(id);
	}

	/**
	 * @return the players online
	 */
	public static Collection<? extends Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	/**
	 * @param id the player's UUID
	 * @return the player, online or not; his name is null if the server never saw him
	 */
	public static OfflinePlayer getOfflinePlayer(UUID id) {
		return server.getOfflinePlayer(id);
	}
}
