/*
 * Wraps an InputStream with one 8192-byte buffer that both byte reads and line reads use, so a
 * caller can read header lines with readLine and then the following bytes with read or readFully
 * without losing data already buffered. Every reader goes through fill, which reads from the
 * source only once pos has reached count. With network set to true, close leaves the underlying
 * stream open.
 */
package jp.co.bravabex.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 行とバイトを混ぜて読める入力ストリーム。行の読み込みとバイトの読み込みは同じバッファを使うので、
 * 行で読んだ後のバイトはその続きから読める。
 *
 */
public class SyntheticInputStream extends InputStream {
	private final InputStream in;
	/** ソケットのストリームの場合 true: 閉じても元のストリームは閉じない (ソケットは接続の終わりに閉じる) */
	private final boolean network;
	private final byte[] buf = new byte[8192];
	/**
	 * pos is the next unread byte in buf and count is the number of valid bytes; pos never exceeds
	 * count.
	 */
	private int pos = 0;
	private int count = 0;

	public SyntheticInputStream(InputStream in) {
		this(in, false);
	}

	public SyntheticInputStream(InputStream in, boolean network) {
		this.in = in;
		this.network = network;
	}

	private boolean fill() throws IOException {
		if (pos < count) {
			return true;
		}
		count = in.read(buf, 0, buf.length);
		pos = 0;
		// A read of -1 or 0 resets count to 0, so later calls keep reporting end of stream instead
		// of using a negative count.
		if (count <= 0) {
			count = 0;
			return false;
		}
		return true;
	}

	public int read() throws IOException {
		return fill() ? buf[pos++] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		// Returns only what is already buffered, so a call may give fewer than len bytes;
		// readFully loops for the rest.
		int n = Math.min(len, count - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = read(b, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}

	/**
	 * 改行 (CRLF) を除いた1行。CR だけ、LF だけは行の中に残す。終わりでは null。
	 */
	public byte[] readLineBytes() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		int last = -1;
		while (fill()) {
			int start = pos;
			// last holds the byte just before the stopping point and survives buffer refills, so a
			// CR at the end of one buffer still pairs with an LF at the start of the next.
			while (pos < count && buf[pos] != '\n') {
				last = buf[pos++];
			}
			line.write(buf, start, pos - start);
			if (pos < count) {
				pos++;
				// At CRLF the CR already copied into line is cut off. A bare LF is kept and
				// scanning goes on, so "a\nb\r\n" gives "a\nb", and "\r\n" alone gives an empty
				// array, not null.
				if (last == '\r') {
					byte[] b = line.toByteArray();
					return java.util.Arrays.copyOf(b, b.length - 1);
				}
				line.write(last = '\n');
			}
		}
		// At end of stream, leftover bytes are returned as a last line without a terminator; only
		// when nothing is left is the result null.
		return line.size() == 0 ? null : line.toByteArray();
	}

	public String readLine() throws IOException {
		byte[] b = readLineBytes();
		// Decodes with the platform default charset; use the other overload to choose one.
		return b == null ? null : new String(b);
	}

	public String readLine(String charset) throws IOException {
		byte[] b = readLineBytes();
		return b == null ? null : new String(b, charset);
	}

	public void close() throws IOException {
		if (!network) {
			in.close();
		}
	}
}
