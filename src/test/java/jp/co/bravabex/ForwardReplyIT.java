/*
 * Sets up alice with a forwarding rule and an auto-reply on the account page. It then checks that
 * a matching mail reaches carol and an automatic answer reaches the sender. It also checks that
 * mail from an unmatched sender stays with alice.
 */
package jp.co.bravabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: a forwarding rule and an auto-reply set on the account page.
 */
public class ForwardReplyIT {
	private static final int SMTP = 12514, POP3 = 11014;

	@Test
	public void forwardAndAutoReply() throws Exception {
		try (KiriumServer k = new KiriumServer("example.com", 18814,
				"<smtp port='" + SMTP + "' delay='false' reverseLookup='false'/><pop3 port='" + POP3 + "'/>",
				"<security><smtpAuth enabled='false'/></security>")) {
			k.start();
			k.login("administrator", "administrator");
			k.addUser("carol", "example.com", "pw-carol");
			k.addUser("dave", "example.com", "pw-dave");
			// button1 opens a new account form for alice. The rule below is added before button4
			// saves the account.
			k.admin("UserDetailPage.class", "button1", "x", "newAccount", "alice", "domain", "example.com");
			k.admin("UserDetailPage.class", "button6", "x", "first", "false", "newFrom", "*@example.com",
				"newForward", "carol@example.com");
			assertTrue(k.admin("UserDetailPage.class", "button4", "x", "first", "false", "password", "pw-alice",
				"confPassword", "pw-alice", "name", "Alice", "mailQuota", "-1", "fileQuota", "0", "isForward", "true",
				"maxFwSize", "100", "isAutoReply", "true", "subject", "Away", "body", "I am away").contains("Done."));

			MailClient.sendMail(SMTP, "dave@example.com", "From: dave@example.com\r\nSubject: question\r\n\r\nAre you there?",
				"alice@example.com");
			String forwarded = MailClient.pop3Retrieve(POP3, "carol@example.com", "pw-carol", 30);
			assertTrue(forwarded, forwarded.contains("Subject: question") && forwarded.contains("Are you there?"));
			// The auto-reply goes to the original sender, dave, with the configured subject and
			// body.
			String reply = MailClient.pop3Retrieve(POP3, "dave@example.com", "pw-dave", 30);
			assertTrue(reply, reply.contains("Subject: Away") && reply.contains("I am away"));
			// not kept: the forwarded mail left alice's mailbox
			assertEquals(0, MailClient.pop3All(POP3, "alice@example.com", "pw-alice", 0, 0).size());
			// a sender that no rule matches: nothing is forwarded, and the mail stays
			MailClient.sendMail(SMTP, "erin@remote.test", "From: erin@remote.test\r\nSubject: unmatched\r\n\r\nHi",
				"alice@example.com");
			// Checked by retrieving the mail, since alice's mailbox was empty just before this
			// send.
			assertTrue(MailClient.pop3Retrieve(POP3, "alice@example.com", "pw-alice", 30).contains("Subject: unmatched"));
		}
	}
}
