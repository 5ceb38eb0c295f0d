/*
 * Two tests, each running two servers. The first starts dnsmasq with an MX and address for b.test
 * and a DKIM TXT record for a.test, makes an RSA key pair whose private half signs on a.test, then
 * checks a signed delivery to b.test, the refusal of an unsigned mail, and the bounce for a domain
 * with no MX. The second sends a.test's outgoing mail through b.test as a smart host with SMTP
 * AUTH and checks a relayed mail and a refused relay that bounces.
 */
package jp.co.bravabex;

import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;

/**
 * Jobs 4 and 12: a.test delivers to b.test through the MX record served by the name server,
 * signing with DKIM; b.test verifies the signature against the TXT record. A destination with no
 * MX is retried and bounced. A smart host is used with AUTH.
 */
public class RemoteDeliveryIT {
	/**
	 * Points both servers at the dnsmasq that NameServer starts on 127.0.0.1.
	 */
	private static final String NS = "<nameServers><primary ip='127.0.0.1'/></nameServers>";

	@Test
	public void mxDeliveryWithDkimRetryAndBounce() throws Exception {
		// A fresh key each run; the public key is published as Base64 of its X.509 encoding, the
		// private key configured as Base64 of its PKCS#8 encoding.
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
		String privateKey = Base64.getEncoder().encodeToString(key.getPrivate().getEncoded());
		try (NameServer ns = new NameServer("--mx-host=b.test,mx.b.test,10", "--host-record=mx.b.test,127.0.0.6",
				"--txt-record=sel._domainkey.a.test,v=DKIM1; k=rsa; p=" + publicKey);
			KiriumServer a = new KiriumServer("a.test", 18804,
				"<smtp port='12504' delay='false' reverseLookup='false' maxRetry='1' interval='1'/><pop3 port='11004'/>" + NS,
				"<security><smtpAuth enabled='false'/></security><spam><senderAuth><dkim><domains>"
				+ "<domain name='a.test' enabled='true' selector='sel' privateKey='" + privateKey + "'/>"
				+ "</domains></dkim></senderAuth></spam>");
			KiriumServer b = new KiriumServer("b.test", 18805,
				"<smtp port='25' delay='false' reverseLookup='false'/><pop3 port='11005'/>" + NS,
				"<spam><senderAuth><dkim><domains><domain name='b.test' enabled='true'/></domains></dkim></senderAuth></spam>")) {
			a.start();
			b.start();
			a.login("administrator", "administrator");
			a.addUser("alice", "a.test", "secret1");
			b.login("administrator", "administrator");
			b.addUser("bob", "b.test", "secret2");

			// The lost mail goes first so its retry starts as early as possible.
			MailClient.sendMail(12504, "alice@a.test", "From: alice@a.test\r\nTo: x@nowhere.test\r\nSubject: lost\r\n\r\nlost",
				"x@nowhere.test");
			MailClient.sendMail(12504, "alice@a.test", "From: alice@a.test\r\nTo: bob@b.test\r\nSubject: signed\r\n\r\nHi Bob",
				"bob@b.test");
			String mail = MailClient.pop3Retrieve(11005, "bob@b.test", "secret2", 30);
			assertTrue(mail, mail.contains("DKIM-Signature: v=1; a=rsa-sha256;") && mail.contains("d=a.test")
				&& mail.contains("s=sel") && mail.contains("Hi Bob"));
			// b.test records a DKIM pass for a.test, checked against the published TXT key.
			assertTrue(mail, mail.contains("Authentication-Results: b.test from=a.test; dkim=pass"));

			// unsigned mail to a domain that verifies is refused
			assertTrue(MailClient.sendMail(25, "eve@a.test", "From: eve@a.test\r\nSubject: unsigned\r\n\r\nx", "bob@b.test")
				.startsWith("550 Unsigned"));

			// no MX for nowhere.test: one retry a minute later, then the bounce
			String bounce = MailClient.pop3Retrieve(11004, "alice@a.test", "secret1", 150);
			// The 150-second wait covers the retry a minute after the first attempt.
			assertTrue(bounce, bounce.contains("Retry over") && bounce.contains("x@nowhere.test"));
			assertTrue(a.log("smtp.log").contains("Not found MX @nowhere.test"));
		}
	}

	@Test
	public void smartHostWithAuth() throws Exception {
		// maxRetry 0 on a.test makes a failed relay bounce at once; autoBlock off on b.test keeps
		// the refused relay from blocking a.test's address for the first mail's host.
		try (KiriumServer a = new KiriumServer("a.test", 18806,
				"<smtp port='12506' delay='false' reverseLookup='false' maxRetry='0'/><pop3 port='11006'/>",
				"<security><smtpAuth enabled='false'/></security>");
			KiriumServer b = new KiriumServer("b.test", 18807,
				"<smtp port='12507' delay='false' reverseLookup='false'/><pop3 port='11007'/>",
				"<security><autoBlock enabled='false'/></security>")) {
			a.start();
			b.start();
			b.login("administrator", "administrator");
			b.addUser("bob", "b.test", "secret2");
			a.login("administrator", "administrator");
			a.addUser("alice", "a.test", "secret1");
			a.admin("SecurityPage.class", "button0", "x", "first", "false", "smart", "true", "smartHost", "127.0.0.1",
				"smartPort", "12507", "smartAuth", "true", "smartUser", "bob@b.test", "smartPassword", "secret2");

			// The raw lines "Hi", "..", "..end" are read by SMTP as "Hi", ".", ".end", and must
			// pass both hops unchanged, as the POP3 check shows after unstuffing.
			MailClient.sendMail(12506, "alice@a.test", "From: alice@a.test\r\nSubject: via smart host\r\n\r\nHi\r\n..\r\n..end",
				"bob@b.test");
			String mail = MailClient.pop3Retrieve(11007, "bob@b.test", "secret2", 30);
			assertTrue(mail, mail.contains("Subject: via smart host") && mail.contains("\nHi\n.\n.end\n"));
			// The 235 reply in b.test's log shows a.test logged in before relaying.
			assertTrue(b.log("smtp.log").contains("235 Authorized"));

			// the smart host refuses to relay: with no retries left the sender gets the bounce
			MailClient.sendMail(12506, "alice@a.test", "From: alice@a.test\r\nSubject: refused\r\n\r\nx", "carol@c.test");
			assertTrue(MailClient.pop3Retrieve(11006, "alice@a.test", "secret1", 30).contains("Retry over"));
			assertTrue(b.log("smtp.log").contains("550 Relay is not permitted"));
		}
	}
}
