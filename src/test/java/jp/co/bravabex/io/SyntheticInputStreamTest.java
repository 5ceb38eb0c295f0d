/*
 * Checks that SyntheticInputStream's line reads and byte reads interleave over a stream that
 * yields one byte per read call, so each read picks up where the last one stopped.
 */
package jp.co.bravabex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class SyntheticInputStreamTest {

	/** One byte at a time, as a slow socket delivers it. */
	private static InputStream trickle(String s) {
		// Only the array read is capped, to len 1, which forces every multi-byte read to loop.
		return new ByteArrayInputStream(s.getBytes()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	@Test
	public void byteReadsContinueWhereLineReadsStopped() throws Exception {
		SyntheticInputStream in = new SyntheticInputStream(trickle("Header: a\r\n\r\n.\r\nbody\n\rlast"), true);
		assertEquals("Header: a", in.readLine());
		assertEquals("", in.readLine());
		assertArrayEquals(new byte[] { '.' }, in.readLineBytes());
		byte[] b = new byte[4];
		in.readFully(b, 0, 4);
		assertEquals("body", new String(b));
		// Only CRLF ends a line, so "\n\r" here is returned as text.
		assertEquals("a bare LF or CR stays in the line", "\n\rlast", in.readLine());
		assertNull(in.readLine());
		assertEquals(-1, in.read(b, 0, 4));
	}
}
