/*
 * Keeps player help requests in a MySQL or SQLite table named modreq, with moderator notes in
 * modreq_notes, and lets players file them and moderators list, search, claim, elevate, annotate,
 * close and reopen them. Each public action schedules a BukkitRunnable that opens its own handler
 * through openDatabaseConnection, builds SQL text from the command arguments, replies with
 * language-file strings and closes the handler on every exit path. The tasks share the static
 * plugin instance, cfg, lang, the per-thread date formatter and VERSION, all set by onEnable and
 * ReloadConfiguration, so onEnable must run before any other method. The done column goes from 0
 * (open) to 1 (closed while the requester was offline) or 2 (closed and seen), and onJoin moves 1
 * to 2 after showing the result.
 */
package de.dravodor.modreq;

import de.dravodor.modreq.commands.PlayerCommands;
import de.dravodor.modreq.listener.PlayerListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * ModReq plugin.
 */
public class ModReq extends JavaPlugin {

	/**
	 * Set in onEnable and returned by getPlugin; it stays null until the server enables the
	 * plugin.
	 */
	private static ModReq plugin = null;
	/**
	 * Replaced by every ReloadConfiguration call; tasks read it through getConfiguration when they
	 * run, so a reload during a task can change the values that task sees halfway through.
	 */
	private Configuration cfg = null;
	/**
	 * Replaced together with cfg on reload, and read by every message the plugin sends, including
	 * the date pattern and locale tag used to build format.
	 */
	private LanguageFile lang = null;
	/**
	 * Rebuilt on every reload so a new pattern or locale takes effect; each thread creates its own
	 * formatter lazily on its first get().
	 */
	private ThreadLocal<SimpleDateFormat> format = null; // one per thread: the async tasks format dates at the same time
	/**
	 * Holds one of "1.12", "1.13" or "unknown", as set by version(), and playSound uses it to pick
	 * the sound constant name.
	 */
	private String VERSION = ""; // Minecraft Version

	/**
	 * This method will be called when Bukkit enables the plugin.
	 */
	@Override
	public void onEnable() {
		// Assigned first so that getPlugin returns this instance for everything that runs during
		// and after enabling.
		plugin = this;

		// Read Minecraft Version
		this.version();

		// Load configurations
		this.ReloadConfiguration(this.getServer().getConsoleSender());

		// Register player commands
		this.getCommand("modreq").setExecutor(new PlayerCommands());
		// Each command name must be declared in the plugin's descriptor, because getCommand
		// returns null for an unknown name and the call would then fail during enabling; every
		// command gets its own PlayerCommands instance.
		this.getCommand("check").setExecutor(new PlayerCommands());
		this.getCommand("done").setExecutor(new PlayerCommands());
		this.getCommand("tpid").setExecutor(new PlayerCommands());
		this.getCommand("claim").setExecutor(new PlayerCommands());
		this.getCommand("unclaim").setExecutor(new PlayerCommands());
		this.getCommand("reopen").setExecutor(new PlayerCommands());
		this.getCommand("elevate").setExecutor(new PlayerCommands());
		this.getCommand("mrreload").setExecutor(new PlayerCommands());
		this.getCommand("mrnote").setExecutor(new PlayerCommands());

		// Register listener
		PluginManager pm = Bukkit.getPluginManager();
		// The listener is registered after the configuration and the commands are ready, so events
		// it handles can use cfg and lang.
		pm.registerEvents(new PlayerListener(), this);

		// cfg was set by the ReloadConfiguration call above, so the database type logged here is
		// the one the tasks will use.
		if (cfg.isMySQL()) {
			this.getLogger().info("Plugin enabled (database: MySQL).");
		} else {
			this.getLogger().info("Plugin enabled (database: SQLite).");
		}
	}

	/**
	 * This method will be called when Bukkit disables the plugin.
	 */
	@Override
	public void onDisable() {
		// Nothing is released here because every task opens and closes its own database handler.
		this.getLogger().info("Plugin disabled.");
	}

