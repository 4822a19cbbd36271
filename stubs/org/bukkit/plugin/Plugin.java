/* Stand-in for the Bukkit API: the type by which the server knows a plugin. */
package org.bukkit.plugin;

/**
 * A plugin.
 */
public interface Plugin {
}
