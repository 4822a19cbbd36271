/* Stand-in for the Bukkit API: only the members that the plugin calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A plugin in a jar, described by the plugin.yml beside its classes.
 */
public abstract class JavaPlugin implements Plugin {

	private final String name = ((Map<?, ?>) new Yaml().load(getClass().getResourceAsStream("/plugin.yml")))
			.get("name").toString();

	/**
	 * Called when the server enables the plugin.
	 */
	public void onEnable() {
	}

	/**
	 * Called when the server disables the plugin.
	 */
	public void onDisable() {
	}

	/**
	 * @return the server that runs the plugin
	 */
	public Server getServer() {
		return Bukkit.getServer();
	}

	/**
	 * @return the plugin's logger, named after it
	 */
	public Logger getLogger() {
		return Logger.getLogger(name);
	}

	/**
	 * @param name the command's name
	 * @return the command that plugin.yml declares, or null
	 */
	public PluginCommand getCommand(String name) {
		return getServer().getPluginCommand(name);
	}

	/**
	 * @return the plugin's folder, plugins/&lt;name&gt;
	 */
	public File getDataFolder() {
		return new File("plugins", name);
	}

	/**
	 * Copies a resource of the jar into the data folder.
	 * @param path the resource's path
	 * @param replace true to overwrite a file that is already there
	 */
	public void saveResource(String path, boolean replace) {
		File file = new File(getDataFolder(), path);
		if (file.exists() && !replace) {
			// Returns silently, while Bukkit also logs a warning that the file already exists.
			return;
		}
		// A missing resource makes Files.copy throw NullPointerException, while Bukkit throws
		// IllegalArgumentException.
		try (InputStream in = getClass().getResourceAsStream("/" + path)) {
			file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
