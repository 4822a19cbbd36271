/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit.command;

/**
 * A command.
 */
public abstract class Command {

	private final String name;

	/**
	 * @param name the command's name
	 */
	protected Command(String name) {
		this.name = name;
	}

	/**
	 * @return the command's name
	 */
	public String getName() {
		return name;
	}
}
