package jp.co.bravabex;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.Test;

/**
 * Job 1 with job 2's simplest path: the packaged server starts from its install folder with the
 * shipped kirium.conf (on test ports), takes a mail over SMTP for a local user, gives it back over
 * POP3, and stops with -stop.
 */
public class StartStopIT {

	@Test
	public void startDeliverStop() throws Exception {
		// Both configurations are empty, because the shipped kirium.conf is written over them
		// below.
		try (KiriumServer k = new KiriumServer("example.com", 18801, "", "")) {
			// kirium.dist names the install folder and defaults to target/kirium.
			String shipped = Files.readString(Path.of(System.getProperty("kirium.dist", "target/kirium"), "conf/kirium.conf"));
			// The greedy leading .* picks the last <domain name> in the file. With no match, the
			// whole text comes back unchanged.
			String domain = shipped.replaceFirst("(?s).*<domain name=\"([^\"]*)\".*", "$1");
			// The test ports are inserted after the domain list, so the shipped settings stay as
			// they are.
			k.writeConf(shipped.replace("</domains>", "</domains><tool port='18801'/><smtp port='12501'/><pop3 port='11001'/>"));
			k.start();
			k.login("administrator", "administrator");
			// the Config page's script refuses Apply without a name server and an admin address
			String config = k.admin("ConfigPage.class");
			assertTrue(config, config.contains("name='primaryNs' value='127.0.0.1'") && !config.contains("name='adminAddress' value=''"));
			k.addUser("alice", domain, "secret1");

			try (MailClient smtp = new MailClient(12501)) {
				smtp.expect(null, "220");
				smtp.expect("EHLO client.test", "250");
				smtp.expect("AUTH PLAIN " + Base64.getEncoder().encodeToString(("\0alice@" + domain + "\0secret1").getBytes()), "235");
				smtp.send("alice@" + domain, "From: alice@" + domain + "\r\nSubject: hello\r\n\r\nHello Alice", "alice@" + domain);
			}

			String mail = MailClient.pop3Retrieve(11001, "alice@" + domain, "secret1", 30);
			assertTrue(mail, mail.contains("Subject: hello") && mail.contains("Hello Alice"));

			k.stop();
			// stop() only sends -stop, so the test waits for the server to report it has finished.
			k.waitFor("stopping ... done", 30);
		}
	}
}
