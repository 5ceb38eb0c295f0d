/*
 * Two tests run real servers and call library classes against them. The first stores two mails in
 * the started server and uses a new Pop3Client for each call to list UIDs, fetch the first mail
 * and remove one by UID; it then writes a dovecot configuration, password file and Maildir into a
 * temporary folder and fetches bob's mail from dovecot. The second writes a bind9 configuration
 * with an updatable zone, runs named, applies an add and a delete through NSUpdate, and reads both
 * names back with DNSResolver.
 */
package jp.co.bravabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import jp.co.bravabex.kirium.pop3.Pop3Client;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.net.dns.DNSResolver;
import jp.co.bravabex.net.dns.NSUpdate;

/**
 * Job 17: public calls nothing in the tree uses. Pop3Client against the started server (APOP, as
 * its greeting offers) and against Debian's dovecot (USER/PASS); NSUpdate driving Debian's
 * nsupdate against bind9 on 127.0.0.1.
 */
public class PublicCallsIT {

	/**
	 * Output and errors both go to dir/out; after two seconds the process must still be alive,
	 * else the test fails showing that output. A live process is all it checks, not an open port.
	 */
	private static Process daemon(Path dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
		Thread.sleep(2000);
		assertTrue(new String(Files.readAllBytes(dir.resolve("out"))), p.isAlive());
		return p;
	}

	private static void write(Path p, String text) throws Exception {
		Files.createDirectories(p.getParent());
		// String.getBytes uses the platform's default charset; all text written here is ASCII.
		Files.write(p, text.getBytes());
	}

	@Test
	public void pop3ClientWithApopAndUserPass() throws Exception {
		try (KiriumServer k = new KiriumServer("example.com", 18821,
				"<smtp port='12521' delay='false' reverseLookup='false' realtime='true'/><pop3 port='11021'/>", "")) {
			k.start();
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "pw-alice");
			for (String s : new String[] { "one", "two" }) {
				MailClient.sendMail(12521, "bob@remote.test", "From: bob@remote.test\r\nSubject: " + s + "\r\n\r\nbody", "alice@example.com");
			}
			// Waits up to 10 seconds until both mails are stored, so the Pop3Client calls see two.
			MailClient.pop3All(11021, "alice@example.com", "pw-alice", 2, 10);

			String[] uids = new Pop3Client("127.0.0.1", 11021).listUids("alice@example.com", "pw-alice");
			assertEquals(2, uids.length);
			Mail[] first = new Pop3Client("127.0.0.1", 11021).listMails("alice@example.com", "pw-alice", false, 1);
			assertEquals(1, first.length);
			assertEquals("one", first[0].getHeader().getHeader("Subject"));
			// Removing uids[0] must leave uids[1] as the only id.
			new Pop3Client("127.0.0.1", 11021).removeMails("alice@example.com", "pw-alice", new String[] { uids[0] });
			assertArrayEquals(new String[] { uids[1] }, new Pop3Client("127.0.0.1", 11021).listUids("alice@example.com", "pw-alice"));
			// The server's log must show Pop3Client logging in with APOP.
			assertTrue(k.log("pop3.log").contains("APOP alice@example.com"));
		}

		// dovecot's own processes read this folder as their own users
		Path dv = Files.createTempDirectory("dovecot",
			java.nio.file.attribute.PosixFilePermissions.asFileAttribute(java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x")));
		write(dv.resolve("dovecot.conf"), "protocols = pop3\nlisten = 127.0.0.1\nssl = no\ndisable_plaintext_auth = no\n"
			+ "base_dir = " + dv + "/run\nlog_path = " + dv + "/log\nmail_location = maildir:" + dv + "/%u/Maildir\n"
			+ "passdb {\n driver = passwd-file\n args = scheme=PLAIN " + dv + "/passwd\n}\n"
			+ "userdb {\n driver = static\n args = uid=nobody gid=nogroup home=" + dv + "/%u\n}\n"
			+ "service pop3-login {\n inet_listener pop3 {\n  port = 11140\n }\n}\n");
		write(dv.resolve("passwd"), "bob:{PLAIN}pw-bob\n");
		// The stored mail has a line starting with a dot, which must come back from dovecot with
		// its single dot and CRLF, as the check on the saved file shows.
		write(dv.resolve("bob/Maildir/new/1.mail"), "From: x@y.test\r\nSubject: from dovecot\r\n\r\nhello\r\n.dotted\r\n");
		Files.createDirectories(dv.resolve("bob/Maildir/cur"));
		Files.createDirectories(dv.resolve("bob/Maildir/tmp"));
		// Ownership must pass to nobody:nogroup before dovecot starts, since dovecot reads bob's
		// Maildir as that user; waitFor holds the start until chown ends.
		new ProcessBuilder("chown", "-R", "nobody:nogroup", dv.resolve("bob").toString()).start().waitFor();
		Process dovecot = daemon(dv, "dovecot", "-F", "-c", dv.resolve("dovecot.conf").toString());
		try {
			Mail[] mails = new Pop3Client("127.0.0.1", 11140).listMails("bob", "pw-bob", true, 0);
			assertEquals("from dovecot", mails[0].getHeader().getHeader("Subject"));
			assertTrue(new String(Files.readAllBytes(Paths.get(mails[0].getPath()))).contains("\r\n.dotted\r\n"));
			// After the listMails call with true, listUids finds bob's mailbox empty, so that call
			// removed what it fetched.
			assertEquals(0, new Pop3Client("127.0.0.1", 11140).listUids("bob", "pw-bob").length);
		} finally {
			dovecot.destroy();
			dovecot.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void nsUpdateAddsAndDeletesRecords() throws Exception {
		Path ns = Files.createTempDirectory("named");
		write(ns.resolve("named.conf"), "options {\n directory \"" + ns + "\";\n listen-on port 53 { 127.0.0.1; };\n"
			+ " listen-on-v6 { none; };\n recursion no;\n pid-file \"" + ns + "/named.pid\";\n};\n"
			+ "zone \"upd.test\" {\n type master;\n file \"" + ns + "/upd.test.zone\";\n allow-update { 127.0.0.1; };\n};\n");
		write(ns.resolve("upd.test.zone"), "$TTL 60\n@ IN SOA ns.upd.test. admin.upd.test. 1 60 60 600 60\n"
			+ "@ IN NS ns.upd.test.\nns IN A 127.0.0.1\nold IN A 10.1.1.1\n");
		// -g keeps named in the foreground with its log on the captured output; -u root keeps it
		// able to read and rewrite the zone in the temporary folder.
		Process named = daemon(ns, "named", "-g", "-u", "root", "-c", ns.resolve("named.conf").toString());
		try {
			// The lookups come after quit, so the add and delete must have reached named by then.
			NSUpdate update = new NSUpdate("127.0.0.1");
			update.add("new.upd.test", 60, "A", "10.1.2.3");
			update.delete("old.upd.test", "A");
			update.quit();
			DNSResolver resolver = new DNSResolver();
			assertArrayEquals(new String[] { "10.1.2.3" }, resolver.getA("new.upd.test", "127.0.0.1"));
			String[] old = resolver.getA("old.upd.test", "127.0.0.1");
			// A missing record may come back as null or as an empty array; either passes.
			assertTrue(old == null || old.length == 0);
		} finally {
			named.destroy();
			named.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