	/**
	 * Reloads the configurations.
	 */
	public void ReloadConfiguration(CommandSender sender) {
		// Fresh objects replace the old ones, and lang must exist before the next two lines read
		// the locale tag and date pattern from it.
		cfg = new Configuration();
		lang = new LanguageFile();
		Locale locale = Locale.forLanguageTag(this.getLanguageFile().getLangString("general.LANGUAGE-TAG"));
		String pattern = this.getLanguageFile().getLangString("general.DATE-FORMAT");
		// The lambda captures pattern and locale, so an invalid pattern makes SimpleDateFormat
		// throw on each thread's first get() rather than here.
		format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern, locale));

		// The connection is opened only to create missing tables and to prove the settings work; a
		// failed open is logged inside openDatabaseConnection and the null result is passed
		// straight to closeDatabaseConnection, which ignores it.
		DatabaseHandler dbHandler = this.openDatabaseConnection();
		this.closeDatabaseConnection(dbHandler);
	}

	/**
	 * Reads the Minecraft version.
	 */
	private void version() {
		// The Bukkit version string is tested by substring, so for example "1.13.2-R0.1-SNAPSHOT"
		// maps to "1.13", and a server version containing neither "1.12" nor "1.13" maps to
		// "unknown".
		if (this.getServer().getBukkitVersion().contains("1.12")) {
			VERSION = "1.12";
		} else if (this.getServer().getBukkitVersion().contains("1.13")) {
			VERSION = "1.13";
		} else {
			VERSION = "unknown";
		}
	}

	/**
	 * Opens the database connection.
	 * 
	 * @return the database handler, or null if the connection failed
	 */
	private DatabaseHandler openDatabaseConnection() {
		// Called at the start of every task, so each task works on its own connection built from
		// the current cfg; the final boolean chooses MySQL over SQLite.
		DatabaseHandler dbHandler = new DatabaseHandler(getLogger(), cfg.getMySQLHost(), cfg.getMySQLPort(),
				cfg.getMySQLDatabase(), cfg.getMySQLUser(), cfg.getMySQLPassword(),
				"modreq", "plugins/ModReq", cfg.isMySQL());
		try {
			// A null result from open() and an SQLException both count as failure: both log
			// user@host:port and return null, and every caller checks for null before it uses the
			// handler.
			if (dbHandler.open() == null) {
				this.getLogger().warning("Cannot open connection: " + cfg.getMySQLUser() + "@" + cfg.getMySQLHost()
						+ ":" + cfg.getMySQLPort());
				return null;
			}
		} catch (SQLException e) {
			this.getLogger().warning(e.getMessage());
			this.getLogger().warning("Cannot open connection: " + cfg.getMySQLUser() + "@" + cfg.getMySQLHost() + ":"
					+ cfg.getMySQLPort());
			return null;
		}

		// Table creation runs on every open, and checkTable keeps existing tables untouched; the
		// two branches differ only in dialect, with MySQL using auto_increment and trailing
		// UNSIGNED, and SQLite using AUTOINCREMENT on INTEGER PRIMARY KEY.
		if (cfg.isMySQL()) { // MySQL
			if (!dbHandler.checkTable("modreq")) {
				// The defaults matter: the INSERT in newModReq lists only uuid through z, so a new
				// row starts unclaimed with claimed and mod_uuid set to '', done and elevated set
				// to 0 and mod_timestamp set to 0, and the rest of the class treats '' as meaning
				// "not set".
				dbHandler.createTable(
						"CREATE TABLE modreq (" + "id INTEGER(10) UNSIGNED PRIMARY KEY auto_increment, "
								+ "uuid CHAR(36), " + "request VARCHAR(256), " + "timestamp BIGINT(13) UNSIGNED, "
								+ "world VARCHAR(256), " + "x INTEGER(11), " + "y INTEGER(11), " + "z INTEGER(11), "
								+ "claimed CHAR(36) NOT NULL DEFAULT '', " + "mod_uuid CHAR(36) NOT NULL DEFAULT '', "
								+ "mod_comment VARCHAR(256) NOT NULL DEFAULT '', "
								+ "mod_timestamp BIGINT(13) UNSIGNED NOT NULL DEFAULT '0', "
								+ "done TINYINT(1) UNSIGNED NOT NULL DEFAULT '0', "
								+ "elevated TINYINT(1) UNSIGNED NOT NULL DEFAULT '0')");
			}
			// Notes point to their request through modreq_id with no declared foreign key, so
			// doneModReq deletes them explicitly.
			if (!dbHandler.checkTable("modreq_notes")) {
				dbHandler.createTable("CREATE TABLE modreq_notes (" + "id INTEGER(10) UNSIGNED PRIMARY KEY auto_increment, "
						+ "modreq_id INTEGER(10) UNSIGNED, " + "uuid CHAR(36), " + "note VARCHAR(256))");
			}
		} else { // SQLite
			if (!dbHandler.checkTable("modreq")) {
				dbHandler.createTable(
						"CREATE TABLE modreq (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "uuid CHAR(36), "
								+ "request VARCHAR(256), " + "timestamp UNSIGNED BIGINT(13), " + "world VARCHAR(256), "
								+ "x INTEGER(11), " + "y INTEGER(11), " + "z INTEGER(11), "
								+ "claimed CHAR(36) NOT NULL DEFAULT '', " + "mod_uuid CHAR(36) NOT NULL DEFAULT '', "
								+ "mod_comment VARCHAR(256) NOT NULL DEFAULT '', "
								+ "mod_timestamp UNSIGNED BIGINT(13) NOT NULL DEFAULT '0', "
								+ "done UNSIGNED TINYINT(1) NOT NULL DEFAULT '0', "
								+ "elevated UNSIGNED TINYINT(1) NOT NULL DEFAULT '0')");
			}
			if (!dbHandler.checkTable("modreq_notes")) {
				// The SQLite notes table mirrors the MySQL one, so the note queries work the same
				// on both databases.
				dbHandler.createTable("CREATE TABLE modreq_notes (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "modreq_id UNSIGNED INTEGER(10), " + "uuid CHAR(36), " + "note VARCHAR(256))");
			}
		}

		// The caller owns the open handler and must hand it to closeDatabaseConnection on every
		// path.
		return dbHandler;
	}

	/**
	 * Closes the database connection.
	 * 
	 * @param dbHandler
	 */
	private void closeDatabaseConnection(DatabaseHandler dbHandler) {
		try {
			// A null handler and a connection that checkConnection reports as down both return
			// without closing; any exception from close is printed and not rethrown.
			if(dbHandler == null) return;
			if(!dbHandler.checkConnection()) return;
			dbHandler.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Files a new mod request.
	 * 
	 * @param player
	 * @param args
	 * @param loc
	 */
	public void newModReq(Player player, String[] args, Location loc) {
		// The task captures player, args and loc and runs off the main thread, so the database
		// calls do not block the server.
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// The same open, check-for-null and report pattern starts every task below.
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					// Check for maximum number of open modreqs for player
					sqlres = dbHandler.query("SELECT COUNT(id) FROM modreq WHERE uuid='"
							+ player.getUniqueId().toString() + "' AND done='0'");
					if (sqlres != null) {
						if (sqlres.next()) {
							// The two comparisons together mean "at or above the limit": with a
							// limit of 3, a player who already has 3 open requests is refused a
							// fourth.
							if (sqlres.getInt(1) == getConfiguration().getMax_open_modreqs() || sqlres.getInt(1) > getConfiguration().getMax_open_modreqs()) {
								// The limit is a plain number, so using it as a replaceAll
								// replacement cannot trigger the regex replacement syntax.
								player.sendMessage(getLanguageFile().getLangString("error.MAX-OPEN-MODREQS").replaceAll("%max", "" + getConfiguration().getMax_open_modreqs()));
								sqlres.close();
								closeDatabaseConnection(dbHandler);
								return;
							}
						}
					}
					
					// set request message
					String request = "";
					// Words are joined with a trailing space after each one, so ["fix", "door"]
					// becomes "fix door ".
					for (int i = 0; i < args.length; i++) {
						request += (args[i] + " ");
					}
					// Every single quote is removed because the text is placed between quotes in
					// the SQL string, so "don't" is stored as "dont".
					request = request.replaceAll("'", ""); // Negate database
															// command

					sqlres.close();
					// Only the location and author columns are given; the timestamp is epoch
					// milliseconds and the coordinates are block coordinates, so 10.7 is stored as
					// 10.
					dbHandler.query(
							"INSERT INTO modreq "
									+ "(uuid,request,timestamp,world,x,y,z) VALUES ('" + player.getUniqueId().toString()
									+ "', '" + request + "', '" + System.currentTimeMillis() + "', '"
									+ loc.getWorld().getName() + "', '" + loc.getBlockX() + "', '" + loc.getBlockY() + "', '"
									+ loc.getBlockZ() + "')");
					// The player is told before the moderators are notified, and a failure of the
					// MAX query below still leaves the request stored.
					sendMsg(player, "player.REQUEST-FILED");

					// Send message to mods
					sqlres = dbHandler.query("SELECT MAX(id) FROM modreq");
					if (sqlres != null) {
						if (sqlres.next()) {
							// The largest id in the table is taken as the number of the request
							// just inserted and is used in the moderator announcement.
							int id = sqlres.getInt(1);
							sendModMsg(getLanguageFile().getLangString("mod.NEW-MODREQ").replaceAll("%id", "" + id));
							// The sound is played for every online player with modreq.mod, right
							// after the text announcement.
							playModSound();
						}
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					// On any SQL error the player gets the generic error, the trace is printed,
					// and the result set and handler are closed while any secondary exception is
					// ignored.
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Prints information about a special mod request.
	 * 
	 * @param player
	 * @param args
	 */
	public void checkSpecialModreq(Player player, String[] args) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					int id = 0;
					try {
						// The request number is the first argument; non-numeric text is echoed
						// back in NUMBER-ERROR and the handler is closed before returning.
						id = Integer.parseInt(args[0]);
					} catch (NumberFormatException e) {
						player.sendMessage(
								getLanguageFile().getLangString("error.NUMBER-ERROR").replace("%id", args[0]));
						closeDatabaseConnection(dbHandler);
						return;
					}
					// The thirteen columns are listed in the order the Request constructor expects
					// after the id, which is why the getters below use indexes 1 to 13 in
					// sequence.
					sqlres = dbHandler.query(
							"SELECT uuid,request,timestamp,world,x,y,z,claimed,mod_uuid,mod_comment,mod_timestamp,done,elevated FROM modreq WHERE id='"
									+ id + "'");
					// An empty result means the id does not exist, which leads to ID-ERROR in the
					// else branch.
					if (sqlres != null && sqlres.next()) {
						// Assign data to Request object
						Request request = new Request(id, sqlres.getString(1), sqlres.getString(2),
								sqlres.getLong(3), sqlres.getString(4), sqlres.getInt(5), sqlres.getInt(6),
								sqlres.getInt(7), sqlres.getString(8), sqlres.getString(9), sqlres.getString(10),
								sqlres.getLong(11), sqlres.getInt(12), sqlres.getInt(13));
						OfflinePlayer requestUser = null;
						OfflinePlayer claimedUser = null;
						OfflinePlayer modUser = null;

						// Look up the involved players
						requestUser = getOfflinePlayer(request.getUuid());
						// Lookups happen only for non-empty UUID columns, because getOfflinePlayer
						// parses the string and an empty one would not parse.
						if (!request.getClaimed().equals("")) {
							claimedUser = getOfflinePlayer(request.getClaimed());
						}
						if (!request.getMod_uuid().equals("")) {
							modUser = getOfflinePlayer(request.getMod_uuid());
						}

						String status = "";
						// Status is chosen from done and claimed: done 0 with no claimer gives
						// OPEN, done 0 with a claimer gives CLAIMED with that name, and any
						// non-zero done, 1 or 2, gives CLOSED.
						if (request.getDone() == 0 && request.getClaimed().equals("")) { // Open
							status += getLanguageFile().getLangString("general.OPEN");
						} else if (request.getDone() == 0 && !request.getClaimed().equals("")) { // Claimed
							// getName returns null for a player the server has no name for, so
							// "unknown" is shown instead.
							if (claimedUser.getName() != null) {
								status += getLanguageFile().getLangString("general.CLAIMED").replaceAll("%mod",
										claimedUser.getName());
							} else {
								status += getLanguageFile().getLangString("general.CLAIMED").replaceAll("%mod",
										"unknown");
							}
						} else { // Closed
							status += getLanguageFile().getLangString("general.CLOSED");
						}

						// Elevated modreq?
						if (request.getElevated() != 0) {
							// The elevated tag is added after the status text, so a claimed
							// elevated request shows both.
							status += " " + getLanguageFile().getLangString("general.ELEVATED");
						}

						// Format timestamp
						String timestamp_formatted = format.get().format(request.getTimestamp());

						// The status string goes into the first line, and the timestamp is
						// formatted with the current thread's SimpleDateFormat, which accepts the
						// epoch-millisecond number directly.
						player.sendMessage(getLanguageFile().getLangString("mod.check.special.1")
								.replaceAll("%id", "" + id).replaceAll("%status", status));
						// Name of player who has called for a modreq.
						if (requestUser.getName() != null) {
							player.sendMessage(getLanguageFile().getLangString("mod.check.special.2")
									.replaceAll("%player", requestUser.getName())
									.replaceAll("%date", timestamp_formatted)
									.replaceAll("%world", request.getWorld())
									.replaceAll("%x", "" + request.getX()).replaceAll("%y", "" + request.getY())
									.replaceAll("%z", "" + request.getZ()));
						} else {
							player.sendMessage(getLanguageFile().getLangString("mod.check.special.2")
									.replaceAll("%player", "unknown").replaceAll("%date", timestamp_formatted)
									.replaceAll("%world", request.getWorld())
									.replaceAll("%x", "" + request.getX()).replaceAll("%y", "" + request.getY())
									.replaceAll("%z", "" + request.getZ()));
						}
						// The request text is inserted with literal replace rather than
						// replaceAll, so a "$" or "\" typed by the player is not read as regex
						// replacement syntax.
						player.sendMessage(getLanguageFile().getLangString("mod.check.special.3").replace("%msg",
								request.getRequest()));
						// A non-empty mod_uuid marks a closed request, because doneModReq sets it
						// and reopenModReq clears it, so closed requests show the closer and
						// comment and open ones show their notes.
						if (!request.getMod_uuid().equals("")) { // Is done?
							String mod_timestamp_formatted = format.get().format(request.getMod_timestamp());
							if (modUser.getName() != null) {
								player.sendMessage(getLanguageFile().getLangString("mod.check.special.4")
										.replaceAll("%mod", modUser.getName())
										.replaceAll("%date", mod_timestamp_formatted));
							} else {
								player.sendMessage(getLanguageFile().getLangString("mod.check.special.4")
										.replaceAll("%mod", "unknown").replaceAll("%date", mod_timestamp_formatted));
							}
							player.sendMessage(getLanguageFile().getLangString("mod.check.special.5").replace(
									"%msg", request.getMod_comment()));
						} else { // Notes?
							// Notes are listed only for open requests; doneModReq deletes a
							// request's notes when it closes it.
							sqlres.close();
							sqlres = dbHandler.query("SELECT id,uuid,note FROM modreq_notes WHERE modreq_id='" + id
									+ "' ORDER BY id ASC");
							if (sqlres != null) {
								if (sqlres.next()) {
									ArrayList<Note> notes = new ArrayList<Note>();
									// After the first next() the cursor is on row one, and each
									// pass reads the current row and then advances until
									// isAfterLast is true.
									while (!sqlres.isAfterLast()) {
										notes.add(new Note(sqlres.getInt(1), id, sqlres.getString(2),
												sqlres.getString(3)));
										sqlres.next();
									}
									// Notes are numbered by position from 0 in id order rather
									// than by database id, which is the same numbering removeNote
									// uses, so "0" always means the oldest note.
									for (int i = 0; i < notes.size(); i++) {
										OfflinePlayer mod = getOfflinePlayer(notes.get(i).getUuid());
										if (mod.getName() != null) {
											player.sendMessage(getLanguageFile()
													.getLangString("mod.check.special.6").replaceAll("%id", "" + i)
													.replaceAll("%mod", mod.getName())
													.replace("%msg", notes.get(i).getNote()));
										} else {
											player.sendMessage(getLanguageFile()
													.getLangString("mod.check.special.6").replaceAll("%id", "" + i)
													.replaceAll("%mod", "unknown")
													.replace("%msg", notes.get(i).getNote()));
										}
									}
								}
							}
						}
					} else {
						// The parsed number is shown, so an input such as "007" appears as 7.
						player.sendMessage(
								getLanguageFile().getLangString("error.ID-ERROR").replaceAll("%id", "" + id));
					}

					// This close also covers the notes query, since sqlres was reassigned to it.
					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Prints a list of open, non-elevated mod requests.
	 * 
	 * @param player
	 * @param args
	 * @param isPage
	 *            If true, args contains a page number.
	 */
	public void checkOpenModreqs(Player player, String[] args, boolean isPage) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					sqlres = dbHandler
							.query("SELECT id,uuid,request,timestamp,claimed FROM modreq WHERE done='0' AND elevated='0'");
					if (sqlres != null && sqlres.next()) {
						ArrayList<Request> requests = new ArrayList<Request>();
						while (!sqlres.isAfterLast()) {
							requests.add(new Request(sqlres.getInt(1), sqlres.getString(2), sqlres.getString(3),
									sqlres.getLong(4), "", 0, 0, 0, sqlres.getString(5), "", "", 0, 0, 0));
							sqlres.next();
						}

						// Page 1 is the default, and args[1] is parsed only when the caller says a
						// page number was given.
						int page = 1;
						if (isPage) {
							try {
								page = Integer.parseInt(args[1]);
							} catch (NumberFormatException e) {
								player.sendMessage(getLanguageFile().getLangString("error.NUMBER-ERROR")
										.replace("%id", args[1]));
								sqlres.close();
								closeDatabaseConnection(dbHandler);
								return;
							}
							// Zero and negative pages are refused with the same NUMBER-ERROR
							// message as non-numeric input.
							if (page < 1) {
								player.sendMessage(getLanguageFile().getLangString("error.NUMBER-ERROR")
										.replace("%id", args[1]));
								sqlres.close();
								closeDatabaseConnection(dbHandler);
								return;
							}
						}
						int allpages = 1;
						// This is ceiling division: 12 requests at 5 per page gives 12 % 5 = 2, so
						// 12 / 5 + 1 = 3 pages, while 10 requests gives exactly 2; the list is
						// never empty here because next() succeeded.
						if (requests.size() % getConfiguration().getModreqs_per_page() != 0) {
							allpages = (requests.size() / getConfiguration().getModreqs_per_page()) + 1;
						} else {
							allpages = (requests.size() / getConfiguration().getModreqs_per_page());
						}
						// A page past the end gets PAGE-ERROR, for example page 4 when there are 3
						// pages.
						if (page > allpages) {
							player.sendMessage(
									getLanguageFile().getLangString("error.PAGE-ERROR").replaceAll("%page", "" + page));
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}
						// With 12 requests, 5 per page and page 3, start is 10 and end is 15, and
						// the loop also stops at the list size, so it shows indexes 10 and 11.
						int start = (page - 1) * getConfiguration().getModreqs_per_page();
						int end = (page) * getConfiguration().getModreqs_per_page();

						// The header count is the total number of matching requests, not the
						// number shown on this page.
						player.sendMessage(getLanguageFile().getLangString("mod.check.1").replaceAll("%count",
								"" + requests.size()));
						for (int i = start; i < end && i < requests.size(); i++) {
							OfflinePlayer requestUser = null;
							OfflinePlayer claimedUser = null;

							requestUser = getOfflinePlayer(requests.get(i).getUuid());
							if (!requests.get(i).getClaimed().equals("")) {
								claimedUser = getOfflinePlayer(requests.get(i).getClaimed());
							}

							String status = "";
							// In the list, an unclaimed request shows the OPEN text, while a
							// claimed one shows the claimer's name after the §a (green) colour
							// code.
							if (requests.get(i).getClaimed().equals("")) { // Open?
								status += getLanguageFile().getLangString("general.OPEN");
							} else if (claimedUser.getName() != null) { // Claimed
								status += ("\u00a7a" + claimedUser.getName());
							} else {
								status += "\u00a7aunknown";
							}

							// Does this modreq have notes?
							sqlres.close();
							// The main result set has already been copied into the list, so sqlres
							// is reused for one notes-count query per shown row, and each previous
							// set is closed first.
							sqlres = dbHandler.query(
									"SELECT COUNT(id) FROM modreq_notes WHERE modreq_id='" + requests.get(i).getId() + "'");
							if (sqlres != null) {
								if (sqlres.next()) {
									// Any note count above zero adds the NOTES tag to the status.
									if (sqlres.getInt(1) > 0) {
										status += " " + getLanguageFile().getLangString("general.NOTES");
									}
								}
							}

							String username = "";
							// Online requesters are shown in green (§a), offline ones in red (§c),
							// and players with no known name as a red "unknown".
							if (requestUser.getName() != null) { // Player
																	// online?
								if (requestUser.isOnline()) {
									username += "\u00a7a" + requestUser.getName();
								} else {
									username += "\u00a7c" + requestUser.getName();
								}
							} else {
								username += "\u00a7cunknown";
							}

							String timestamp_formatted = format.get().format(requests.get(i).getTimestamp());

							// Ids, status, date and name use replaceAll, while the free-text
							// request on the next line uses literal replace.
							player.sendMessage(getLanguageFile().getLangString("mod.check.2")
									.replaceAll("%id", "" + requests.get(i).getId())
									.replaceAll("%status", status).replaceAll("%date", timestamp_formatted)
									.replaceAll("%player", username));
							player.sendMessage(getLanguageFile().getLangString("mod.check.3").replace("%msg",
									requests.get(i).getRequest()));
						}
						// The footer shows the current page and the total number of pages computed
						// above.
						player.sendMessage(getLanguageFile().getLangString("mod.check.4")
								.replaceAll("%page", "" + page).replaceAll("%allpages", "" + allpages));
					} else {
						// This branch runs when the query returned nothing or no rows at all.
						sendMsg(player, "mod.check.NO-MODREQS");
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Prints a list of open mod requests for admins, including elevated ones.
	 * 
	 * @param player
	 * @param args
	 * @param isPage
	 *            If true, args contains a page number.
	 */
	public void checkOpenModreqsAdmin(Player player, String[] args, boolean isPage) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					sqlres = dbHandler
							.query("SELECT id,uuid,request,timestamp,claimed,elevated FROM modreq WHERE done='0'");
					if (sqlres != null && sqlres.next()) {
						ArrayList<Request> requests = new ArrayList<Request>();
						while (!sqlres.isAfterLast()) {
							requests.add(new Request(sqlres.getInt(1), sqlres.getString(2), sqlres.getString(3),
									sqlres.getLong(4), "", 0, 0, 0, sqlres.getString(5), "", "", 0, 0,
									sqlres.getInt(6)));
							sqlres.next();
						}

						// Paging, its validation and its page arithmetic are the same as in
						// checkOpenModreqs.
						int page = 1;
						if (isPage) {
							try {
								page = Integer.parseInt(args[1]);
							} catch (NumberFormatException e) {
								player.sendMessage(getLanguageFile().getLangString("error.NUMBER-ERROR")
										.replace("%id", args[1]));
								sqlres.close();
								closeDatabaseConnection(dbHandler);
								return;
							}
							if (page < 1) {
								player.sendMessage(getLanguageFile().getLangString("error.NUMBER-ERROR")
										.replace("%id", args[1]));
								sqlres.close();
								closeDatabaseConnection(dbHandler);
								return;
							}
						}
						int allpages = 1;
						if (requests.size() % getConfiguration().getModreqs_per_page() != 0) {
							allpages = (requests.size() / getConfiguration().getModreqs_per_page()) + 1;
						} else {
							allpages = (requests.size() / getConfiguration().getModreqs_per_page());
						}
						if (page > allpages) {
							player.sendMessage(
									getLanguageFile().getLangString("error.PAGE-ERROR").replaceAll("%page", "" + page));
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}
						int start = (page - 1) * getConfiguration().getModreqs_per_page();
						int end = (page) * getConfiguration().getModreqs_per_page();

						player.sendMessage(getLanguageFile().getLangString("mod.check.1").replaceAll("%count",
								"" + requests.size()));
						for (int i = start; i < end && i < requests.size(); i++) {
							OfflinePlayer requestUser = null;
							OfflinePlayer claimedUser = null;

							requestUser = getOfflinePlayer(requests.get(i).getUuid());
							if (!requests.get(i).getClaimed().equals("")) {
								claimedUser = getOfflinePlayer(requests.get(i).getClaimed());
							}

							String status = "";
							if (requests.get(i).getClaimed().equals("")) { // Open?
								status += getLanguageFile().getLangString("general.OPEN");
							} else if (claimedUser.getName() != null) { // Claimed
								status += ("\u00a7a" + claimedUser.getName());
							} else {
								status += "\u00a7aunknown";
							}

							// Elevated modreq?
							if (requests.get(i).getElevated() != 0) {
								// Only the admin list and search need this tag, because the plain
								// list never contains elevated requests.
								status += " " + getLanguageFile().getLangString("general.ELEVATED");
							}

							// Does this modreq have notes?
							sqlres.close();
							// As in the moderator list, sqlres is reused for one notes count per
							// shown row after the loaded rows were copied out.
							sqlres = dbHandler.query(
									"SELECT COUNT(id) FROM modreq_notes WHERE modreq_id='" + requests.get(i).getId() + "'");
							if (sqlres != null) {
								if (sqlres.next()) {
									if (sqlres.getInt(1) > 0) {
										status += " " + getLanguageFile().getLangString("general.NOTES");
									}
								}
							}

							String username = "";
							if (requestUser.getName() != null) { // Player
																	// online?
								if (requestUser.isOnline()) {
									username += "\u00a7a" + requestUser.getName();
								} else {
									username += "\u00a7c" + requestUser.getName();
								}
							} else {
								username += "\u00a7cunknown";
							}

							String timestamp_formatted = format.get().format(requests.get(i).getTimestamp());

							player.sendMessage(getLanguageFile().getLangString("mod.check.2")
									.replaceAll("%id", "" + requests.get(i).getId())
									.replaceAll("%status", status).replaceAll("%date", timestamp_formatted)
									.replaceAll("%player", username));
							player.sendMessage(getLanguageFile().getLangString("mod.check.3").replace("%msg",
									requests.get(i).getRequest()));
						}
						player.sendMessage(getLanguageFile().getLangString("mod.check.4")
								.replaceAll("%page", "" + page).replaceAll("%allpages", "" + allpages));
					} else {
						sendMsg(player, "mod.check.NO-MODREQS");
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Search open modreqs for a specific string.
	 * 
	 * @param player
	 * @param args
	 * @param isAdmin
	 *            <code>true</code> admins can search elevated modreqs.
	 */
	public void searchOpenModreqs(Player player, String[] args, boolean isAdmin) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					// Search string
					String searchString = "";
					boolean first = true;
					// args[0] is not part of the search text; the remaining words are joined with
					// single spaces and no trailing space, so ["x", "iron", "door"] gives "iron
					// door".
					for (int i = 1; i < args.length; i++) {
						if (first) {
							searchString += args[i];
							first = false;
						} else {
							searchString += " " + args[i];
						}
					}
					// Quotes are stripped because the text is placed inside a quoted LIKE pattern.
					searchString = searchString.replaceAll("'", ""); // Negate database
																		// command

					if (isAdmin) {
						// The pattern '%text%' matches the text anywhere in the request, so an
						// empty search matches every open request, and a % or _ typed by the user
						// acts as a LIKE wildcard.
						sqlres = dbHandler.query(
								"SELECT id,uuid,request,timestamp,claimed,elevated FROM modreq WHERE done='0' AND request LIKE '%"
										+ searchString + "%'");
					} else { // non-elevated search
						// Searches without admin rights also exclude elevated requests, matching
						// what checkOpenModreqs shows.
						sqlres = dbHandler.query(
								"SELECT id,uuid,request,timestamp,claimed,elevated FROM modreq WHERE done='0' AND elevated='0' AND request LIKE '%"
										+ searchString + "%'");
					}

					if (sqlres != null && sqlres.next()) {
						ArrayList<Request> requests = new ArrayList<Request>();
						while (!sqlres.isAfterLast()) {
							requests.add(new Request(sqlres.getInt(1), sqlres.getString(2), sqlres.getString(3),
									sqlres.getLong(4), "", 0, 0, 0, sqlres.getString(5), "", "", 0, 0,
									sqlres.getInt(6)));
							sqlres.next();
						}

						player.sendMessage(getLanguageFile().getLangString("mod.check.1").replaceAll("%count",
								"" + requests.size()));
						// Search results are not paged; every match is printed.
						for (int i = 0; i < requests.size(); i++) {
							OfflinePlayer requestUser = null;
							OfflinePlayer claimedUser = null;

							requestUser = getOfflinePlayer(requests.get(i).getUuid());
							if (!requests.get(i).getClaimed().equals("")) {
								claimedUser = getOfflinePlayer(requests.get(i).getClaimed());
							}

							String status = "";
							if (requests.get(i).getClaimed().equals("")) { // Open?
								status += getLanguageFile().getLangString("general.OPEN");
							} else if (claimedUser.getName() != null) { // Claimed
								status += ("\u00a7a" + claimedUser.getName());
							} else {
								status += "\u00a7aunknown";
							}

							// Elevated modreq?
							if (requests.get(i).getElevated() != 0) {
								status += " " + getLanguageFile().getLangString("general.ELEVATED");
							}

							// Does this modreq have notes?
							sqlres.close();
							sqlres = dbHandler.query(
									"SELECT COUNT(id) FROM modreq_notes WHERE modreq_id='" + requests.get(i).getId() + "'");
							if (sqlres != null) {
								if (sqlres.next()) {
									if (sqlres.getInt(1) > 0) {
										status += " " + getLanguageFile().getLangString("general.NOTES");
									}
								}
							}

							String username = "";
							if (requestUser.getName() != null) { // Player
																	// online?
								if (requestUser.isOnline()) {
									username += "\u00a7a" + requestUser.getName();
								} else {
									username += "\u00a7c" + requestUser.getName();
								}
							} else {
								username += "\u00a7cunknown";
							}

							String timestamp_formatted = format.get().format(requests.get(i).getTimestamp());

							player.sendMessage(getLanguageFile().getLangString("mod.check.2")
									.replaceAll("%id", "" + requests.get(i).getId())
									.replaceAll("%status", status).replaceAll("%date", timestamp_formatted)
									.replaceAll("%player", username));
							player.sendMessage(getLanguageFile().getLangString("mod.check.3").replace("%msg",
									requests.get(i).getRequest()));
						}
						// The listing ends with the same count line as its header, since search
						// has no page footer.
						player.sendMessage(getLanguageFile().getLangString("mod.check.1").replaceAll("%count",
								"" + requests.size()));
					} else {
						sendMsg(player, "mod.check.NO-MODREQS");
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Prints last modreqs for a player.
	 * 
	 * @param player
	 */
	public void checkPlayerModReqs(Player player) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					// Only the caller's own requests are fetched, newest first, because ids
					// increase with insertion.
					sqlres = dbHandler.query("SELECT id,request,timestamp,mod_uuid,mod_comment,mod_timestamp,done FROM modreq WHERE uuid='"
							+ player.getUniqueId().toString() + "' ORDER BY id DESC");
					if (sqlres != null && sqlres.next()) {
						ArrayList<Request> requests = new ArrayList<Request>();
						while (!sqlres.isAfterLast()) {
							requests.add(new Request(sqlres.getInt(1), "", sqlres.getString(2), sqlres.getLong(3),
									"", 0, 0, 0, "", sqlres.getString(4), sqlres.getString(5), sqlres.getLong(6),
									sqlres.getInt(7), 0));
							sqlres.next();
						}

						// end becomes min(size, show_last) - 1: with 7 requests and show_last 5 it
						// is 4, and the loop walks indexes 4 down to 0, printing the five newest
						// with the oldest of them first and the newest last.
						int end = requests.size();
						if(end > getConfiguration().getShow_last_modreqs()) end = getConfiguration().getShow_last_modreqs();
						end = end - 1; // because list indices start at 0
						// The header uses the configured number, so a player with only 2 requests
						// still sees the configured count, for example 5.
						int count = getConfiguration().getShow_last_modreqs();
						player.sendMessage(getLanguageFile().getLangString("player.check.1").replaceAll("%count",
								"" + count));
						// A blank line is printed between entries but not before the first one.
						boolean first = true;
						for (int i = end; i > -1; i--) {
							if (first) {
								first = false;
							} else {
								player.sendMessage("");
							}

							OfflinePlayer modUser = null;

							if (!requests.get(i).getMod_uuid().equals("")) {
								modUser = getOfflinePlayer(requests.get(i).getMod_uuid());
							}

							String status = "";
							// Both closed states, 1 and 2, are shown as CLOSED to the player.
							if (requests.get(i).getDone() != 0) {
								status += getLanguageFile().getLangString("general.CLOSED");
							} else {
								status += getLanguageFile().getLangString("general.OPEN");
							}

							String timestamp_formatted = format.get().format(requests.get(i).getTimestamp());
							// The closing timestamp is formatted for every row but printed only
							// for closed ones; an open row holds 0 here.
							String mod_timestamp_formatted = format.get().format(requests.get(i).getMod_timestamp());

							player.sendMessage(getLanguageFile().getLangString("player.check.2")
									.replaceAll("%status", status).replaceAll("%date", timestamp_formatted));
							player.sendMessage(getLanguageFile().getLangString("player.check.3")
									.replace("%msg", requests.get(i).getRequest()));

							// The closer's name and comment are shown only for closed requests.
							if (requests.get(i).getDone() != 0) { // Is done?
								if (modUser.getName() != null) {
									player.sendMessage(getLanguageFile().getLangString("player.check.4")
											.replaceAll("%mod", modUser.getName())
											.replaceAll("%date", mod_timestamp_formatted));
								} else {
									player.sendMessage(getLanguageFile().getLangString("player.check.4")
											.replaceAll("%mod", "unknown")
											.replaceAll("%date", mod_timestamp_formatted));
								}
								player.sendMessage(getLanguageFile().getLangString("player.check.5")
										.replace("%msg", requests.get(i).getMod_comment()));
							}
						}
						// The closing footer is printed after the last listed request.
						sendMsg(player, "player.check.6");
					} else {
						sendMsg(player, "player.check.NO-MODREQS");
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Teleport to a mod request.
	 * 
	 * @param player
	 * @param args
	 */
	public void tpToModReq(Player player, String[] args) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					int id = 0;
					try {
						id = Integer.parseInt(args[0]);
					} catch (NumberFormatException e) {
						player.sendMessage(
								getLanguageFile().getLangString("error.NUMBER-ERROR").replace("%id", args[0]));
						closeDatabaseConnection(dbHandler);
						return;
					}

					// The done flag is fetched with the location so that closed requests can be
					// refused before teleporting.
					sqlres = dbHandler.query("SELECT world,x,y,z,done FROM modreq WHERE id='" + id + "'");
					if (sqlres != null && sqlres.next()) {
						String world = sqlres.getString(1);
						int x = sqlres.getInt(2);
						int y = sqlres.getInt(3);
						int z = sqlres.getInt(4);
						int done = sqlres.getInt(5);
						// Any non-zero done value, 1 or 2, blocks the teleport.
						if (done > 0) {
							sendMsg(player, "error.ALREADY-CLOSED");
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}

						// teleport
						if (player.teleport(new Location(Bukkit.getWorld(world), x, y, z))) {
							// The block coordinates become the block's corner, so x = 10 gives
							// 10.0; teleport returns false when the move does not happen, which
							// leads to TELEPORT-ERROR.
							player.sendMessage(
									getLanguageFile().getLangString("mod.TELEPORT").replaceAll("%id", "" + id));
						} else {
							sendMsg(player, "error.TELEPORT-ERROR");
						}
					} else {
						player.sendMessage(
								getLanguageFile().getLangString("error.ID-ERROR").replaceAll("%id", "" + id));
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		// This task alone runs on the main server thread through runTask, because teleporting must
		// happen there; its database query runs on that thread too.
		runnable.runTask(this);
	}

	/**
	 * Claim a mod request.
	 * 
	 * @param player
	 * @param args
	 * @param claim
	 *            <code>true</code> claim, <code>false</code> unclaim.
	 */
	public void claimModReq(Player player, String[] args, boolean claim) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					int id = 0;
					try {
						id = Integer.parseInt(args[0]);
					} catch (NumberFormatException e) {
						player.sendMessage(
								getLanguageFile().getLangString("error.NUMBER-ERROR").replace("%id", args[0]));
						closeDatabaseConnection(dbHandler);
						return;
					}
					// Both checks need only done and claimed, which are read in one query.
					sqlres = dbHandler.query("SELECT done,claimed FROM modreq WHERE id='" + id + "'");
					if (sqlres != null && sqlres.next()) {
						int done = sqlres.getInt(1);
						String claimed = sqlres.getString(2);

						// A closed request can be neither claimed nor unclaimed.
						if (done > 0) {
							sendMsg(player, "error.ALREADY-CLOSED");
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}

						if (claim) { // Claim
							// Claiming works only on an unclaimed request and stores the claimer's
							// UUID string in claimed.
							if (claimed.equals("")) {
								// The set is closed before the UPDATE runs on the same handler;
								// the later close at the end of the try block then has no further
								// effect, as JDBC specifies for a set that is already closed.
								sqlres.close();
								dbHandler.query("UPDATE modreq SET claimed='" + player.getUniqueId().toString()
										+ "' WHERE id='" + id + "'");
								// The claim is announced to every online moderator, not only to
								// the claimer.
								sendModMsg(getLanguageFile().getLangString("mod.CLAIM").replaceAll("%mod",
										player.getName()).replaceAll("%id", "" + id));
							} else {
								sendMsg(player, "error.ALREADY-CLAIMED");
							}
						} else { // Unclaim
							if (!claimed.equals("")) {
								// Only the moderator whose UUID is stored may unclaim; anyone else
								// gets OTHER-CLAIMED, and an unclaimed request gives NOT-CLAIMED.
								if (claimed.equals(player.getUniqueId().toString())) {
									sqlres.close();
									dbHandler.query("UPDATE modreq SET claimed='' WHERE id='" + id + "'");
									sendModMsg(getLanguageFile().getLangString("mod.UNCLAIM").replaceAll("%mod",
											player.getName()).replaceAll("%id", "" + id));
								} else {
									sendMsg(player, "error.OTHER-CLAIMED");
								}
							} else {
								sendMsg(player, "error.NOT-CLAIMED");
							}
						}
					} else {
						player.sendMessage(
								getLanguageFile().getLangString("error.ID-ERROR").replaceAll("%id", "" + id));
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Reopen a mod request.
	 * 
	 * @param player
	 * @param args
	 */
	public void reopenModReq(Player player, String[] args) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					int id = 0;
					try {
						id = Integer.parseInt(args[0]);
					} catch (NumberFormatException e) {
						player.sendMessage(
								getLanguageFile().getLangString("error.NUMBER-ERROR").replace("%id", args[0]));
						closeDatabaseConnection(dbHandler);
						return;
					}
					sqlres = dbHandler.query("SELECT done FROM modreq WHERE id='" + id + "'");
					if (sqlres != null && sqlres.next()) {
						int done = sqlres.getInt(1);

						// Only closed requests, with done 1 or 2, can be reopened.
						if (done == 0) {
							sendMsg(player, "error.NOT-CLOSED");
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}

						sqlres.close();
						// The closing fields are reset to their column defaults; claimed and
						// elevated are left as they are, and doneModReq had already set them to ''
						// and 0, so a reopened request starts unclaimed and not elevated.
						dbHandler.query("UPDATE modreq SET mod_uuid='',mod_comment='',mod_timestamp='0',done='0' WHERE id='" + id + "'");
						sendModMsg(getLanguageFile().getLangString("mod.REOPEN").replaceAll("%mod",
								player.getName()).replaceAll("%id", "" + id));
					} else {
						player.sendMessage(
								getLanguageFile().getLangString("error.ID-ERROR").replaceAll("%id", "" + id));
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * (De)elevate a mod request.
	 * 
	 * @param player
	 * @param args
	 */
	public void elevateModReq(Player player, String[] args) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					int id = 0;
					try {
						id = Integer.parseInt(args[0]);
					} catch (NumberFormatException e) {
						player.sendMessage(
								getLanguageFile().getLangString("error.NUMBER-ERROR").replace("%id", args[0]));
						closeDatabaseConnection(dbHandler);
						return;
					}
					sqlres = dbHandler.query("SELECT done,elevated FROM modreq WHERE id='" + id + "'");
					if (sqlres != null && sqlres.next()) {
						int done = sqlres.getInt(1);
						int elevated = sqlres.getInt(2);

						// Closed requests cannot be elevated or de-elevated.
						if (done > 0) {
							sendMsg(player, "error.ALREADY-CLOSED");
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}

						// The flag is toggled: 0 becomes 1 and is announced with mod.elevate.1,
						// and any other value becomes 0 and is announced with mod.elevate.2.
						if (elevated == 0) {
							sqlres.close();
							dbHandler.query("UPDATE modreq SET elevated='1' WHERE id='" + id + "'");
							sendModMsg(getLanguageFile().getLangString("mod.elevate.1").replaceAll("%id", "" + id)
									.replaceAll("%mod", player.getName()));
						} else {
							sqlres.close();
							dbHandler.query("UPDATE modreq SET elevated='0' WHERE id='" + id + "'");
							sendModMsg(getLanguageFile().getLangString("mod.elevate.2").replaceAll("%id", "" + id)
									.replaceAll("%mod", player.getName()));
						}
					} else {
						player.sendMessage(
								getLanguageFile().getLangString("error.ID-ERROR").replaceAll("%id", "" + id));
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Add a note to a mod request.
	 * 
	 * @param player
	 * @param args
	 */
	public void addNote(Player player, String[] args) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					int id = 0;
					try {
						// The request number comes from args[1] and the note text from args[2]
						// onward; args[0] is not read.
						id = Integer.parseInt(args[1]);
					} catch (NumberFormatException e) {
						player.sendMessage(
								getLanguageFile().getLangString("error.NUMBER-ERROR").replace("%id", args[1]));
						closeDatabaseConnection(dbHandler);
						return;
					}
					sqlres = dbHandler.query("SELECT done FROM modreq WHERE id='" + id + "'");
					if (sqlres != null && sqlres.next()) {
						int done = sqlres.getInt(1);

						if (done > 0) {
							sendMsg(player, "error.ALREADY-CLOSED");
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}
						
						// set note message
						String note = "";
						// Words are joined with a trailing space, so ["a", "5", "check", "roof"]
						// stores "check roof ".
						for (int i = 2; i < args.length; i++) {
							note += (args[i] + " ");
						}
						// Quotes are removed because the note is placed between quotes in the
						// INSERT.
						note = note.replaceAll("'", ""); // Negate database
															// command

						sqlres.close();
						dbHandler.query("INSERT INTO modreq_notes (modreq_id,uuid,note) VALUES ('" + id + "','"
								+ player.getUniqueId().toString() + "','" + note + "')");
						// The note text itself is inserted into the announcement with literal
						// replace, so "$" and "\" in it stay as typed.
						sendModMsg(getLanguageFile().getLangString("mod.note.ADD").replaceAll("%mod", player.getName())
								.replaceAll("%id", "" + id).replace("%msg", note));
					} else {
						player.sendMessage(
								getLanguageFile().getLangString("error.ID-ERROR").replaceAll("%id", "" + id));
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Remove a note from a mod request.
	 * 
	 * @param player
	 * @param args
	 */
	public void removeNote(Player player, String[] args) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					int modreq_id = 0;
					int note_id = 0;
					try {
						// Both numbers are parsed in one try, so if either is invalid both raw
						// arguments are echoed in two NUMBER-ERROR messages.
						modreq_id = Integer.parseInt(args[1]);
						note_id = Integer.parseInt(args[2]);
					} catch (NumberFormatException e) {
						player.sendMessage(
								getLanguageFile().getLangString("error.NUMBER-ERROR").replace("%id", args[1]));
						player.sendMessage(
								getLanguageFile().getLangString("error.NUMBER-ERROR").replace("%id", args[2]));
						closeDatabaseConnection(dbHandler);
						return;
					}
					sqlres = dbHandler.query("SELECT done FROM modreq WHERE id='" + modreq_id + "'");
					if (sqlres != null && sqlres.next()) {
						int done = sqlres.getInt(1);

						if (done > 0) {
							sendMsg(player, "error.ALREADY-CLOSED");
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}

						sqlres.close();
						// Notes are read in ascending id order, the same order checkSpecialModreq
						// numbers them in, so with note ids 17, 23 and 40, note_id 1 deletes row
						// 23.
						sqlres = dbHandler.query("SELECT id,uuid,note FROM modreq_notes WHERE modreq_id='"
								+ modreq_id + "' ORDER BY id ASC");
						if (sqlres != null && sqlres.next()) {
							// Read all notes for this modreq from database
							ArrayList<Note> notes = new ArrayList<Note>();
							while (!sqlres.isAfterLast()) {
								notes.add(
										new Note(sqlres.getInt(1), modreq_id, sqlres.getString(2), sqlres.getString(3)));
								sqlres.next();
							}

							// Valid positions run from 0 to size - 1, so note_id 3 with three
							// notes gives NOTE-DOES-NOT-EXIST.
							if (note_id < notes.size() && note_id > -1) { // Does this note exist?
								// Only the note's author may remove it; the stored UUID string
								// must equal the caller's.
								if (notes.get(note_id).getUuid().equals(player.getUniqueId().toString())) {
									sqlres.close();
									dbHandler.query("DELETE FROM modreq_notes WHERE id='"
											+ notes.get(note_id).getId() + "'");
									sendModMsg(getLanguageFile().getLangString("mod.note.REMOVE")
											.replaceAll("%mod", player.getName())
											.replaceAll("%id", "" + modreq_id)
											.replace("%msg", notes.get(note_id).getNote()));
								} else {
									sendMsg(player, "error.NOTE-OTHER");
								}
							} else {
								sendMsg(player, "error.NOTE-DOES-NOT-EXIST");
							}
						} else {
							// A request with no notes at all gives the same message as a position
							// out of range.
							sendMsg(player, "error.NOTE-DOES-NOT-EXIST");
						}
					} else {
						player.sendMessage(
								getLanguageFile().getLangString("error.ID-ERROR").replaceAll("%id", "" + modreq_id));
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * Closes a modreq.
	 * 
	 * @param player
	 * @param args
	 */
	public void doneModReq(Player player, String[] args) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;

				try {
					int id = 0;
					try {
						id = Integer.parseInt(args[0]);
					} catch (NumberFormatException e) {
						player.sendMessage(
								getLanguageFile().getLangString("error.NUMBER-ERROR").replace("%id", args[0]));
						closeDatabaseConnection(dbHandler);
						return;
					}

					// Fetch uuid, claimed & mod_uuid from database
					sqlres = dbHandler.query("SELECT uuid,claimed,mod_uuid FROM modreq WHERE id='" + id + "'");
					if (sqlres != null && sqlres.next()) {
						String uuid = sqlres.getString(1);
						String claimed = sqlres.getString(2);
						String mod_uuid = sqlres.getString(3);

						// A request counts as closed when mod_uuid is set, rather than by reading
						// done.
						if (!mod_uuid.equals("")) { // Request done?
							sendMsg(player, "error.ALREADY-CLOSED");
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}
						
						// An unclaimed request can be closed by any moderator, and a claimed one
						// only by its claimer.
						if(!claimed.equals("") && !claimed.equals(player.getUniqueId().toString())) {
							sendMsg(player, "error.OTHER-CLAIMED");
							sqlres.close();
							closeDatabaseConnection(dbHandler);
							return;
						}

						// Bukkit.getPlayer returns null when the requester is not online, which
						// selects the offline branch below.
						Player requestSender = Bukkit.getPlayer(UUID.fromString(uuid));

						// set done message
						String request = "";
						// The closing comment is args[1] onward, with a trailing space after each
						// word and quotes removed as for requests.
						for (int i = 1; i < args.length; i++) {
							request += (args[i] + " ");
						}
						request = request.replaceAll("'", ""); // Negate database
																// command
						
						if (requestSender != null && requestSender.isOnline()) { // Player is online
							// An online requester is told now and the row gets done 2, while an
							// offline one gets done 1 so onJoin shows the result later; both
							// branches clear claimed, reset elevated, store the closer, comment
							// and millisecond time, and delete the request's notes.
							sqlres.close();
							dbHandler.query("UPDATE modreq SET claimed='',mod_uuid='" + player.getUniqueId()
									+ "',mod_comment='" + request + "',mod_timestamp='" + System.currentTimeMillis()
									+ "',done='2',elevated='0' WHERE id='" + id + "'");
							requestSender.sendMessage(getLanguageFile().getLangString("player.DONE").replaceAll("%mod",
									player.getName()));
							requestSender.sendMessage(getLanguageFile().getLangString("general.DONE-MESSAGE")
									.replace("%msg", request));
							// The sound is played only for the requester; the moderators get the
							// text announcements that follow.
							playSound(requestSender);
							sendModMsg(getLanguageFile().getLangString("mod.DONE").replaceAll("%id", "" + id)
									.replaceAll("%mod", player.getName()));
							sendModMsg(
									getLanguageFile().getLangString("general.DONE-MESSAGE").replace("%msg", request));
							// Delete notes from this modreq
							dbHandler.query("DELETE FROM modreq_notes WHERE modreq_id='" + id + "'");
						} else { // Player is offline
							sqlres.close();
							dbHandler.query("UPDATE modreq SET claimed='',mod_uuid='" + player.getUniqueId()
									+ "',mod_comment='" + request + "',mod_timestamp='" + System.currentTimeMillis()
									+ "',done='1',elevated='0' WHERE id='" + id + "'");
							sendModMsg(getLanguageFile().getLangString("mod.DONE").replaceAll("%id", "" + id)
									.replaceAll("%mod", player.getName()));
							sendModMsg(
									getLanguageFile().getLangString("general.DONE-MESSAGE").replace("%msg", request));
							// Delete notes from this modreq
							dbHandler.query("DELETE FROM modreq_notes WHERE modreq_id='" + id + "'");
						}
					} else {
						player.sendMessage(
								getLanguageFile().getLangString("error.ID-ERROR").replaceAll("%id", "" + id));
					}

					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}

	/**
	 * A player joined the server.
	 * 
	 * @param player
	 */
	public void onJoin(Player player) {
		BukkitRunnable runnable = new BukkitRunnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player, "error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;
				try {
					// Only done 1 rows are fetched, meaning requests closed while this player was
					// offline, and mod_uuid is always set on them by doneModReq.
					sqlres = dbHandler.query("SELECT id,mod_uuid,mod_comment FROM modreq WHERE uuid='"
							+ player.getUniqueId().toString() + "' AND done='1'");
					ArrayList<Integer> ids = new ArrayList<Integer>();
					if (sqlres != null) {
						if (sqlres.next()) {
							// The header is sent only when at least one such request exists.
							sendMsg(player, "general.ON-JOIN-HEADER");
							boolean first = true;
							while (!sqlres.isAfterLast()) {
								if (first) {
									first = false;
								} else {
									player.sendMessage("");
								}
								OfflinePlayer mod = getOfflinePlayer(sqlres.getString(2));
								if(mod.getName() != null) {
									player.sendMessage(
											getLanguageFile().getLangString("player.DONE").replaceAll("%mod", mod.getName()));
								} else {
									player.sendMessage(
											getLanguageFile().getLangString("player.DONE").replaceAll("%mod", "unknown"));
								}
								player.sendMessage(getLanguageFile().getLangString("general.DONE-MESSAGE").replace("%msg",
										sqlres.getString(3)));
								// Ids are collected during iteration and updated only after the
								// set is closed, because the same handler runs the UPDATEs.
								ids.add(sqlres.getInt(1));
								sqlres.next();
							}
							sqlres.close();
							for (int i : ids) {
								// Setting done to 2 makes each result appear on only one join.
								dbHandler.query("UPDATE modreq SET done='2' WHERE id='" + i + "'");
							}

							sendMsg(player, "general.HELP-LIST-MODREQS");
							playSound(player);
						}
					}
					// Moderators without admin rights are counted only non-elevated open requests;
					// a player holding both permissions skips this block and gets the admin count
					// below.
					if (player.hasPermission("modreq.mod") && !player.hasPermission("modreq.admin")) {
						// Check for open modreqs
						sqlres.close();
						sqlres = dbHandler.query("SELECT COUNT(id) FROM modreq WHERE done='0' AND elevated='0'");
						if (sqlres != null) {
							if (sqlres.next()) {
								if(sqlres.getInt(1) > 0) {
									player.sendMessage(getLanguageFile().getLangString("mod.MODREQS-OPEN").replaceAll("%count",
											"" + sqlres.getInt(1)));
									playSound(player);
								}
							}
						}
					}
					if(player.hasPermission("modreq.admin")) {
						// Check for open modreqs (include elevated)
						sqlres.close();
						// Admins see the count of all open requests, elevated ones included.
						sqlres = dbHandler.query("SELECT COUNT(id) FROM modreq WHERE done='0'");
						if (sqlres != null) {
							if (sqlres.next()) {
								if(sqlres.getInt(1) > 0) {
									player.sendMessage(getLanguageFile().getLangString("mod.MODREQS-OPEN").replaceAll("%count",
											"" + sqlres.getInt(1)));
									playSound(player);
								}
							}
						}
					}
					// This close covers whichever query ran last, since sqlres was reassigned in
					// each block.
					sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player, "error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e1) {
						// Do nothing
					}
					return;
				}
			}
		};
		// The check waits 100 ticks, about five seconds at the normal 20 ticks per second, before
		// it runs off the main thread.
		runnable.runTaskLaterAsynchronously(this, 100);
	}

	/**
	 * Print a message on the chat.
	 * 
	 * @param sender
	 * @param message
	 */
	public void sendMsg(CommandSender sender, String message) {
		// Callers pass a language-file key, not message text; the text is looked up fresh on each
		// call, so it follows reloads.
		sender.sendMessage(getLanguageFile().getLangString(message));
	}

	/**
	 * Plays a sound for the player.
	 * 
	 * @param player
	 */
	public void playSound(Player player) {
		Sound sound = null;
		// The enum constant is chosen by name through valueOf, so the code compiles against either
		// server version; for "unknown" it tries the 1.12 name first and falls back when valueOf
		// throws IllegalArgumentException.
		if (VERSION.equals("1.12")) {
			sound = Sound.valueOf("BLOCK_NOTE_HARP");
		} else if (VERSION.equals("1.13")) {
			sound = Sound.valueOf("BLOCK_NOTE_BLOCK_HARP");
		} else {
			try {
				sound = Sound.valueOf("BLOCK_NOTE_HARP");
			} catch (IllegalArgumentException e) { // renamed in 1.13
				sound = Sound.valueOf("BLOCK_NOTE_BLOCK_HARP");
			}
		}
		if (sound != null) {
			// The sound plays at the player's own location with volume 1 and pitch 1, for that
			// player only.
			player.playSound(player.getLocation(), sound, 1, 1);
		}
	}

	/**
	 * Send a message to all mods.
	 * 
	 * @param message
	 */
	public void sendModMsg(String message) {
		for (Player player : Bukkit.getOnlinePlayers()) {
			// Only online players with the modreq.mod permission receive the message.
			if (player.hasPermission("modreq.mod")) {
				player.sendMessage(message);
			}
		}
	}

	/**
	 * Plays a sound for all mods.
	 */
	public void playModSound() {
		for (Player player : Bukkit.getOnlinePlayers()) {
			// Uses the same modreq.mod filter as sendModMsg, so the sound reaches the same players
			// as the text.
			if (player.hasPermission("modreq.mod")) {
				playSound(player);
			}
		}
	}
	
	/**
	 * Get an OfflinePlayer by UUID.
	 * 
	 * @param uuidString
	 * @return the offline player
	 */
	public OfflinePlayer getOfflinePlayer(String uuidString) {
		// UUID.fromString throws IllegalArgumentException for an empty or malformed string, which
		// is why callers check for "" before calling.
		UUID uuid = UUID.fromString(uuidString);
		return Bukkit.getOfflinePlayer(uuid);
	}

	/**
	 * Getter method.
	 * 
	 * @return the plugin instance
	 */
	public static ModReq getPlugin() {
		// Returns null until onEnable has run.
		return plugin;
	}

	/**
	 * Getter method.
	 * 
	 * @return the configuration
	 */
	public Configuration getConfiguration() {
		// Returns the object current at call time; ReloadConfiguration replaces it.
		return cfg;
	}
	
	/**
	 * Getter method.
	 * 
	 * @return the language file
	 */
	public LanguageFile getLanguageFile() {
		// Like getConfiguration, it returns the object current at call time, and
		// ReloadConfiguration replaces it.
		return lang;
	}

}
