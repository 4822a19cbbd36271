/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit.scheduler;

import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

/**
 * A task that the plugin hands to the server's scheduler.
 * In the stand-in every task runs on the one scheduler thread, in the order given.
 */
public abstract class BukkitRunnable implements Runnable {

	/**
	 * Runs the task on the next tick.
	 * @param plugin the plugin it belongs to
	 * @return the task
	 */
	public BukkitTask runTask(Plugin plugin) {
		return schedule(0);
	}

	/**
	 * Runs the task off the server's main thread.
	 * @param plugin the plugin it belongs to
	 * @return the task
	 */
	public BukkitTask runTaskAsynchronously(Plugin plugin) {
		return schedule(0);
	}

	/**
	 * Runs the task off the server's main thread after a delay.
	 * @param plugin the plugin it belongs to
	 * @param delay the delay in ticks of 50 ms
	 * @return the task
	 */
	public BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
		return schedule(delay);
	}

	/**
	 * @param delay the delay in ticks of 50 ms
	 * @return the task
	 */
	private BukkitTask schedule(long delay) {
		// The plugin argument is ignored and rescheduling the same task is allowed, while Bukkit
		// throws IllegalStateException for a task already scheduled.
		StandInServer.SCHEDULER.schedule(() -> {
			try {
				run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}, delay * 50, TimeUnit.MILLISECONDS);
		return new BukkitTask() {
		};
	}
}
