/*
 * Covers Password's keyed reversible encoding, its MD5 and HMAC-MD5 hex digests, and MailHeader's
 * encoded-word decoding and encoding.
 */
package jp.co.bravabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import jp.co.bravabex.mail.MailHeader;

/**
 * The digests and encodings that logins and mail headers rest on.
 */
public class CodingTest {

	@Test
	public void storedPasswordRoundTripsOnlyWithItsKey() {
		Password pw = new Password();
		pw.initKey("0123456789abcdef0123456789abcdef");
		String stored = pw.conv("s3cret pässword");
		assertEquals("s3cret pässword", pw.unconv(stored));
		Password other = new Password();
		other.initKey("fedcba9876543210fedcba9876543210");
		// A wrong key and non-hex input both give null from unconv, not garbled text.
		assertNull(other.unconv(stored));
		assertNull(pw.unconv("not hex"));
	}

	@Test
	public void apopAndCramMd5MatchTheRfcExamples() {
		// RFC 1939 section 7 and RFC 2195 section 2
		assertEquals("c4c9334bac560ecc979e58001b3e22fb",
			Password.md5digest("<1896.697170952@dbc.mtview.ca.us>", "tanstaaf"));
		assertEquals("b913a602c7eda7a495b4e6e7334d3890",
			Password.hmacMD5("<1896.697170952@postoffice.reston.mci.net>", "tanstaaftanstaaf"));
		// The one-argument digest is hex, two characters for each of the 16 MD5 bytes.
		assertEquals(32, Password.md5digest("1797082212768").length());
	}

	@Test
	public void encodedWordsDecodeAndEncodeBack() throws Exception {
		assertEquals("café au lait", MailHeader.decode("=?ISO-8859-1?Q?caf=E9_au_lait?="));
		assertEquals("été", MailHeader.decode("=?ISO-8859-1?Q?=E9t=E9?="));
		assertEquals("Kirium ÄÖÜ", MailHeader.decode("=?UTF-8?B?S2lyaXVtIMOEw5bDnA==?="));
		// The encoded form is not checked; the test only requires that decode returns the original
		// text.
		String encoded = MailHeader.encode("日本語の件名", "UTF-8");
		assertEquals("日本語の件名", MailHeader.decode(encoded));
	}
}
