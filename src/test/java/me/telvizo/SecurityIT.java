/*
 * Integration tests that run the plug-in in a separate JVM, drive it by writing command lines to
 * that process's standard input, and check both its printed output and the LOGINPASSWORD rows in a
 * local MySQL database. startProxy launches the process and a reader thread that adds each output
 * line to lines and all. see consumes matching lines from lines, so each expected message is
 * matched once, in any order, and assertRow polls the table. Each test starts with the table
 * dropped and ends with the process killed.
 */
package me.telvizo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the plug-in, through its jar as the stand-in proxy (stubs/) loads it, against the database of database.sh. */
class SecurityIT {

	/**
	 * Prefix of the plug-in's refusal text; see matches it as a substring, so both bare console
	 * lines and "[A] " player lines match.
	 */
	static final String NO_PERMISSION = "I'm sorry, but you do not have permission";

	/**
	 * JUnit gives each test a fresh directory, and the proxy runs with it as its working
	 * directory, so plugins/ and the plug-in's config start empty every test.
	 */
	@TempDir
	Path dir;
	/**
	 * Every test here calls startProxy, which kill relies on to have a process to destroy.
	 */
	Process proxy;
	Thread reader;
	final List<String> lines = Collections.synchronizedList(new ArrayList<>()); // printed and not yet seen
	/**
	 * Full transcript, never cleared; it feeds failure messages and the error check in premium,
	 * since see removes lines from lines.
	 */
	final StringBuffer all = new StringBuffer();

	/**
	 * Each test starts without the table, so the plug-in must create it on enable; rows from
	 * earlier tests cannot leak in.
	 */
	@BeforeEach
	void dropTable() throws SQLException {
		try (Connection con = connect()) {
			con.createStatement().execute("DROP TABLE IF EXISTS LOGINPASSWORD");
		}
	}

	@AfterEach
	void kill() {
		// Forcible kill also stops a process left running by a failed test; plug-ins get no
		// onDisable this way, unlike endProxy.
		proxy.destroyForcibly();
	}

	@Test
	void start() throws Exception {
		startProxy();
		Path config = dir.resolve("plugins/Security/config.yml");
		assertTrue(Files.readString(config).contains("Database: security"));
		// assertRow yields "none" only once a query succeeds, so this waits until the plug-in has
		// created the table.
		assertRow("nobody", "none"); // the table is made
		type("premium");
		see("Usage: /premium <player<");
		endProxy();
		Files.writeString(config, Files.readString(config).replace("Password: security", "Password: wrong"));
		startProxy();
		see("Failed to connect to MySQL!");
		type("premium");
		see("Unknown command: premium");
	}

	@Test
	void crackedJoinWaitsForLogin() throws Exception {
		startProxy();
		// Taken before the join so the assertion below proves the kick came no sooner than 30 s
		// after it; see waits up to 35 s, which bounds it from above.
		long joined = System.currentTimeMillis();
		type("join A");
		see("[A] ┃ LOGIN ┃ /register <password> <password>");
		type("A: hi", "A: /premium", "switch A survival", "A: /login secret1", "A: /l secret1", "A: /register secret1 secret2",
				"A: /reg secret1 secret2");
		see("A's message is cancelled: hi");
		see("A's message is cancelled: /premium");
		see("A may not connect to survival");
		// One line each for /login and /l, since A has no row yet.
		see("[A] You have to register first!");
		see("[A] You have to register first!");
		// One line each for /register and /reg, whose two passwords differ.
		see("[A] Your passwords is not the same!");
		see("[A] Your passwords is not the same!");
		see("[A kicked] Login timeout");
		assertTrue(System.currentTimeMillis() - joined >= 30_000);
	}

	@Test
	void register() throws Exception {
		startProxy();
		logIn("A", "register secret1 secret1");
		logIn("B", "reg Secret_2 Secret_2");
		type("A: hi");
		see("<A> hi");
		// Rows are looked up by the lower-cased name, "a" for player A.
		assertRow("a", "secret1 false");
		assertRow("b", "Secret_2 false");
	}

	@Test
	void login() throws Exception {
		startProxy();
		logIn("A", "register secret1 secret1");
		type("quit A");
		logIn("A", "login secret1");
		// A row exists now, so the rejoin prompts for /login rather than /register.
		type("quit A", "join A");
		see("[A] ┃ LOGIN ┃ /login <password>");
		type("A: /l secret2");
		see("[A kicked] Wrong password!");
	}

	@Test
	void changePassword() throws Exception {
		startProxy();
		logIn("A", "register secret1 secret1");
		assertRow("a", "secret1 false");
		// The first command gives a wrong old password and is refused; the /changepass alias then
		// succeeds.
		type("A: /changepassword secret2 secret3", "A: /changepass secret1 secret3");
		see("[A] ┃ LOGIN ┃ You've written wrong password please try again!");
		see("[A] ┃ LOGIN ┃ You've changed your password!");
		assertRow("a", "secret3 false");
	}

