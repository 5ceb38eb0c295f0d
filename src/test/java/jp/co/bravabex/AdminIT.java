/*
 * Integration tests that drive the admin web UI of a started server through the KiriumServer
 * helper. They log in, post button and field values to page classes, then check the reply HTML or
 * the files under the server home. server() fixes the ports and writes a plugin descriptor before
 * start, so the menu can later list it. Each test starts its own server and closes it through
 * try-with-resources.
 */
package jp.co.bravabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Job 14: the web admin on the tool port. Each page the menu reaches opens and its main action is
 * stored where the page stores it; logout, an expired session, plugins, and a user who is not the
 * administrator.
 */
public class AdminIT {

	private static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	private static KiriumServer server() throws Exception {
		// SMTP, POP3 and the user HTTP port are set explicitly; the HTTP port 12019 is used later
		// to fetch uploaded files.
		KiriumServer k = new KiriumServer("example.com", 18819,
			"<smtp port='12519' delay='false' reverseLookup='false'/><pop3 port='11019'/><http port='12019' enabled='true'/>", "");
		Files.createDirectories(k.home.resolve("plugin"));
		Files.write(k.home.resolve("plugin/webmail.xml"),
			"<kirium><name>Webmail</name><url>http://webmail.test/</url><img>mail.gif</img></kirium>".getBytes());
		return k.start();
	}

