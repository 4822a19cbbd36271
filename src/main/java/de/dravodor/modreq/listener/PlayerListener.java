/*
 * Passes every player join to the plugin's onJoin; the handler only fires once this listener is
 * registered with the plugin manager.
 */
package de.dravodor.modreq.listener;

import de.dravodor.modreq.ModReq;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Event handling
 * Listens for the players' events.
 */
public class PlayerListener implements Listener {

	/**
	 * Hands a player who joins to the plugin.
	 * 
	 * @param event the join event
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		ModReq.getPlugin().onJoin(event.getPlayer());
	}
}
