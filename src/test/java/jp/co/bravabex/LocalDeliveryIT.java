package jp.co.bravabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: inline delivery with realtime="true", and the size, copy and hop limits.
 */
public class LocalDeliveryIT {

	@Test
	public void realtimeDeliveryAndLimits() throws Exception {
		// Limits: maxCopy allows 2 recipients per mail, maxHop 2, and maxSize 1 (1 MB, per the
		// comment below).
		try (KiriumServer k = new KiriumServer("example.com", 18802,
				"<smtp port='12502' delay='false' reverseLookup='false' realtime='true' maxSize='1' maxCopy='2' maxHop='2'/>"
				+ "<pop3 port='11002'/>", "<security><smtpAuth enabled='false'/></security>")) {
			k.start();
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "secret1");
			k.addUser("carol", "example.com", "secret1");

			// delivered as the session ends, without a queue run
			MailClient.sendMail(12502, "bob@remote.test", "From: bob@remote.test\r\nSubject: now\r\n\r\n..starts with a dot",
				"alice@example.com");
			String mail = MailClient.pop3Retrieve(11002, "alice@example.com", "secret1", 3);
			// The line sent as "..starts" must come back with a single dot.
			assertTrue(mail, mail.contains("\n.starts with a dot\n"));

			try (MailClient smtp = new MailClient(12502)) {
				smtp.expect(null, "220");
				smtp.expect("HELO client.test", "250");
				// maxCopy: the third recipient is refused
				smtp.expect("MAIL FROM:<bob@remote.test>", "250");
				smtp.expect("RCPT TO:<alice@example.com>", "250");
				smtp.expect("RCPT TO:<carol@example.com>", "250");
				// The third RCPT is refused even though it repeats an accepted address.
				smtp.expect("RCPT TO:<alice@example.com>", "550");
				smtp.expect("RSET", "250");

				// maxSize (1 MB): announced, and sent
				smtp.expect("MAIL FROM:<bob@remote.test> SIZE=2000000", "552");
				// 1000 lines of 1100 'x' plus CRLF come to 1,102,000 bytes, over 1 MB.
				String big = new String(new char[1100]).replace('\0', 'x');
				StringBuilder data = new StringBuilder("From: bob@remote.test\r\nSubject: big\r\n");
				for (int i = 0; i < 1000; i++) {
					data.append("\r\n").append(big);
				}
				// No SIZE is given this time, so the limit must hold on the data itself.
				assertTrue(smtp.send("bob@remote.test", data.toString(), "carol@example.com").startsWith("552"));
			}

			// maxHop (2): a mail for a remote receiver that has passed 3 hops comes back to its sender
			try (MailClient smtp = new MailClient(12502)) {
				smtp.expect(null, "220");
				smtp.expect("HELO client.test", "250");
				String received = "Received: from a\r\n\tby b; Sat, 12 Dec 2026 10:00:00 +0000\r\n";
				// Two Received lines are written here; the bounce below must count 3, which is
				// over maxHop 2.
				smtp.send("carol@example.com", received + received + "From: carol@example.com\r\nSubject: loop\r\n\r\nloop",
					"dave@remote.test");
			}
			String bounce = MailClient.pop3Retrieve(11002, "carol@example.com", "secret1", 30);
			assertTrue(bounce, bounce.contains("Too many hops (3)"));
			// A missing error.log also passes.
			assertEquals("", k.log("error.log"));
		}
	}
}
