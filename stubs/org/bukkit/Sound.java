/* Stand-in for the Bukkit API: only the sounds that the plugin plays. */
package org.bukkit;

/**
 * Sounds that a player can hear.
 */
public enum Sound {
	/** The harp note's name up to Minecraft 1.12. */
	BLOCK_NOTE_HARP,
	/** The harp note's name from Minecraft 1.13. */
	BLOCK_NOTE_BLOCK_HARP
}
