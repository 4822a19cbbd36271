/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit;

/**
 * A spot in a world.
 */
public class Location {

	private World world;
	private double x, y, z;

	/**
	 * @param world the world
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param z z coordinate
	 */
	public Location(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * @return the world
	 */
	public World getWorld() {
		return world;
	}

	/**
	 * @return the x coordinate of the block at this spot
	 */
	public int getBlockX() {
		return (int) Math.floor(x);
	}

	/**
	 * @return the y coordinate of the block at this spot
	 */
	public int getBlockY() {
		return (int) Math.floor(y);
	}

	/**
	 * @return the z coordinate of the block at this spot
	 */
	public int getBlockZ() {
		return (int) Math.floor(z);
	}
}
