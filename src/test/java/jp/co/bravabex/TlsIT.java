/*
 * Makes a JKS key store with the JDK keytool, starts the server, and switches on TLS through two
 * Config page submits, then tries each TLS entry point in turn. SMTP STARTTLS hands in a mail for
 * alice, the SMTPS and submission SSL ports each answer EHLO, and POP3 STLS logs alice in. Once
 * POP3 over SSL is switched on, that port is polled until the STARTTLS mail arrives. SMTP auth is
 * off in the security settings, so the TLS session can hand in mail without AUTH.
 */
package jp.co.bravabex;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 5: a JKS key store made with keytool and set on the Config page; then STARTTLS, SMTPS,
 * submission over SSL, POP3 STLS, and POP3 over SSL after the Config page rebinds POP3.
 */
public class TlsIT {

	@Test
	public void everyTlsEntry() throws Exception {
		try (KiriumServer k = new KiriumServer("example.com", 18808,
				"<smtp port='12508' delay='false' reverseLookup='false'/><smtps port='12509' enabled='true'/>"
				+ "<submission enabled='true' port='12510' sslport='12511' ssl='true'/><pop3 port='11008' sslport='11009'/>",
				"<security><smtpAuth enabled='false'/></security>")) {
			String keyStore = k.home.resolve("conf/test.jks").toString();
			// The key store must exist before the Config submit points at it; -keypass equals
			// -storepass because the page is given only one password.
			Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", keyStore, "-storetype", "JKS",
				"-storepass", "storepw", "-keypass", "storepw", "-keyalg", "RSA", "-dname", "CN=localhost", "-alias", "kirium")
				.inheritIO().start();
			// waitFor returns false on timeout, so the && skips exitValue, which throws while the
			// process still runs.
			assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
			k.start();
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "secret1");
			assertTrue(k.submit("ConfigPage.class", "button0", "x", "keyStore", keyStore, "keyStorePassword", "storepw",
				"starttlsEnabled", "true", "stlsEnabled", "true").contains("Done."));

			try (MailClient smtp = new MailClient(12508)) {
				smtp.expect(null, "220");
				// STARTTLS is advertised here only because the Config submit above set
				// starttlsEnabled.
				assertTrue(smtp.expect("EHLO client.test", "250").contains("STARTTLS"));
				smtp.expect("STARTTLS", "220");
				try (MailClient tls = smtp.startTls()) {
					tls.expect("EHLO client.test", "250");
					tls.send("bob@remote.test", "From: bob@remote.test\r\nSubject: over tls\r\n\r\nsecret", "alice@example.com");
					tls.expect("QUIT", "221");
				}
			}
			// Both ports speak TLS from the first byte, so the handshake comes before the 220
			// greeting.
			for (int port : new int[] { 12509, 12511 }) {
				try (MailClient smtps = MailClient.tls(port)) {
					smtps.expect(null, "220");
					smtps.expect("EHLO client.test", "250");
					smtps.expect("QUIT", "221");
				}
			}
			try (MailClient pop = new MailClient(11008)) {
				pop.expect(null, "+OK");
				pop.expect("STLS", "+OK");
				try (MailClient tls = pop.startTls()) {
					tls.expect("USER alice@example.com", "+OK");
					tls.expect("PASS secret1", "+OK");
					tls.expect("QUIT", "+OK");
				}
			}

			assertTrue(k.submit("ConfigPage.class", "button0", "x", "pop3OverSSL", "true").contains("Done."));
			String mail = null;
			// Delivery may lag the SMTP accept, and 11009 serves TLS only after the submit above,
			// so this tries up to 30 times, one second apart.
			for (int i = 0; i < 30 && mail == null; i++) {
				try (MailClient pop = MailClient.tls(11009)) {
					pop.expect(null, "+OK");
					pop.expect("USER alice@example.com", "+OK");
					pop.expect("PASS secret1", "+OK");
					// The trailing space in "+OK 1 " matches exactly one message, so "+OK 10 ..."
					// would not count.
					if (pop.expect("STAT", "+OK").startsWith("+OK 1 ")) {
						pop.expect("RETR 1", "+OK");
						mail = pop.readMultiLine();
					}
					pop.expect("QUIT", "+OK");
				}
				Thread.sleep(1000);
			}
			assertTrue(mail, mail.contains("Subject: over tls"));
		}
	}
}
