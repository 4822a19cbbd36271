/* Stand-in for the Bukkit API: the type of a scheduled task. */
package org.bukkit.scheduler;

/**
 * A task that the scheduler holds.
 */
public interface BukkitTask {
}
