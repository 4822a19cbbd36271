/* Stand-in for the Bukkit API: only the members that the plugin and the stand-in server use. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/**
 * The server that runs the plugin.
 */
public interface Server {

	/**
	 * @return the console, as a command sender
	 */
	ConsoleCommandSender getConsoleSender();

	/**
	 * @return the version of the Bukkit API that the server implements
	 */
	String getBukkitVersion();

	/**
	 * @return the plugin manager
	 */
	PluginManager getPluginManager();

	/**
	 * @param name a command's name or alias
	 * @return the command that plugin.yml declares, or null
	 */
	PluginCommand getPluginCommand(String name);

	/**
	 * @param name the world's name
	 * @return the world, or null
	 */
	World getWorld(String name);

	/**
	 * @param id the player's UUID
	 * @return the online player, or null
	 */
	Player getPlayer(UUID id);

	/**
	 * @return the players online
	 */
	Collection<? extends Player> getOnlinePlayers();

	/**
	 * @param id the player's UUID
	 * @return the player, online or not
	 */
	OfflinePlayer getOfflinePlayer(UUID id);
}