	@Test
	void premium() throws Exception {
		startProxy();
		logIn("A", "register secret1 secret1");
		assertRow("a", "secret1 false");
		type("A: /premium");
		see("[A kicked] You've activated Premium Mode!");
		assertRow("a", "secret1 true");
		// A's row now says premium, so the rejoin is in online mode; the added permission lets A
		// run /prem for C, who has no row yet.
		type("join A", "switch A survival", "perm A premium.use", "A: /prem C");
		see("A joins in online mode");
		see("A connects to survival");
		see("[A] C has been added to the premium list by A!");
		// A player added by name gets a row with the password "password".
		assertRow("c", "password true");
		type("join C");
		see("C joins in online mode");
		assertFalse(all.toString().contains("Error dispatching event"), all.toString());
	}

	@Test
	void cracked() throws Exception {
		startProxy();
		// Console commands: the console holds every permission and needs no login.
		type("premium A", "premium B");
		assertRow("a", "password true");
		assertRow("b", "password true");
		type("join A");
		see("A joins in online mode");
		type("A: /cracked");
		see("[A kicked] You are no longer premium user!");
		assertRow("a", "password false");
		// /cracked keeps the stored password, so A can now log in with "password".
		logIn("A", "login password");
		type("perm A system.admin", "A: /crack B");
		see("[A] B has been removed A from the premium list!");
		assertRow("b", "password false");
		type("join B");
		see("B joins in offline mode");
	}

	@Test
	void forcePassword() throws Exception {
		startProxy();
		logIn("A", "register secret1 secret1");
		logIn("B", "register secret2 secret2");
		assertRow("a", "secret1 false");
		type("perm B forcepassword.use", "B: /forcepass A secret3");
		see("[B] A 's password has been changed by B!");
		// Only the kick prefix is checked, not its wording.
		see("[A kicked]");
		assertRow("a", "secret3 false");
	}

	@Test
	void unregister() throws Exception {
		startProxy();
		logIn("A", "register secret1 secret1");
		logIn("B", "register secret2 secret2");
		assertRow("a", "secret1 false");
		type("perm B unregister.use", "B: /unreg A");
		see("[B] A has been unregistered by B!");
		see("[A kicked] You've been unregistered by a admin please reconnect!");
		assertRow("a", "none");
	}

	@Test
	void quitUnloggedStopsReminders() throws Exception {
		startProxy();
		type("join A");
		see("[A] ┃ LOGIN ┃ /register");
		type("quit A");
		see("A left the proxy");
		// Clearing first means any "[A]" line seen below was printed after A left.
		lines.clear();
		Thread.sleep(4000);
		assertFalse(lines.stream().anyMatch(line -> line.startsWith("[A]")), lines.toString());
		type("join A");
		see("[A] ┃ LOGIN ┃ /register");
	}

	@Test
	void storedDataSurvivesRestart() throws Exception {
		startProxy();
		logIn("A", "register secret1 secret1");
		type("premium B");
		assertRow("a", "secret1 false");
		assertRow("b", "password true");
		// endProxy rather than a kill, so the plug-in is disabled before the second start on the
		// same database.
		endProxy();
		startProxy();
		logIn("A", "login secret1");
		type("cracked B");
		assertRow("b", "password false");
		type("join B");
		see("B joins in offline mode");
	}

	@Test
	void refusals() throws Exception {
		startProxy();
		// player-only commands from the console, and wrong argument counts
		type("login secret1", "register secret1 secret1", "changepassword secret1 secret2", "forcepassword A", "unregister",
				"cracked");
		see(NO_PERMISSION);
		see("This command can used by players only!");
		see(NO_PERMISSION);
		see("Usage: /forcepass <player> <password>");
		see("Usage: /unregister (Player)");
		see("Usage: /cracked (Player)");
		// passwords too short or with characters outside [A-Za-z0-9_@()?]
		type("join B");
		see("[B] ┃ LOGIN ┃ /register");
		type("B: /register abc abc", "B: /register abc!def abc!def");
		see("[B] The password length must be more than 6 and smaller than 32 characters!");
		see("[B] UnExcepted characters: !");
		logIn("A", "register secret1 secret1");
		// A is logged in now, so the one-argument commands show their usage, and the repeated
		// register and login are refused.
		type("A: /register secret1", "A: /login", "A: /changepassword secret1", "A: /register secret1 secret1",
				"A: /login secret1", "A: /changepassword secret1 abc", "A: /changepassword secret1 abc!def");
		see("[A] ┃ LOGIN ┃ /register <password> <password>");
		see("[A] ┃ LOGIN ┃ /login <password>");
		see("[A] ┃ LOGIN ┃ /changepassword <old-password> <new-password>");
		see("[A] You are already registered!");
		see("[A] You are already logged in!");
		see("[A] ┃ LOGIN ┃ Your password is too long or too short!");
		see("[A] ┃ LOGIN ┃ Please remove the unicode characters and try again.");
		// missing permissions
		type("A: /premium B", "A: /cracked B", "A: /forcepassword B secret2");
		see("[A] " + NO_PERMISSION);
		see("[A] " + NO_PERMISSION);
		see("[A] " + NO_PERMISSION);
		// the console holds every permission
		type("unregister B", "cracked B", "forcepassword A secret1", "forcepassword A-B secret2", "forcepassword A abc",
				"forcepassword A abc!def", "premium A");
		// B has no row, so unregister finds nothing; "A-B" fails the name check.
		see("Player can not found in the database!");
		see("B is not in the premium list.");
		see("The password you have put is not new. This is the player's password!");
		see("This is not a valid player name.");
		see("The password length must be more than 6 and smaller than 32 characters!");
		see("UnExcepted characters: !");
		// Premium on A by the console kicks the online A.
		see("[A kicked]");
		// The console's second premium on A is refused; after the rejoin A's own /premium is too.
		type("premium A", "join A", "A: /premium");
		see("A has already added to the premium list.");
		see("[A] You are already a premium user.");
	}

