package jp.co.bravabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import jp.co.bravabex.util.Password;

/**
 * Job 3: SMTP AUTH (PLAIN, LOGIN, CRAM-MD5), relay rules, deny hosts and auto-block. The client
 * picks its loopback source address, so each rule sees its own host.
 */
public class SmtpAuthIT {
	/**
	 * Encodes as UTF-8 so the NULs of the PLAIN form survive.
	 */
	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Binds to the given loopback source, so relay, deny and block rules apply to that address
	 * alone.
	 */
	private static MailClient ehlo(String from) throws IOException {
		MailClient smtp = new MailClient(from, 12503);
		smtp.expect(null, "220");
		smtp.expect("EHLO client.test", "250");
		return smtp;
	}

	/** Once the block is logged (the server answers just before it registers it), a new connection gets no greeting. */
	private static void assertBlocked(KiriumServer k, String from) throws Exception {
		// Polls up to 50 × 100 ms = 5 s, then checks the refusal even if the log line never
		// appeared.
		for (int i = 0; i < 50 && !k.log("smtp.log").contains("Registered deny host [" + from + "]"); i++) {
			Thread.sleep(100);
		}
		assertRefused(from);
	}

	/** The server closed the connection without a greeting. */
	private static void assertRefused(String from) throws IOException {
		try (MailClient smtp = new MailClient(from, 12503)) {
			// null means end of stream: the server closed without sending 220.
			assertNull(smtp.readLine());
		}
	}

	@Test
	public void authRelayAndBlocking() throws Exception {
		try (KiriumServer k = new KiriumServer("example.com", 18803,
				"<smtp port='12503' delay='false' reverseLookup='false'/><pop3 port='11003'/>",
				"<security><smtpAuth enabled='true'/><autoBlock enabled='true'/>"
				+ "<relayHosts><host ip='127.0.0.2'/></relayHosts><denyHosts><host ip='127.0.0.4'/></denyHosts></security>")) {
			k.start();
			k.login("administrator", "administrator");
			k.addUser("alice", "example.com", "secret1");

			try (MailClient smtp = ehlo("127.0.0.1")) {
				// With smtpAuth on, MAIL FROM is refused until the client logs in.
				smtp.expect("MAIL FROM:<alice@example.com>", "530");
				// PLAIN form: empty authorization id, NUL, user, NUL, password.
				smtp.expect("AUTH PLAIN " + b64("\0alice@example.com\0secret1"), "235");
				smtp.expect("MAIL FROM:<alice@example.com>", "250");
				smtp.expect("RCPT TO:<someone@remote.test>", "250");
			}
			try (MailClient smtp = ehlo("127.0.0.1")) {
				smtp.expect("AUTH LOGIN", "334 VXNlcm5hbWU6");
				smtp.expect(b64("alice"), "334 UGFzc3dvcmQ6");
				smtp.expect(b64("secret1"), "235");
			}
			try (MailClient smtp = ehlo("127.0.0.1")) {
				// substring(4) drops "334 ". The reply is the user, a space and the digest, all
				// Base64.
				String challenge = new String(Base64.getDecoder().decode(smtp.expect("AUTH CRAM-MD5", "334").substring(4).trim()));
				smtp.expect(b64("alice@example.com " + Password.hmacMD5(challenge, "secret1")), "235");
			}

			// a relay host may relay for others; any other host is refused and then blocked
			try (MailClient smtp = ehlo("127.0.0.2")) {
				smtp.expect("MAIL FROM:<bob@remote.test>", "250");
				smtp.expect("RCPT TO:<someone@remote.test>", "250");
			}
			try (MailClient smtp = ehlo("127.0.0.3")) {
				smtp.expect("MAIL FROM:<bob@remote.test>", "250");
				// An unauthenticated host outside relayHosts may not relay. This refusal also
				// triggers the auto-block.
				smtp.expect("RCPT TO:<someone@remote.test>", "550");
			}
			assertBlocked(k, "127.0.0.3");
			assertRefused("127.0.0.4");

			// a failed login blocks its host too
			try (MailClient smtp = ehlo("127.0.0.5")) {
				smtp.expect("AUTH PLAIN " + b64("\0alice@example.com\0wrong"), "535");
			}
			assertBlocked(k, "127.0.0.5");
			// None of the refusals or blocks may write to error.log.
			assertEquals("", k.log("error.log"));
		}
	}
}
