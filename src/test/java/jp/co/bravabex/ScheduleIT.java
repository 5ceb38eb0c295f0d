/*
 * Builds a list with bob as its member, makes two schedules on the schedule page due a minute
 * ahead, once to the list and daily to bob, and checks the queue/schedule folder: two files before
 * sending, and after both mails reach bob only the daily one, still holding its X-Schedule header.
 */
package jp.co.bravabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Job 9: a once schedule to a list and a daily schedule made on the schedule page are sent when
 * due; the once schedule is then gone and the daily one kept.
 */
public class ScheduleIT {
	private static final int SMTP = 12515, POP3 = 11015;

	@Test
	public void onceAndRepeatingAreSentWhenDue() throws Exception {
		try (KiriumServer k = new KiriumServer("example.com", 18815,
				"<smtp port='" + SMTP + "' delay='false' reverseLookup='false'/><pop3 port='" + POP3 + "'/>", "")) {
			k.start();
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "pw-alice");
			k.addUser("bob", "example.com", "pw-bob");
			// the once mail goes to a list, which hands it to its member bob
			k.admin("ListDetailPage.class", "button0", "x", "newPostAccount", "team", "domain", "example.com");
			// Numbering makes the once mail reach bob tagged "[Team:00001]", which the check below
			// looks for.
			k.submit("ListDetailPage.class", "button6", "x", "listName", "Team", "manager", "alice", "isOpenPost", "true",
				"isNumbering", "true");
			k.admin("ListDetailPage.class", "button11", "x", "first", "false", "member", "bob@example.com",
				"subscriptionAuth", "on");
			k.admin("UserDetailPage.class", "button2", "x", "account", "alice", "domain", "example.com");
			k.admin("SchedulePage.class");
			// The due time is a minute ahead, split into year, month, day, hour and minute fields;
			// the daily schedule reuses only hour and minute, so both fall due in the same minute.
			Date due = new Date(System.currentTimeMillis() + 60000);
			String[] t = new SimpleDateFormat("yyyy MM dd HH mm").format(due).split(" ");
			k.admin("SchedulePage.class", "button0", "x", "schfirst", "1", "to", "team-ml@example.com", "subject", "once",
				"body", "sent once", "interval", "once", "year", t[0], "month", t[1], "day", t[2], "hour", t[3], "min", t[4]);
			k.admin("SchedulePage.class", "button0", "x", "schfirst", "1", "to", "bob@example.com", "subject", "daily",
				"body", "sent daily", "interval", "daily", "hour", t[3], "min", t[4]);
			// Only after this submit answers "Done." are two schedule files expected.
			assertTrue(k.admin("SchedulePage.class", "button9", "x", "schfirst", "1").contains("Done."));
			File schedules = k.home.resolve("queue/schedule").toFile();
			assertEquals(2, schedules.list().length);

			// The 150-second wait covers the minute's lead plus time for the list to pass the once
			// mail on.
			List<String> mails = MailClient.pop3All(POP3, "bob@example.com", "pw-bob", 2, 150);
			String both = mails.get(0) + mails.get(1);
			// X-Schedule is kept in the stored schedule file but must not appear in sent mail.
			assertTrue(both, both.contains("sent once") && both.contains("[Team:00001]") && both.contains("sent daily")
				&& !both.contains("X-Schedule"));
			// The once schedule's file is gone after sending; the daily one remains.
			assertEquals(1, schedules.list().length);
			assertTrue(new String(java.nio.file.Files.readAllBytes(schedules.listFiles()[0].toPath())).contains("X-Schedule: daily"));
		}
	}
}
