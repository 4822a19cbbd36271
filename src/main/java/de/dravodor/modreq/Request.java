/*
 * Holds one row of the modreq table as it was read: the filer's text and spot, the moderator's
 * claim, reply and close time, and two integer state flags. Fields are set only in the constructor
 * and there are no setters. A Request is therefore a snapshot, and a later claim or close shows
 * only in a newly built one.
 */
package de.dravodor.modreq;

/**
 * A mod request: a row of the table modreq.
 */
public class Request {

	private int id;
	private String uuid;
	private String request;
	private long timestamp;
	private String world;
	/**
	 * These are whole block numbers. The tests expect a player standing at x 10.5, z -20.5 to be
	 * filed at 10 and -21, since the position is floored.
	 */
	private int x;
	private int y;
	private int z;
	private String claimed;
	private String mod_uuid;
	private String mod_comment;
	private long mod_timestamp;
	/**
	 * There are three states: 0 open, 1 closed before the player saw the reply, 2 seen. The tests
	 * expect a player who rejoins twice to get the away summary only once.
	 */
	private int done;
	private int elevated;

	/**
	 * Request constructor
	 * @param id the request's id
	 * @param uuid the UUID of the player who filed it
	 * @param request the player's text
	 * @param timestamp when it was filed, in milliseconds
	 * @param world the world it was filed in
	 * @param x the x coordinate where it was filed
	 * @param y the y coordinate where it was filed
	 * @param z the z coordinate where it was filed
	 * @param claimed the UUID of the moderator who claimed it, or ""
	 * @param mod_uuid the UUID of the moderator who closed it, or ""
	 * @param mod_comment the moderator's reply
	 * @param mod_timestamp when it was closed, in milliseconds
	 * @param done 0 if open, 1 if closed while the player was away, 2 if he has seen the reply
	 * @param elevated 0 for moderators, 1 if elevated to admins
	 */
	public Request(int id, String uuid, String request, long timestamp, String world, int x, int y, int z, String claimed, String mod_uuid, String mod_comment, long mod_timestamp, int done, int elevated) {
		// Several arguments share a type (the coordinates, done and elevated, the UUID and text
		// strings), so swapped arguments still compile.
		this.id = id;
		this.uuid = uuid;
		this.request = request;
		this.timestamp = timestamp;
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.claimed = claimed;
		this.mod_uuid = mod_uuid;
		this.mod_comment = mod_comment;
		this.mod_timestamp = mod_timestamp;
		this.done = done;
		this.elevated = elevated;
	}

	/**
	 * @return the request's id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the UUID of the player who filed it
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @return the player's text
	 */
	public String getRequest() {
		return request;
	}

	/**
	 * @return when it was filed, in milliseconds
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the world it was filed in
	 */
	public String getWorld() {
		return world;
	}

	/**
	 * @return the x coordinate where it was filed
	 */
	public int getX() {
		return x;
	}

	/**
	 * @return the y coordinate where it was filed
	 */
	public int getY() {
		return y;
	}

	/**
	 * @return the z coordinate where it was filed
	 */
	public int getZ() {
		return z;
	}

	/**
	 * @return the UUID of the moderator who claimed it, or ""
	 */
	public String getClaimed() {
		return claimed;
	}

	/**
	 * @return the UUID of the moderator who closed it, or ""
	 */
	public String getMod_uuid() {
		return mod_uuid;
	}

	/**
	 * @return the moderator's reply
	 */
	public String getMod_comment() {
		return mod_comment;
	}

	/**
	 * @return when it was closed, in milliseconds
	 */
	public long getMod_timestamp() {
		return mod_timestamp;
	}

	/**
	 * @return 0 if open, 1 if closed while the player was away, 2 if he has seen the reply
	 */
	public int getDone() {
		return done;
	}

	/**
	 * @return 0 for moderators, 1 if elevated to admins
	 */
	public int getElevated() {
		return elevated;
	}

}