	void startProxy() throws Exception {
		Files.createDirectories(dir.resolve("plugins"));
		// REPLACE_EXISTING because tests that restart the proxy copy the jar into the same
		// directory twice.
		Files.copy(Path.of("target/Security.jar"), dir.resolve("plugins/Security.jar"), StandardCopyOption.REPLACE_EXISTING);
		// test-classes holds StandInProxy; classpath.txt lists the dependencies, joined here with
		// ':'.
		String classPath = Path.of("target/test-classes").toAbsolutePath() + ":"
				+ Files.readString(Path.of("target/classpath.txt")).trim();
		// Uses the test's own Java; UTF-8 keeps the "┃" in prompts intact, and the merged error
		// stream lets log output be seen too.
		proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
				"-cp", classPath, "StandInProxy").directory(dir.toFile()).redirectErrorStream(true).start();
		// Drops lines left unseen from an earlier run in the same test.
		lines.clear();
		// The stream ends when the process exits, which ends this thread; endProxy joins it.
		reader = new Thread(() -> new BufferedReader(new InputStreamReader(proxy.getInputStream(), UTF_8)).lines().forEach(line -> {
			lines.add(line);
			all.append(line).append('\n');
		}));
		reader.start();
		// Blocks until the plug-in is enabled, so the test types nothing before its commands and
		// listeners exist.
		see("Enabled plugin Security");
	}

	void endProxy() throws Exception {
		// "end" makes the proxy stop reading, call each plug-in's onDisable and exit.
		type("end");
		proxy.waitFor();
		reader.join();
	}

	void type(String... typed) throws Exception {
		for (String line : typed) {
			// One newline per command and a single flush after all of them, so the lines arrive in
			// the order given.
			proxy.getOutputStream().write((line + "\n").getBytes(UTF_8));
		}
		proxy.getOutputStream().flush();
	}

	/** Waits for a printed line that holds the text, and takes it. */
	void see(String text) throws Exception {
		// Polls every 50 ms for up to 35 s, long enough for the 30 s login timeout in
		// crackedJoinWaitsForLogin.
		for (long end = System.currentTimeMillis() + 35_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Scanning by index while the reader thread adds lines needs the list's own lock,
			// which synchronizedList uses.
			synchronized (lines) {
				for (int i = 0; i < lines.size(); i++) {
					if (lines.get(i).contains(text)) {
						// Removing the match means two see calls with the same text need two
						// printed lines, as in the paired "register first" checks.
						lines.remove(i);
						return;
					}
				}
			}
		}
		fail("No line with \"" + text + "\" in:\n" + all);
	}

	/** Joins a cracked player who logs in with "register ..." or "login ...", once reminded of it. */
	void logIn(String name, String command) throws Exception {
		type("join " + name);
		// Commands starting with "l" (login) expect the login prompt; "register" and "reg" expect
		// the register prompt.
		see("[" + name + "] ┃ LOGIN ┃ /" + (command.startsWith("l") ? "login" : "register"));
		type(name + ": /" + command);
		see("[" + name + "] ┃ LOGIN ┃ You've successfully logged in!");
		// Later reminders would otherwise match see calls that expect prompts caused by commands,
		// as in refusals.
		lines.removeIf(line -> line.startsWith("[" + name + "] ┃ LOGIN ┃ /"));
	}

	/** Waits until the player's row reads "PASSWORD PREMIUM", or "none". A test waits so before the next write to that row, as the plug-in's writes run async and may run out of order. */
	void assertRow(String name, String expected) throws Exception {
		String row = "no table";
		// Polls every 100 ms for up to 10 s and stops at the first match; until then row holds the
		// last result, such as an SQLException message while the table is missing, which the final
		// assertEquals shows.
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && !row.equals(expected); Thread.sleep(100)) {
			try (Connection con = connect();
					PreparedStatement stm = con.prepareStatement("SELECT PASSWORD, PREMIUM FROM LOGINPASSWORD WHERE NAME=?")) {
				stm.setString(1, name);
				ResultSet res = stm.executeQuery();
				// Builds e.g. "secret1 false" from PASSWORD then PREMIUM; no row gives "none".
				row = res.next() ? res.getString(1) + " " + res.getString(2) : "none";
			} catch (SQLException e) {
				row = e.getMessage();
			}
		}
		assertEquals(expected, row);
	}

	static Connection connect() throws SQLException {
		// The same database, user and password that start finds in the plug-in's config.
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/security", "security", "security");
	}
}