	@Test
	public void accountsAndContents() throws Exception {
		try (KiriumServer k = server()) {
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "pw-alice");
			// The user listing for the domain must include the newly added account.
			assertTrue(k.admin("UserPage.class", "domain", "example.com").contains("alice"));
			k.admin("UserDetailPage.class", "button2", "x", "account", "alice", "domain", "example.com");
			// Opens the account's detail page, then saves a new display name; the reply must
			// confirm it.
			assertTrue(k.submit("UserDetailPage.class", "button4", "x", "name", "Alice Liddell").contains("Done."));
			// A CSV of two lines is uploaded through the batch page, adding two accounts in one
			// request.
			k.upload("UserBatchPage.class", "csvFile", "users.csv", "bob,pw-bob,Bob\ncarol,pw-carol,Carol\n",
				"domain", "example.com", "button5", "x");
			Path users = k.home.resolve("conf/kirium.user");
			assertTrue(read(users).contains("Alice Liddell") && read(users).contains("<account>carol</account>"));
			// Deleting the third account through button3 must remove it from the user file.
			k.admin("UserPage.class", "button3", "x", "domain", "example.com", "account", "carol");
			assertFalse(read(users).contains("<account>carol</account>"));
			assertTrue(k.admin("SchedulePage.class").contains("Scheduled mails"));

			Path docs = k.home.resolve("htdocs/example.com");
			k.admin("ContentsPage.class", "domain", "example.com");
			// 1024 characters cycling through 0 to 255 four times, so every byte value appears.
			// Reading back as ISO-8859-1 maps each byte to one char, which makes the comparison
			// byte-exact.
			char[] binary = new char[1024];
			for (int i = 0; i < binary.length; i++) {
				binary[i] = (char) (i % 256);
			}
			for (String[] file : new String[][] { { "notes.txt", "uploaded notes\nline two\n" }, { "blob.bin", new String(binary) } }) {
				k.upload("ContentsPage.class", "file0", file[0], file[1], "button4", "x");
				assertEquals(file[1], new String(new java.net.URL("http://127.0.0.1:12019/" + file[0]).openStream().readAllBytes(),
					StandardCharsets.ISO_8859_1));
			}
			// a file of the same name in the server's temporary folder is left as it was
			Path taken = Path.of(System.getProperty("java.io.tmpdir"), "taken" + System.nanoTime() + ".txt");
			Files.write(taken, "keep".getBytes());
			k.upload("ContentsPage.class", "file0", taken.getFileName().toString(), "uploaded", "button4", "x");
			assertEquals("keep", read(taken));
			assertEquals("uploaded", read(docs.resolve(taken.getFileName())));
			Files.delete(taken);
			k.upload("ContentsPage.class", "file0", "it's.txt", "quoted", "button4", "x");
			// An apostrophe in a file name and markup in a domain value must come back
			// entity-escaped inside single-quoted value attributes.
			assertTrue(k.admin("ContentsPage.class", "button2", "x", "file", "it's.txt").contains("value='it&#39;s.txt'"));
			assertTrue(k.admin("ContentsPage.class", "button0", "x", "domain", "'><b>x").contains("value='&#39;&gt;&lt;b&gt;x'"));
			k.admin("ContentsPage.class", "domain", "example.com");
			// Creates a folder, then renames it with access off, which must leave a .deny file in
			// it.
			k.admin("ContentsPage.class", "button5", "x", "name", "team");
			k.admin("ContentsPage.class", "button6", "x", "file", "team", "name", "staff", "access", "false");
			assertTrue(Files.exists(docs.resolve("staff/.deny")));
			k.admin("ContentsPage.class", "button6", "x", "file", "staff", "name", "staff", "access", "true");
			k.admin("ContentsPage.class", "button2", "x", "file", "staff");
			k.admin("ContentsPage.class", "button9", "x", "file", "staff");
			// Adds a basic-auth user and saves. The folder then has a .htpasswd line for that
			// user, and turning access back on earlier has removed .deny.
			k.admin("BasicAuthPage.class", "button0", "x", "bafirst", "1", "user", "u", "pass", "pw");
			k.admin("BasicAuthPage.class", "button3", "x", "bafirst", "1");
			assertTrue(read(docs.resolve("staff/.htpasswd")).contains("u:cHc="));
			assertFalse(Files.exists(docs.resolve("staff/.deny")));
		}
	}

	@Test
	public void settingsPages() throws Exception {
		try (KiriumServer k = server()) {
			k.login("administrator", "administrator");
			Path conf = k.home.resolve("conf/kirium.conf");
			assertTrue(k.submit("ConfigPage.class", "button0", "x", "serverName", "Renamed").contains("Done."));
			assertTrue(read(conf).contains("name=\"Renamed\""));
			k.admin("SecurityPage.class");
			// The security page first returns a staged form; only posting that form with button0
			// writes the denied host into kirium.conf.
			String staged = k.admin("SecurityPage.class", "button3", "x", "first", "false", "newDenyHost", "10.9.9.9",
				"denyHostNote", "bad");
			assertTrue(k.submitShown("SecurityPage.class", staged, "button0", "x").contains("Done."));
			assertTrue(read(conf).contains("10.9.9.9"));
			// A null value for the delay checkbox saves it unchecked, seen as delay="false" in the
			// config.
			assertTrue(k.submit("SpamPage.class", "button0", "x", "isDelayGreeting", null).contains("Done."));
			assertTrue(read(conf).contains("delay=\"false\""));
			assertTrue(k.submit("LogPage.class", "button0", "x", "logLevel", "DEBUG", "logRotation", "size").contains("Done."));
			assertTrue(read(conf).contains("level=\"DEBUG\"") && read(conf).contains("rotation=\"size\""));
			// button1 shows the named log, which holds the startup line; button2 then clears it.
			assertTrue(k.admin("LogPage.class", "button1", "x", "logName", "tool.log").contains("TOOL Server started"));
			k.admin("LogPage.class", "button2", "x", "logName", "tool.log");
			assertFalse(k.log("tool.log").contains("TOOL Server started"));
			assertTrue(k.admin("ClusterPage.class").contains("virtualIP"));
			String about = k.admin("AboutPage.class");
			assertTrue(about, about.contains("Trial") && about.contains("2014.021"));
			String key = read(k.home.resolve("conf/kirium.key"));
			// Invalid license tokens must leave the key file exactly as it was.
			k.admin("AboutPage.class", "button0", "x", "LToken0", "12345678", "LToken1", "bad");
			assertTrue(key.equals(read(k.home.resolve("conf/kirium.key"))));
		}
	}

	@Test
	public void sessionsPluginsAndUsers() throws Exception {
		try (KiriumServer k = server()) {
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "pw-alice");
			k.addUser("bob", "example.com", "pw-bob");
			k.admin("ListDetailPage.class", "button0", "x", "newPostAccount", "team", "domain", "example.com");
			// The list is created and a second user is set as its manager, which the later checks
			// rely on.
			assertTrue(k.admin("ListDetailPage.class", "button6", "x", "listName", "Team", "manager", "bob").contains("Done."));
			String menu = k.admin("Menu.class");
			assertTrue(menu.contains("Webmail") && menu.contains("ConfigPage.class"));
			// Takes the first docs/ link from the menu and expects the tool port to serve it with
			// 200.
			String manual = menu.replaceFirst("(?s).*<a href='(docs/[^']*)'.*", "$1");
			assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + k.toolPort + "/kirium/" + manual)
				.openConnection()).getResponseCode());
			assertTrue(k.admin("Login.class").contains("</table>"));
			// After the login page is opened, admin pages answer with the expired-session message.
			assertTrue(k.admin("AboutPage.class").contains("The session has expired."));

			java.net.URLConnection login = new java.net.URL("http://127.0.0.1:" + k.toolPort
				+ "/kirium/WebManager.class?loginUser=alice%40example.com&loginPwd=pw-alice").openConnection();
			// A direct login request must get a session cookie ending in SameSite=Strict, as
			// commit in HttpServletResponse appends.
			assertTrue(login.getHeaderField("Set-Cookie").endsWith(" SameSite=Strict;"));
			k.login("alice@example.com", "pw-alice");
			// bob manages team-ml, and alice may not open it
			assertTrue(k.admin("ListDetailPage.class", "button1", "x", "postAccount", "team-ml", "domain", "example.com")
				.contains("The session has expired."));
			menu = k.admin("Menu.class");
			// A non-administrator's menu offers the user detail page but not the config page.
			assertTrue(menu.contains("UserDetailPage.class") && !menu.contains("ConfigPage.class"));
			String own = k.admin("UserDetailPage.class", "account", "bob", "domain", "example.com");
			// Asking for another account's details shows the caller's own account instead.
			assertTrue(own.contains("alice") && !own.contains("value='bob'"));
			assertTrue(k.admin("ConfigPage.class").contains("The session has expired."));

			k.login("bob@example.com", "pw-bob");
			k.admin("ListPage.class", "button8", "x", "postAccount", "team-ml");
			k.admin("ListDetailPage.class", "button6", "x", "listName", "Theirs", "manager", "alice");
			// A manager cannot hand the list to someone else: the file still names the original
			// manager, while keeping himself succeeds.
			assertTrue(read(k.home.resolve("conf/kirium.list")).contains("<manager>bob</manager>"));
			assertTrue(k.admin("ListDetailPage.class", "button6", "x", "listName", "Ours", "manager", "bob").contains("Done."));
		}
	}
}
