/*
 * Runs the plugin end to end. Each test starts StandInServer in its own folder under
 * target/standin, feeds it console lines and asserts on the printed text. A line starting with
 * join adds a player in a world at a position with the listed permissions, quit takes him offline,
 * and "<name> /<command>" types a command as him. A player's chat lines come back prefixed with
 * his name in brackets. The defaults seen here are five open requests per player, five per /check
 * page and the last five shown by /modreq.
 */
package de.dravodor.modreq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Every command of the plugin on SQLite, through the stand-in server, as players type them.
 */
class ModReqTest {

	/**
	 * Steve stands at x 10.5, z -20.5, which the plugin stores as block 10, 64, -21; several tests
	 * match that spot.
	 */
	static final String STEVE = "join Steve world 10.5 64 -20.5";
	static final String ALEX = "join Alex world 1 2 3";
	/**
	 * MOD and OTHER_MOD differ only by name; ADMIN also holds modreq.admin, which the elevate and
	 * reload tests need.
	 */
	static final String MOD = "join Mod world 0 64 0 modreq.mod";
	static final String OTHER_MOD = "join Other world 0 64 0 modreq.mod";
	static final String ADMIN = "join Admin world 0 64 0 modreq.mod modreq.admin";

	/**
	 * Fails unless the output holds each line.
	 */
	static void assertHas(String output, String... lines) {
		for (String line : lines) {
			// Padding both strings with newlines lets the first and last lines match and stops a
			// line matching part of another, so "[Mod]   x " does not match "[Mod]   x y ".
			assertTrue(("\n" + output + "\n").contains("\n" + line + "\n"), "missing \"" + line + "\" in:\n" + output);
		}
	}

	/**
	 * Fails unless a line of the output matches the pattern as a whole.
	 */
	static void assertHasLine(String output, String pattern) {
		// String.matches must fit the whole line, so patterns use .* for the date and escape the
		// brackets.
		assertTrue(Arrays.stream(output.split("\n")).anyMatch(line -> line.matches(pattern)),
				"no line like \"" + pattern + "\" in:\n" + output);
	}

	/**
	 * @return how often the output holds the line
	 */
	static int count(String output, String line) {
		return (int) Arrays.stream(output.split("\n")).filter(line::equals).count();
	}

