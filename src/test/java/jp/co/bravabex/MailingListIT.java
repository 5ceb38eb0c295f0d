package jp.co.bravabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Job 7: a list made on the admin pages; a post reaches the members, numbered and archived; the
 * list, get, subscribe and unsubscribe commands.
 */
public class MailingListIT {
	/**
	 * Each test class here uses its own SMTP and POP3 ports.
	 */
	private static final int SMTP = 12513, POP3 = 11013;

	/**
	 * Every call is a separate SMTP session, opened and quit by sendMail, to the list's post
	 * address; the envelope sender and the From header are both from.
	 */
	private static void mail(String from, String subject, String body) throws Exception {
		MailClient.sendMail(SMTP, from, "From: " + from + "\r\nSubject: " + subject
			+ "\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\n" + body, "team-ml@example.com");
	}

	@Test
	public void postAndCommands() throws Exception {
		// SMTP AUTH is off, so posts and commands go in without logging in; reverseLookup is off,
		// so loopback senders need no PTR record.
		try (KiriumServer k = new KiriumServer("example.com", 18813,
				"<smtp port='" + SMTP + "' delay='false' reverseLookup='false'/><pop3 port='" + POP3 + "'/>",
				"<security><smtpAuth enabled='false'/></security>")) {
			k.start();
			k.login("administrator", "administrator");
			for (String u : new String[] { "alice", "bob", "carol" }) {
				k.addUser(u, "example.com", "pw-" + u);
			}
			// The list account is named first; the options submit must then answer "Done." before
			// members are added.
			k.admin("ListDetailPage.class", "button0", "x", "newPostAccount", "team", "domain", "example.com");
			// Carol is never added on the admin pages, so her receiving the first post below
			// depends on her subscribe mail being accepted under these options.
			assertTrue(k.submit("ListDetailPage.class", "button6", "x", "listName", "Team", "manager", "alice",
				"isNumbering", "true", "isReErase", "true", "isAutoEntry", "true", "isDefaultPost", "true", "isDefaultSubscription", "true")
				.contains("Done."));
			for (String m : new String[] { "alice@example.com", "bob@example.com" }) {
				k.admin("ListDetailPage.class", "button11", "x", "first", "false", "member", m,
					"postPermission", "on", "subscriptionAuth", "on");
			}

			mail("carol@example.com", "join", "subscribe");
			// The pause lets the subscribe command be handled before alice's post, so carol is a
			// member when the post goes out.
			Thread.sleep(1000);
			mail("alice@example.com", "hello list", "first post");
			for (String u : new String[] { "alice", "bob", "carol" }) {
				// pop3Retrieve waits up to 30 seconds for each mailbox's first mail; the replace
				// joins a folded header line (space, newline, tab) into one, so the numbered
				// subject "[Team:00001] hello list" can be matched whole.
				String post = MailClient.pop3Retrieve(POP3, u + "@example.com", "pw-" + u, 30).replace(" \n\t", " ");
				assertTrue(post, post.contains("Subject: [Team:00001] hello list") && post.contains("first post"));
			}

			mail("bob@example.com", "x", "list");
			mail("bob@example.com", "x", "get 1");
			// pop3All returns oldest first: index 0 is the first post, and the replies to list and
			// get 1 sit at 1 and 2 in whichever order they came, so both are joined before each
			// check.
			List<String> bob = MailClient.pop3All(POP3, "bob@example.com", "pw-bob", 3, 30);
			assertTrue(bob.get(1) + bob.get(2), (bob.get(1) + bob.get(2)).contains("hello list"));
			assertTrue(bob.get(1) + bob.get(2), (bob.get(1) + bob.get(2)).contains("first post"));

			// the list pages: batch registration, members, archive
			k.upload("ListBatchPage.class", "csvFile", "members.csv", "dave@remote.test\nerin@remote.test,w\nfred@remote.test,r\n",
				"button3", "x");
			// The uploaded CSV adds three remote addresses, one line without a second field and
			// two with w and r. The members page must then show an uploaded member and the
			// mail-subscribed carol, and each of the four permission labels at least once.
			String members = k.admin("ListMemberPage.class", "postAccount", "team-ml", "domain", "example.com");
			assertTrue(members, members.contains("dave@remote.test") && members.contains("carol@example.com"));
			for (String permission : new String[] { "Post, get mail", "Post", "Get mail", "Default" }) {
				assertTrue(members, members.contains("<td>" + permission + "</td>"));
			}
			String archive = k.admin("ListArchivePage.class", "postAccount", "team-ml", "domain", "example.com");
			assertTrue(archive, archive.contains("hello list"));

			// Carol leaves, again with a pause, so the posts that follow go only to the remaining
			// members.
			mail("carol@example.com", "leave", "unsubscribe");
			Thread.sleep(1000);
			mail("alice@example.com", "second", "second post");
			// a post without a Subject, and a multipart post whose boundary is not quoted
			MailClient.sendMail(SMTP, "alice@example.com", "From: alice@example.com\r\nContent-Type: text/plain\r\n\r\nno subject", "team-ml@example.com");
			// The boundary b1 is written without quotes; the list must still find the plain part.
			MailClient.sendMail(SMTP, "alice@example.com", "From: alice@example.com\r\nSubject: parts\r\n"
				+ "Content-Type: multipart/alternative; boundary=b1\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\n"
				+ "plain part\r\n--b1--\r\n", "team-ml@example.com");
			// Three more posts lift bob's count from 3 to 6, and their joined text must hold the
			// Subject-less body and the multipart's plain part.
			String later = String.join("", MailClient.pop3All(POP3, "bob@example.com", "pw-bob", 6, 30));
			assertTrue(later, later.contains("no subject") && later.contains("plain part"));
			// Once the count is met, pop3All fetches every mail, so a size of 1 means no later
			// post reached carol; bob's wait above lets the later deliveries finish first.
			assertEquals(1, MailClient.pop3All(POP3, "carol@example.com", "pw-carol", 1, 0).size());
			assertEquals("", k.log("error.log"));
		}
	}
}
