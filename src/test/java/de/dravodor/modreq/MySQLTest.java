/*
 * Runs a few commands against the local database server named in the class comment, after dropping
 * the plugin's two tables so that every run starts empty. It writes its own config.yml before the
 * server starts, so Configuration.load finds the file and does not copy the jar's default.
 */
package de.dravodor.modreq;

import static de.dravodor.modreq.ModReqTest.MOD;
import static de.dravodor.modreq.ModReqTest.STEVE;
import static de.dravodor.modreq.ModReqTest.assertHas;
import static de.dravodor.modreq.ModReqTest.assertHasLine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * The plugin on the machine's MySQL server (MariaDB on localhost:3306, root, database test).
 */
class MySQLTest {

	@Test
	void commandsRunOnMySQL() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "")) {
			db.createStatement().execute("DROP TABLE IF EXISTS modreq, modreq_notes");
		}
		File folder = StandIn.folder("mysql");
		File config = new File(folder, "plugins/ModReq/config.yml");
		config.getParentFile().mkdirs();
		String defaults = new String(Files.readAllBytes(Paths.get(MySQLTest.class.getResource("/config.yml").toURI())),
				StandardCharsets.UTF_8);
		// The replacements rely on the bundled config.yml holding exactly "enabled: false" and
		// "database: minecraft". If that text changes, nothing is replaced and the plugin starts
		// on SQLite, which the first assertion catches.
		Files.write(config.toPath(), defaults.replace("enabled: false", "enabled: true")
				.replace("database: minecraft", "database: test").getBytes(StandardCharsets.UTF_8));

		String output = StandIn.run(folder, STEVE, MOD, "Steve /modreq my house burned down",
				"Steve /modreq it's still burning", "Mod /claim 1", "Mod /done 2 put it out", "Mod /check",
				"Mod /check 2");
		// The stored text is expected to lose its apostrophe, so "it's" comes back as "its".
		assertHas(output, "INFO [ModReq] Plugin enabled (database: MySQL).", "[Mod] Mod has claimed request #1.",
				"[Steve] Reply: put it out ", "[Mod] 1 open requests:", "[Mod]   my house burned down ",
				"[Mod] Request #2: closed", "[Mod] Request: its still burning ", "[Mod] Reply: put it out ");
		assertHasLine(output, "\\[Mod\\] #1 Mod - .* - Steve");
		assertHasLine(output, "\\[Mod\\] Filed by Steve on .* in world at 10, 64, -21");
	}
}
