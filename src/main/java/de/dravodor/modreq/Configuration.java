/*
 * Reads config.yml from the plugin's data folder once, in the constructor, and keeps each setting
 * in a field that the getters return unchanged. The shared load method first copies the jar's
 * bundled file into the folder when it is missing, and LanguageFile reuses it for lang.yml.
 * Because the fields are only set here, a changed file is seen only through a new Configuration.
 */
package de.dravodor.modreq;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plugin's settings, read from plugins/ModReq/config.yml.
 * The jar's default is written there when the file is missing.
 */
public class Configuration {

	private boolean mysql;
	/**
	 * The port is kept as the String that was read, and nothing here checks that it is a number.
	 */
	private String mysql_host, mysql_port, mysql_database, mysql_user, mysql_password;
	private int max_open_modreqs, modreqs_per_page, show_last_modreqs;

	/**
	 * Reads the configuration file.
	 */
	public Configuration() {
		YamlConfiguration config = load("config.yml");
		this.mysql = config.getBoolean("mysql.enabled");
		this.mysql_host = config.getString("mysql.host");
		this.mysql_port = config.getString("mysql.port");
		this.mysql_database = config.getString("mysql.database");
		this.mysql_user = config.getString("mysql.user");
		this.mysql_password = config.getString("mysql.password");
		// No default section is set, so a missing key reads as 0 for the ints, null for the
		// strings and false for mysql.enabled.
		this.max_open_modreqs = config.getInt("max-open-modreqs");
		this.modreqs_per_page = config.getInt("modreqs-per-page");
		this.show_last_modreqs = config.getInt("show-last-modreqs");
	}

	/**
	 * Reads a file of the plugin's folder, writing the jar's default there first when it is missing.
	 * 
	 * @param name the file's name, such as "config.yml"
	 * @return the file's values
	 */
	static YamlConfiguration load(String name) {
		// ModReq.getPlugin() must already return the plugin here, because both its data folder and
		// its jar are used.
		File file = new File(ModReq.getPlugin().getDataFolder(), name);
		if (!file.exists()) {
			// The false flag keeps an existing file, though this line is only reached when the
			// file is absent.
			ModReq.getPlugin().saveResource(name, false);
		}
		return YamlConfiguration.loadConfiguration(file);
	}

	/**
	 * @return true if MySQL is used, false for SQLite
	 */
	public boolean isMySQL() {
		return mysql;
	}

	/**
	 * @return the MySQL server's host name
	 */
	public String getMySQLHost() {
		return mysql_host;
	}

	/**
	 * @return the MySQL server's port
	 */
	public String getMySQLPort() {
		return mysql_port;
	}

	/**
	 * @return the MySQL database's name
	 */
	public String getMySQLDatabase() {
		return mysql_database;
	}

	/**
	 * @return the MySQL user
	 */
	public String getMySQLUser() {
		return mysql_user;
	}

	/**
	 * @return the MySQL user's password
	 */
	public String getMySQLPassword() {
		return mysql_password;
	}

	/**
	 * @return how many open requests a player may have at once
	 */
	public int getMax_open_modreqs() {
		return max_open_modreqs;
	}

	/**
	 * @return how many requests /check shows a page
	 */
	public int getModreqs_per_page() {
		return modreqs_per_page;
	}

	/**
	 * @return how many of his last requests /modreq shows a player
	 */
	public int getShow_last_modreqs() {
		return show_last_modreqs;
	}

}
