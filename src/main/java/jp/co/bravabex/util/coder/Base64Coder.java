/*
 * Converts between bytes and Base64 text. The stream methods read the whole input with readAll,
 * convert it through the String and byte[] methods, and write the result. I/O and decoding
 * failures are rethrown as Base64Exception.
 */
package jp.co.bravabex.util.coder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (RFC 2045) の変換。出力に改行は入れず、入力の改行と空白は読み飛ばす。
 *
 */
public class Base64Coder {

	public void encode(InputStream in, OutputStream out) throws Base64Exception {
		try {
			out.write(encode(readAll(in)).getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new Base64Exception(e.getMessage());
		}
	}

	public void decode(InputStream in, OutputStream out) throws Base64Exception {
		try {
			out.write(decode(new String(readAll(in), StandardCharsets.US_ASCII)));
		} catch (IOException | IllegalArgumentException e) {
			throw new Base64Exception(e.getMessage());
		}
	}

	public String encode(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	public byte[] decode(String s) {
		// The MIME decoder skips every character outside the Base64 alphabet, not only line breaks
		// and spaces. Bad padding raises IllegalArgumentException, which the stream decode wraps.
		return Base64.getMimeDecoder().decode(s);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int len;
		while ((len = in.read(b)) > 0) {
			buf.write(b, 0, len);
		}
		return buf.toByteArray();
	}
}