	@Test
	void startWritesDefaultsAndStoresTheRequest() throws Exception {
		File folder = StandIn.folder("start");
		// Drops every class path entry containing mysql, so the server must come up on SQLite
		// without the MySQL driver.
		String withoutMySQL = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.contains("mysql")).collect(Collectors.joining(File.pathSeparator));
		String output = StandIn.run(withoutMySQL, folder, "join Steve world 10 64 -20", "Steve /modreq my house burned down");
		assertHas(output, "INFO [ModReq] Plugin enabled (database: SQLite).",
				"[Steve] Your request has been filed. A moderator will get back to you.", "INFO [ModReq] Plugin disabled.");
		assertTrue(output.indexOf("Plugin enabled") < output.indexOf("[Steve]"));
		assertTrue(new File(folder, "plugins/ModReq/config.yml").isFile());
		assertTrue(new File(folder, "plugins/ModReq/lang.yml").isFile());
		// StandIn.run has already waited for the server to exit, so the database file can be
		// opened here directly.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder + "/plugins/ModReq/modreq.db");
				ResultSet row = db.createStatement().executeQuery("SELECT request,world,x,y,z,done FROM modreq")) {
			assertTrue(row.next());
			// The stored text keeps a trailing space after the last word, as every request and
			// reply in these tests does.
			assertEquals("my house burned down ", row.getString(1));
			assertEquals("world 10 64 -20 0", row.getString(2) + " " + row.getInt(3) + " " + row.getInt(4) + " "
					+ row.getInt(5) + " " + row.getInt(6));
			assertFalse(row.next());
		}
	}

	@Test
	void filingTellsTheModerators() throws Exception {
		String output = StandIn.run("file", STEVE, ALEX, MOD, "Steve /modreq help me");
		assertHas(output, "[Steve] Your request has been filed. A moderator will get back to you.",
				"[Mod] New request: #1. Type /check 1.", "[Mod] sound BLOCK_NOTE_BLOCK_HARP");
		// Alex joins without modreq.mod, so he is not told.
		assertFalse(output.contains("[Alex] New request"));
	}

	@Test
	void playerListsHisRequests() throws Exception {
		// The first /modreq with no text lists Steve's own requests, of which there are none yet.
		String output = StandIn.run("list-own", STEVE, MOD, "Steve /modreq", "Steve /modreq first", "Steve /modreq second",
				"Mod /done 1 all good", "Steve /modreq");
		assertHas(output, "[Steve] You have filed no requests.", "[Steve] Your last 5 requests:", "[Steve] first ",
				"[Steve] second ", "[Steve] Type /modreq <text> to file a new request.");
		assertTrue(output.contains("[Steve] closed - ") && output.contains("[Steve] Closed by Mod on "), output);
		// Steve is online when #1 is closed, so the reply reaches him then and again in the later
		// listing.
		assertEquals(2, count(output, "[Steve] Reply: all good "), "once when closed, once in the list");
	}

	@Test
	void checkListsOpenRequestsPageByPage() throws Exception {
		// Six open requests at five a page make two pages: a1 to a5 on page 1 and b1 on page 2.
		// After /done 6 only five remain, so page 2 no longer exists. The $5 checks that a dollar
		// sign comes out as typed.
		String output = StandIn.run("check-pages", STEVE, ALEX, MOD, "Steve /modreq a1 lost $5", "Steve /modreq a2",
				"Steve /modreq a3", "Steve /modreq a4", "Steve /modreq a5", "Alex /modreq b1", "Mod /claim 2",
				"Mod /mrnote add 3 look", "Mod /check", "Mod /check p 2", "Mod /done 6 ok", "Mod /check page 2");
		assertHas(output, "[Mod] 6 open requests:", "[Mod]   a1 lost $5 ", "[Mod]   a5 ", "[Mod] Page 1 of 2", "[Mod]   b1 ",
				"[Mod] Page 2 of 2", "[Mod] There is no page 2.");
		// A claimed request shows the moderator's name where an unclaimed one shows open, and a
		// request with notes gets a [notes] tag.
		assertHasLine(output, "\\[Mod\\] #2 Mod - .* - Steve");
		assertHasLine(output, "\\[Mod\\] #3 open \\[notes\\] - .* - Steve");
		assertTrue(output.indexOf("Page 1 of 2") < output.indexOf("[Mod]   b1 "));
	}

	@Test
	void checkShowsOneRequestInFull() throws Exception {
		// The backslash and $1 in the note check that both come out unchanged.
		String output = StandIn.run("check-one", STEVE, MOD, "Steve /modreq broken door", "Mod /claim 1",
				"Mod /mrnote add 1 first \\ $1", "Mod /mrnote add 1 second", "Mod /check 1", "Mod /done 1 fixed",
				"Mod /check 1");
		// Notes are numbered from 0 in the order they were added.
		assertHas(output, "[Mod] Request #1: claimed by Mod", "[Mod] Request: broken door ", "[Mod] Note 0 by Mod: first \\ $1 ",
				"[Mod] Note 1 by Mod: second ", "[Mod] Request #1: closed", "[Mod] Reply: fixed ");
		assertHasLine(output, "\\[Mod\\] Filed by Steve on .* in world at 10, 64, -21");
		assertTrue(output.contains("[Mod] Closed by Mod on "));
	}

	@Test
	void searchFindsOpenRequestsByText() throws Exception {
		String output = StandIn.run("search", STEVE, MOD, "Steve /modreq my house burned", "Steve /modreq lost sword",
				"Mod /check search house burned", "Mod /check search dragon");
		assertHas(output, "[Mod] 1 open requests:", "[Mod]   my house burned ", "[Mod] There are no open requests.");
		assertFalse(output.contains("lost sword \n"));
	}

	@Test
	void teleportMovesTheModeratorToTheRequest() throws Exception {
		// /tpid and /tp-id reach the same command. Mod then files a request himself, and its
		// recorded spot 10, 64, -21 shows that the teleport moved him.
		String output = StandIn.run("teleport", STEVE, MOD, "Steve /modreq here", "Mod /tpid 1", "Mod /tp-id 1",
				"Mod /modreq I am here too", "Mod /check 2");
		assertEquals(2, count(output, "[Mod] Teleported to request #1."), output);
		assertHasLine(output, "\\[Mod\\] Filed by Mod on .* in world at 10, 64, -21");
	}

	@Test
	void claimAndUnclaimTellAllModerators() throws Exception {
		String output = StandIn.run("claim", STEVE, MOD, OTHER_MOD, "Steve /modreq x", "Mod /claim 1", "Mod /unclaim 1");
		assertHas(output, "[Mod] Mod has claimed request #1.", "[Other] Mod has claimed request #1.",
				"[Mod] Mod has freed request #1.", "[Other] Mod has freed request #1.");
	}

	@Test
	void doneRepliesToTheOnlineRequester() throws Exception {
		// /done without a reply only prints the usage and leaves the request open. The final
		// /check shows that the note added before closing is gone.
		String output = StandIn.run("done", STEVE, MOD, "Steve /modreq x", "Mod /mrnote add 1 a note",
				"Mod /done 1", "Mod /done 1 fixed it for $5", "Mod /reopen 1", "Mod /check 1");
		assertHas(output, "[Mod] /done <ID> <message>", "[Steve] Mod has closed your request.", "[Steve] Reply: fixed it for $5 ",
				"[Steve] sound BLOCK_NOTE_BLOCK_HARP", "[Mod] Mod has closed request #1.", "[Mod] Reply: fixed it for $5 ");
		assertFalse(output.contains("Note 0 by"), "the notes go when the request is closed");
	}

	@Test
	void reopenOpensAClosedRequest() throws Exception {
		String output = StandIn.run("reopen", STEVE, MOD, "Steve /modreq x", "Mod /done 1 ok", "Mod /reopen 1",
				"Mod /check 1");
		assertHas(output, "[Mod] Mod has reopened request #1.", "[Mod] Request #1: open");
	}

	@Test
	void elevateTogglesBetweenModeratorsAndAdmins() throws Exception {
		// After Mod elevates #1, neither his list nor his search shows it, while Admin sees it in
		// both with an [elevated] tag. Once Admin hands it back, Mod's last /check lists it again,
		// which gives the one "[Mod]   x " line.
		String output = StandIn.run("elevate", STEVE, MOD, ADMIN, "Steve /modreq x", "Mod /elevate 1", "Mod /check",
				"Admin /check", "Admin /check search x", "Mod /check search x", "Admin /elevate 1", "Mod /check");
		assertHas(output, "[Mod] Mod has elevated request #1 to the admins.",
				"[Admin] Admin has handed request #1 back to the moderators.");
		assertEquals(2, count(output, "[Mod] There are no open requests."), output);
		assertEquals(2, count(output, "[Admin]   x "), output);
		assertTrue(output.contains("[Admin] #1 open [elevated] - "));
		assertEquals(1, count(output, "[Mod]   x "), output);
	}

	@Test
	void notesAreAddedAndRemovedByTheirAuthor() throws Exception {
		// Mod's note is number 0 and Other's is number 1. Removing 1 is refused because Other
		// wrote it, and 2 does not exist. Once 0 is removed, Other's note becomes 0, so note
		// numbers are positions, not fixed IDs. A bare add and the unknown edit both print the
		// usage.
		String output = StandIn.run("notes", STEVE, MOD, OTHER_MOD, "Steve /modreq x", "Mod /mrnote add 1 mine",
				"Other /mrnote add 1 theirs", "Mod /mrnote remove 1 1", "Mod /mrnote remove 1 2",
				"Mod /mrnote remove 1 0", "Mod /check 1", "Mod /mrnote add 1", "Mod /mrnote edit 1 x");
		assertHas(output, "[Other] Mod added a note to request #1: mine ", "[Mod] Only its author can remove this note.",
				"[Mod] This note does not exist.", "[Other] Mod removed a note from request #1: mine ",
				"[Mod] Note 0 by Other: theirs ");
		assertEquals(2, count(output,
				"[Mod] /mrnote add <ModReq-ID> <note> | /mrnote remove <ModReq-ID> <note-ID>"), output);
	}

	@Test
	void reloadIsForAdmins() throws Exception {
		// Mod lacks modreq.admin, so no reload message reaches him.
		String output = StandIn.run("reload", MOD, ADMIN, "Admin /mrreload", "Mod /mrreload");
		assertHas(output, "[Admin] Config and language file reloaded (database: SQLite).");
		assertFalse(output.contains("[Mod] Config and language file reloaded"));
	}

	@Test
	void joiningModeratorsHearOfOpenRequests() throws Exception {
		// Steve files before Mod joins, so only the join message can tell Mod.
		String output = StandIn.run("join", STEVE, "Steve /modreq x", MOD);
		assertHas(output, "[Mod] There are 1 open requests. Type /check.", "[Mod] sound BLOCK_NOTE_BLOCK_HARP");
		assertFalse(output.contains("[Steve] There are"));
	}

	@Test
	void consoleCannotRunCommands() throws Exception {
		String output = StandIn.run("console", "console /check", "console /modreq help");
		assertEquals(2, count(output, "INFO [ModReq] Command cannot be executed via console."), output);
	}

	@Test
	void badNumbersUnknownIdsAndPages() throws Exception {
		// -p works as the page switch just like p, and page 0 is refused as not a valid number. A
		// list of one request has no page 2, and the unknown ID 9 is reported alike by /check,
		// /tpid and /reopen.
		String output = StandIn.run("bad-input", STEVE, MOD, "Steve /modreq x", "Mod /check foo", "Mod /claim x",
				"Mod /check p y", "Mod /check -p 0", "Mod /check p 2", "Mod /check 9", "Mod /tpid 9", "Mod /reopen 9",
				"Mod /mrnote remove 1 z", "Mod /claim $1");
		assertHas(output, "[Mod] foo is not a valid number.", "[Mod] x is not a valid number.", "[Mod] $1 is not a valid number.",
				"[Mod] y is not a valid number.", "[Mod] 0 is not a valid number.", "[Mod] There is no page 2.",
				"[Mod] z is not a valid number.");
		assertEquals(3, count(output, "[Mod] There is no request with the ID 9."), output);
	}

	@Test
	void mostOpenRequestsReached() throws Exception {
		// The sixth request is refused and gets no ID, so once #1 is closed the seventh is filed
		// as #6.
		String output = StandIn.run("max-open", STEVE, MOD, "Steve /modreq 1", "Steve /modreq 2", "Steve /modreq 3",
				"Steve /modreq 4", "Steve /modreq 5", "Steve /modreq 6", "Mod /done 1 ok", "Steve /modreq 7");
		assertEquals(1, count(output, "[Steve] You already have 5 open requests. Please wait until they are closed."));
		assertHas(output, "[Mod] New request: #6. Type /check 6.");
	}

	@Test
	void requestClaimedByAnotherModerator() throws Exception {
		// While Mod holds the claim, Other can neither unclaim nor close the request, so his reply
		// never goes out.
		String output = StandIn.run("other-claimed", STEVE, MOD, OTHER_MOD, "Steve /modreq x", "Mod /unclaim 1",
				"Mod /claim 1", "Other /claim 1", "Other /unclaim 1", "Other /done 1 mine now");
		assertHas(output, "[Mod] This request is not claimed.", "[Other] This request is already claimed.");
		assertEquals(2, count(output, "[Other] Another moderator has claimed this request."), output);
		assertFalse(output.contains("mine now"));
	}

	@Test
	void closedAndNotClosed() throws Exception {
		// After the close, a second /done, /tpid, /claim, /elevate and /mrnote add are each
		// refused as already closed, which makes five lines.
		String output = StandIn.run("closed", STEVE, MOD, "Steve /modreq x", "Mod /reopen 1", "Mod /done 1 ok",
				"Mod /done 1 again", "Mod /tpid 1", "Mod /claim 1", "Mod /elevate 1", "Mod /mrnote add 1 late");
		assertHas(output, "[Mod] This request is not closed.");
		assertEquals(5, count(output, "[Mod] This request is already closed."), output);
	}

	@Test
	void replyWaitsForAnOfflineRequesterUntilHeJoins() throws Exception {
		// Steve quits, #1 is closed while he is away, and he then joins twice. The summary and
		// reply come only at the first rejoin, when done moves from closed-while-away to seen.
		String output = StandIn.run("offline", STEVE, MOD, "Steve /modreq x", "quit Steve", "Mod /done 1 fixed it",
				STEVE, "quit Steve", STEVE);
		assertEquals(1, count(output, "[Steve] Your requests were closed while you were away:"), output);
		assertEquals(1, count(output, "[Steve] Reply: fixed it "), output);
		assertHas(output, "[Steve] Mod has closed your request.", "[Steve] Type /modreq to list your last requests.",
				"[Steve] sound BLOCK_NOTE_BLOCK_HARP");
		assertTrue(output.indexOf("[Mod] Mod has closed request #1.") < output.indexOf("[Steve] Your requests"));
	}

	@Test
	void joinCountsOnlyWhatTheModeratorMaySee() throws Exception {
		// Helper holds no permissions, so the command's permission check refuses /elevate before
		// the plugin runs.
		String output = StandIn.run("join-elevated", STEVE, "Steve /modreq a", "Steve /modreq b", "join Helper world 0 0 0",
				"Helper /elevate 2", MOD, "Mod /elevate 2", ADMIN);
		assertHas(output, "[Mod] There are 1 open requests. Type /check.", "[Admin] There are 2 open requests. Type /check.",
				"[Helper] You do not have the permission modreq.mod for /elevate.");
	}
}
