/* Stand-in for the Bukkit API: only the members that the plugin calls; YAML is read by SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A YAML file's values, found by dotted paths such as "mod.check.1".
 */
public class YamlConfiguration {

	private final Map<?, ?> root;

	/**
	 * @param root the file's top mapping
	 */
	private YamlConfiguration(Map<?, ?> root) {
		this.root = root;
	}

	/**
	 * Reads a YAML file.
	 * @param file the file
	 * @return its values; none if the file cannot be read
	 */
	public static YamlConfiguration loadConfiguration(File file) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			// Malformed YAML, or a top value that is not a mapping, throws out of this method,
			// while Bukkit logs such a file as invalid and returns an empty configuration.
			Map<?, ?> root = new Yaml().load(in);
			return new YamlConfiguration(root == null ? Collections.emptyMap() : root);
		} catch (IOException e) {
			return new YamlConfiguration(Collections.emptyMap());
		}
	}

	/**
	 * @param path the dotted path
	 * @return the value there, or null
	 */
	private Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			Object next = null;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (String.valueOf(entry.getKey()).equals(key)) {
					next = entry.getValue();
				}
			}
			value = next;
		}
		return value;
	}

	/**
	 * @param path the dotted path
	 * @return the value there as text, or null
	 */
	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	/**
	 * @param path the dotted path
	 * @return the number there, or 0
	 */
	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/**
	 * @param path the dotted path
	 * @return the truth value there, or false
	 */
	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}
}
