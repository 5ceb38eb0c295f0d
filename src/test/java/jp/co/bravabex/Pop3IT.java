/*
 * Stores three mails for alice by SMTP, then opens POP3 sessions by hand to check each command's
 * reply and how deletions carry from one session to the next, logging in once with USER/PASS and
 * once with APOP. A third session from another loopback address checks that a wrong password is
 * refused. Last, the list order is set to desc on the Config page and message 1 must become the
 * newest mail.
 */
package jp.co.bravabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jp.co.bravabex.util.Password;

/**
 * Job 6: USER/PASS and APOP; STAT, LIST, RETR, DELE, RSET, TOP, UIDL; the list order set on
 * the Config page.
 */
public class Pop3IT {

	@Test
	public void commandsAndListOrder() throws Exception {
		try (KiriumServer k = new KiriumServer("example.com", 18812,
				"<smtp port='12512' delay='false' reverseLookup='false' realtime='true'/><pop3 port='11012'/>", "")) {
			k.start();
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "secret1");
			for (String s : new String[] { "first", "second", "third" }) {
				// The body is sent without dot-stuffing, so the server reads "..body" as ".body",
				// the dotted first line that the TOP and RETR checks rely on.
				MailClient.sendMail(12512, "bob@remote.test", "From: bob@remote.test\r\nSubject: " + s + "\r\n\r\n..body " + s,
					"alice@example.com");
				// The short pause keeps the three arrivals apart, giving them a fixed order for
				// the desc check at the end.
				Thread.sleep(20);
			}
			// Waits up to 5 seconds for mail to arrive before the sessions below; it only reads
			// and quits, deleting nothing.
			MailClient.pop3Retrieve(11012, "alice@example.com", "secret1", 5);

			try (MailClient pop = new MailClient(11012)) {
				pop.expect(null, "+OK");
				pop.expect("USER alice@example.com", "+OK");
				pop.expect("PASS secret1", "+OK");
				assertTrue(pop.expect("STAT", "+OK").startsWith("+OK 3 "));
				pop.expect("LIST", "+OK");
				assertEquals(3, pop.readMultiLine().split("\n").length);
				pop.expect("UIDL", "+OK");
				String[] uids = pop.readMultiLine().split("\n");
				// The first UIDL line must be "1 " plus digits, and the ids of messages 1 and 2
				// must differ.
				assertTrue(uids[0].matches("1 \\d+") && !uids[0].substring(2).equals(uids[1].substring(2)));
				pop.expect("TOP 2 0", "+OK"); // the body's first line starts with a dot
				String top = pop.readMultiLine();
				assertTrue(top, top.contains("Subject: second") && !top.contains("body second"));
				pop.expect("RETR 1", "+OK");
				assertTrue(pop.readMultiLine().contains("body first"));
				// RSET undoes the first DELE; the second DELE is committed by QUIT, so the next
				// session sees two mails.
				pop.expect("DELE 1", "+OK");
				pop.expect("RSET", "+OK");
				pop.expect("DELE 1", "+OK");
				pop.expect("QUIT", "+OK");
			}

			try (MailClient pop = new MailClient(11012)) {
				String greeting = pop.expect(null, "+OK");
				// The APOP stamp is the greeting's text from '<' through '>' inclusive, passed
				// with the password to Password.md5digest.
				String stamp = greeting.substring(greeting.indexOf('<'), greeting.indexOf('>') + 1);
				pop.expect("APOP alice@example.com " + Password.md5digest(stamp, "secret1"), "+OK");
				assertTrue(pop.expect("STAT", "+OK").startsWith("+OK 2 "));
				pop.expect("RETR 1", "+OK");
				assertFalse(pop.readMultiLine().contains("body first"));
				pop.expect("QUIT", "+OK");
			}
			// a wrong password is refused (and blocks that host, so from another address)
			try (MailClient pop = new MailClient("127.0.0.2", 11012)) {
				pop.expect(null, "+OK");
				pop.expect("USER alice@example.com", "+OK");
				pop.expect("PASS wrong", "-ERR");
			}

			assertTrue(k.submit("ConfigPage.class", "button0", "x", "pop3ListOrder", "desc").contains("Done."));
			// With 0 seconds there is no wait; under desc, message 1 must now be "third", the
			// newest mail left.
			assertTrue(MailClient.pop3Retrieve(11012, "alice@example.com", "secret1", 0).contains("body third"));
		}
	}
}
