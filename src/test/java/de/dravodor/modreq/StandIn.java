/*
 * Starts standin.StandInServer as a separate Java process in a fresh working folder, writes the
 * console lines to its standard input and returns everything it printed. The plugin's data folder
 * lands under that working folder, so each test's files stay apart.
 */
package de.dravodor.modreq;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the stand-in server with the plugin, as the README starts it, in a working folder under target/.
 */
final class StandIn {

	/**
	 * Makes an empty working folder.
	 * 
	 * @param name the folder's name under target/standin
	 * @return the folder
	 */
	static File folder(String name) throws Exception {
		File folder = new File("target/standin", name);
		if (folder.exists()) {
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				// Reverse order puts each file ahead of its folder, so every folder is empty by
				// the time it is deleted.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		folder.mkdirs();
		return folder;
	}

	/**
	 * Runs the server in a new, empty working folder.
	 * 
	 * @param name the folder's name under target/standin
	 * @param lines the console lines
	 * @return all that the server printed
	 */
	static String run(String name, String... lines) throws Exception {
		return run(folder(name), lines);
	}

	/**
	 * Runs the server until it has read all the lines and stopped.
	 * 
	 * @param folder the working folder
	 * @param lines the console lines
	 * @return all that the server printed
	 */
	static String run(File folder, String... lines) throws Exception {
		return run(System.getProperty("java.class.path"), folder, lines);
	}

	/**
	 * Runs the server with the given class path until it has read all the lines and stopped.
	 * 
	 * @param classPath the server's class path
	 * @param folder the working folder
	 * @param lines the console lines
	 * @return all that the server printed
	 */
	static String run(String classPath, File folder, String... lines) throws Exception {
		// Uses the same Java as the tests. Error output is merged, so the returned text also holds
		// whatever the server writes to standard error.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				classPath, "standin.StandInServer").directory(folder)
						.redirectErrorStream(true).start();
		try (Writer in = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8)) {
			// Closing the writer after the last line ends the input, which lets the server finish
			// and stop.
			in.write(String.join("\n", lines) + "\n");
		}
		try (BufferedReader out = new BufferedReader(
				new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
			// The output is read to its end before waitFor, so the process cannot stall on a full
			// pipe; the lines are joined without a trailing newline.
			String output = out.lines().collect(Collectors.joining("\n"));
			server.waitFor();
			return output;
		}
	}
}
