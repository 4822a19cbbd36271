/*
 * Loads lang.yml once through Configuration.load, which copies the jar's default when the file is
 * missing, and returns its messages by dotted key.
 */
package de.dravodor.modreq;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plugin's messages, read from plugins/ModReq/lang.yml.
 * The jar's default is written there when the file is missing.
 */
public class LanguageFile {

	private YamlConfiguration lang;

	/**
	 * Reads the language file.
	 */
	public LanguageFile() {
		this.lang = Configuration.load("lang.yml");
	}

	/**
	 * Get a message.
	 * 
	 * @param path the message's dotted key, such as "error.ID-ERROR"
	 * @return the message, or null if the file has none under that key
	 */
	public String getLangString(String path) {
		// Reads the copy loaded at construction, so later edits to the file need a new
		// LanguageFile.
		return lang.getString(path);
	}

}
