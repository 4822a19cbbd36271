/* Stand-in for the Bukkit API: only the colours that the plugin uses. */
package org.bukkit;

/**
 * Colour codes for chat messages.
 */
public enum ChatColor {
	WHITE('f');

	private final char code;

	/**
	 * @param code the colour's code character
	 */
	ChatColor(char code) {
		this.code = code;
	}

	/**
	 * @return the colour code as it stands in a message
	 */
	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
