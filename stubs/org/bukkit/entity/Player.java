/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/**
 * A player online.
 */
public interface Player extends OfflinePlayer, CommandSender {

	/**
	 * @return the player's UUID
	 */
	UUID getUniqueId();

	/**
	 * @return where the player stands
	 */
	Location getLocation();

	/**
	 * Moves the player.
	 * @param location where to
	 * @return true if the player was moved
	 */
	boolean teleport(Location location);

	/**
	 * Plays a sound to the player.
	 * @param location where the sound comes from
	 * @param sound the sound
	 * @param volume its volume
	 * @param pitch its pitch
	 */
	void playSound(Location location, Sound sound, float volume, float pitch);
}
