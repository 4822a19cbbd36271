/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player has joined the server.
 */
public class PlayerJoinEvent {

	private final Player player;

	/**
	 * @param player the player who joined
	 */
	public PlayerJoinEvent(Player player) {
		// Bukkit's constructor also takes a join message.
		this.player = player;
	}

	/**
	 * @return the player who joined
	 */
	public Player getPlayer() {
		return player;
	}
}
