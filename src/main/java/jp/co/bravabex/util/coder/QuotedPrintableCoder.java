/*
 * Encodes bytes as header-style Quoted-Printable and decodes it back. The stream decode first
 * turns each '_' into a space. It then uses decode(String), which also drops soft line breaks.
 */
package jp.co.bravabex.util.coder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Quoted-Printable の変換。ストリームはヘッダの "Q" 形式 (RFC 2047、空白は "_")、
 * 文字列は本文の形式 (RFC 2045、行末の "=" は継続) を扱う。
 *
 */
public class QuotedPrintableCoder {
	private static final String HEX = "0123456789ABCDEF";

	public void encode(InputStream in, OutputStream out) throws QuotedPrintableException {
		try {
			for (byte b : Base64Coder.readAll(in)) {
				int c = b & 0xff;
				if (c == ' ') {
					out.write('_');
				} else if (c > 32 && c < 127 && c != '=' && c != '?' && c != '_') {
					out.write(c);
				} else {
					out.write('=');
					out.write(HEX.charAt(c >> 4));
					out.write(HEX.charAt(c & 15));
				}
			}
		} catch (IOException e) {
			throw new QuotedPrintableException(e.getMessage());
		}
	}

	public void decode(InputStream in, OutputStream out) throws QuotedPrintableException {
		try {
			// ISO-8859-1 maps each byte to the char of the same value, so plain bytes pass through
			// unchanged. An encoded underscore arrives as =5F and survives the replace.
			String s = new String(Base64Coder.readAll(in), StandardCharsets.ISO_8859_1);
			out.write(decode(s.replace('_', ' ')));
		} catch (IOException e) {
			throw new QuotedPrintableException(e.getMessage());
		}
	}

	public byte[] decode(String s) throws QuotedPrintableException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '=') {
				out.write(c);
			} else if (s.startsWith("\r\n", i + 1)) {
				i += 2;
			} else if (s.startsWith("\n", i + 1)) {
				i += 1;
			} else {
				// Two hex digits must follow '='. For example, "=3D" gives 3*16+13 = 61, while a
				// trailing "=4" throws.
				int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
				int lo = hi < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
				if (lo < 0) {
					throw new QuotedPrintableException("Invalid quoted-printable: " + s.substring(i));
				}
				out.write(hi * 16 + lo);
				i += 2;
			}
		}
		return out.toByteArray();
	}
}
