package jp.co.bravabex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1 with job 2's simplest path: the packaged server starts from its install folder, takes a
 * mail over SMTP for a local user, gives it back over POP3, and stops with -stop.
 */
public class StartStopIT {

	@Test
	public void startDeliverStop() throws Exception {
		try (KiriumServer k = new KiriumServer("example.com", 18801,
				"<smtp port='12501' delay='false' reverseLookup='false'/><pop3 port='11001'/>", "")) {
			k.start();
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "secret1");

			MailClient.sendMail(12501, "bob@remote.test", "From: bob@remote.test\r\nSubject: hello\r\n\r\nHello Alice",
				"alice@example.com");

			String mail = MailClient.pop3Retrieve(11001, "alice@example.com", "secret1", 30);
			assertTrue(mail, mail.contains("Subject: hello") && mail.contains("Hello Alice"));

			k.stop();
			k.waitFor("stopping ... done", 30);
		}
	}
}
