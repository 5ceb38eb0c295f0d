/*
 * One server runs a reverse lookup against dnsmasq, a 2-second greeting delay, a Subject keyword
 * rule and a virus scan by clamscan with a signature file written into its conf folder. Four mails
 * from loopback addresses each meet one check in turn: the rule, the scanner, the missing PTR
 * record, and last a clean mail that is accepted. Postmaster must then get a detection notice and
 * alice only the clean mail.
 */
package jp.co.bravabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import org.junit.Test;

/**
 * Job 11: ClamAV's clamscan through the shipped conf/kirium.vscanner, a spam rule, the reverse lookup
 * against the name server and the greeting delay.
 */
public class SpamIT {
	private static final int SMTP = 12517, POP3 = 11017;

	/** One message from a loopback address; returns the last reply. */
	private static String send(String from, String subject, String body) throws Exception {
		// The start is taken before connecting, so the check covers the whole wait for the
		// greeting, which delaytime sets to 2 seconds.
		long start = System.currentTimeMillis();
		try (MailClient smtp = new MailClient(from, SMTP)) {
			smtp.expect(null, "220");
			assertTrue(System.currentTimeMillis() - start >= 2000);
			smtp.expect("HELO client.test", "250");
			return smtp.send("bob@remote.test", "From: bob@remote.test\r\nSubject: " + subject + "\r\n\r\n" + body,
				"alice@example.com");
		}
	}

	@Test
	public void scannerRulesAndReverseLookup() throws Exception {
		try (NameServer ns = new NameServer("--ptr-record=2.0.0.127.in-addr.arpa,mail.client.test",
				"--host-record=mail.client.test,127.0.0.2");
			KiriumServer k = new KiriumServer("example.com", 18817,
				"<smtp port='" + SMTP + "' delay='true' delaytime='2' reverseLookup='true'/><pop3 port='" + POP3 + "'/>"
				+ "<nameServers><primary ip='127.0.0.1'/></nameServers><admin mail='postmaster@example.com'/>",
				"<spam><virusScan><maxProcess>1</maxProcess><detectionMail enabled='true'/></virusScan>"
				+ "<rule><header>Subject</header><keyword>casino</keyword><condition>include</condition>"
				+ "<action>deny</action></rule></spam>")) {
			// ClamAV with a signature of its own for the marker EICAR-TEST, through the shipped kirium.vscanner
			Path signatures = k.home.resolve("conf/test.ndb");
			// A ClamAV .ndb line: name, target 0 (any file), offset * (anywhere) and the marker's
			// hex; it is written before start.
			Files.write(signatures, ("Kirium.Test:0:*:" + HexFormat.of().formatHex("EICAR-TEST".getBytes()) + "\n").getBytes());
			k.start();
			k.login("administrator", "administrator");
			// The -d option makes clamscan load just this signature file.
			assertTrue(k.submit("SpamPage.class", "button0", "x", "vsEnabled", "true", "vsCommand",
				"clamscan -d " + signatures).contains("Done."));
			k.addUser("alice", "example.com", "pw-alice");
			k.addUser("postmaster", "example.com", "pw-pm");

			assertTrue(send("127.0.0.2", "win at the casino", "x").startsWith("550 Rejected mail by filtering policy"));
			assertTrue(send("127.0.0.2", "hello", "EICAR-TEST body").startsWith("550 Rejected mail by Virus Scanner"));
			assertTrue(send("127.0.0.3", "hello", "no name for this host").startsWith("550 Not found PTR record"));
			assertTrue(send("127.0.0.2", "hello", "clean").startsWith("250"));

			assertTrue(MailClient.pop3Retrieve(POP3, "postmaster@example.com", "pw-pm", 30).contains("Subject: Virus detection"));
			String mail = MailClient.pop3Retrieve(POP3, "alice@example.com", "pw-alice", 30);
			assertTrue(mail, mail.contains("clean"));
			// With count met, pop3All fetches the whole mailbox, so a size of 1 means none of the
			// refused mails reached alice.
			assertEquals(1, MailClient.pop3All(POP3, "alice@example.com", "pw-alice", 1, 0).size());
		}
	}
}
