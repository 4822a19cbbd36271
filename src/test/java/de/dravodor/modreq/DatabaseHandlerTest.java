/*
 * Checks that closing the SQLite handler leaves no file under its folder open, by counting this
 * process's open file descriptors.
 */
package de.dravodor.modreq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The SQLite side of the database handler.
 */
class DatabaseHandlerTest {

	/**
	 * @return how many files this process holds open under the folder
	 */
	static long openFiles(File folder) throws Exception {
		// Works on Linux only: each entry of /proc/self/fd is a link to an open file, and a link
		// that closes or cannot be read during the listing counts as not under the folder.
		try (Stream<Path> links = Files.list(Paths.get("/proc/self/fd"))) {
			return links.filter(link -> {
				try {
					return Files.readSymbolicLink(link).startsWith(folder.getAbsoluteFile().toPath());
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	void closeReleasesTheDatabaseAfterManyQueries() throws Exception {
		File folder = StandIn.folder("database-handler");
		DatabaseHandler db = new DatabaseHandler(Logger.getLogger("test"), null, null, null, null, null, "modreq",
				folder.getPath(), false);
		db.open();
		db.createTable("CREATE TABLE modreq (id INTEGER)");
		for (int i = 0; i < 20; i++) {
			// Each result is closed at once, so any descriptor still open after db.close() belongs
			// to the handler itself.
			db.query("SELECT COUNT(id) FROM modreq").close();
		}
		db.close();
		assertEquals(0, openFiles(folder), "each query left a connection to modreq.db open");
	}
}
