/* Stand-in for the Bukkit API: the type of an event listener. */
package org.bukkit.event;

/**
 * An object whose methods marked with EventHandler receive events.
 */
public interface Listener {
}
