package jp.co.bravabex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * Job 10: delivered mail is archived; the nightly run at the indexing hour and the manual rebuild
 * index it with Lucene; the Archive page's search finds it.
 */
public class ArchiveIT {
	private static final int SMTP = 12516;

	private static String search(KiriumServer k, String word) throws Exception {
		return k.admin("ArchiveMailPage.class", "button2", "x", "sAccount", "alice", "sDomain", "example.com",
			"sYear", "", "sMonth", "", "sDate", "", "subject", "", "body", word);
	}

	private static void waitForIndexing(KiriumServer k, int runs) throws Exception {
		// Counts "Archive mail indexing finish" lines. split with limit -1 keeps a trailing empty
		// piece, so pieces - 1 is the count. Waits up to 120 seconds for more than runs; it never
		// fails itself, and the search after it does.
		for (int i = 0; i < 120 && k.log("tool.log").split("Archive mail indexing finish", -1).length - 1 <= runs; i++) {
			Thread.sleep(1000);
		}
	}

	@Test
	public void nightlyAndManualIndexingThenSearch() throws Exception {
		// the minute timer first runs a minute after the start: its hour is the indexing hour
		Calendar firstRun = Calendar.getInstance();
		// 75 seconds is the one-minute delay of the first run plus 15 seconds allowed for startup,
		// so the hour taken here is the hour of that run.
		firstRun.add(Calendar.SECOND, 75);
		try (KiriumServer k = new KiriumServer("example.com", 18816,
				"<smtp port='" + SMTP + "' delay='false' reverseLookup='false' realtime='true'/><pop3 port='11016'/>",
				"<archiveMail><indexing enabled='true' hour='" + firstRun.get(Calendar.HOUR_OF_DAY) + "'/></archiveMail>")) {
			k.start();
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "pw-alice");
			MailClient.sendMail(SMTP, "bob@remote.test", "From: bob@remote.test\r\nSubject: fruit\r\n\r\nfresh apples today",
				"alice@example.com");

			waitForIndexing(k, 0);
			assertTrue(search(k, "apples").contains("fruit"));

			MailClient.sendMail(SMTP, "bob@remote.test", "From: bob@remote.test\r\nSubject: more fruit\r\n\r\nripe bananas",
				"alice@example.com");
			// The second mail is not searchable until the manual rebuild below.
			assertFalse(search(k, "bananas").contains("more fruit"));
			assertTrue(k.admin("ArchiveMailPage.class", "button1", "x").contains("Indexing started."));
			waitForIndexing(k, 1);
			assertTrue(search(k, "bananas").contains("more fruit"));

			// the result list downloads a mail and removes it from the index
			assertTrue(k.admin("ArchiveMailListPage.class", "button0", "x", "first", "false", "index", "0").contains("ripe bananas"));
			// a form rendered for a longer list removes nothing
			assertTrue(k.admin("ArchiveMailListPage.class", "button4", "x", "first", "false", "index", "0", "docCount", "2")
				.contains("more fruit"));
			k.admin("ArchiveMailListPage.class", "button4", "x", "first", "false", "index", "0");
			assertFalse(search(k, "bananas").contains("more fruit"));
		}
	}
}
