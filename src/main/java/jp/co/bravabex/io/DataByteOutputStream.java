/*
 * Builds a byte array in memory from big-endian integers, length-prefixed strings and text lines.
 * Strings are encoded with the charset named through setCharsetName, or the platform default while
 * none is set. The string methods print and swallow any exception instead of throwing it.
 */
package jp.co.bravabex.io;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public final class DataByteOutputStream extends ByteArrayOutputStream {

	/**
	 * CRLF is for line-based network protocols; localLineSeparator uses the running system's
	 * separator.
	 */
	private static final byte[] networkLineSeparator = "\r\n".getBytes();
	private static final byte[] localLineSeparator = System.getProperty("line.separator").getBytes();
	
	/**
	 * Null means the platform default encoding is used.
	 */
	private String charsetName = null;


	public DataByteOutputStream() {
		super();	
	}

	
	public DataByteOutputStream(final int size) {
		super(size);
	}

	public final void writeByte(final int i) {
		super.write(i);
	}


	/**
	 * Only the low 16 bits of i are written, high byte first, so 0x1234 writes 0x12 then 0x34.
	 */
	public final void writeShort(final int i) {
		super.write((i >>> 8) & 0xFF);
		super.write((i >>> 0) & 0xFF);
	}


	public final void writeInt(final int i) {
		super.write((i >>> 24) & 0xFF);
		super.write((i >>> 16) & 0xFF);
		super.write((i >>> 8) & 0xFF);
		super.write((i >>> 0) & 0xFF);
	}


	public final void writeLong(final long l) {
		super.write(((int)(l >>> 56)) & 0xFF);
		super.write(((int)(l >>> 48)) & 0xFF);
		super.write(((int)(l >>> 40)) & 0xFF);
		super.write(((int)(l >>> 32)) & 0xFF);
		super.write(((int)(l >>> 24)) & 0xFF);
		super.write(((int)(l >>> 16)) & 0xFF);
		super.write(((int)(l >>> 8)) & 0xFF);
		super.write(((int)(l >>> 0)) & 0xFF);
	}
	
	public void setCharsetName(final String charsetName) throws UnsupportedEncodingException {
		try {
			"".getBytes(charsetName);
			this.charsetName = charsetName;
		} catch(UnsupportedEncodingException e) {
			throw e;
		}
	}
	
	public final void writeString(final String s) {
		try {
			// A null string writes nothing at all, not even a length byte.
			if(s != null) {
				byte[] bs;
				if(charsetName == null) {
					bs = s.getBytes();
				} else {
					bs = s.getBytes(charsetName);
				}
				// write(int) keeps only the low 8 bits, so the prefix is the single byte that
				// DataByteInputStream.readString reads back.
				write(bs.length);
				write(bs);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as print, but ends with CRLF whatever the platform.
	 */
	public final void printnwl(final String s) {
		try {
			if(s != null) {
				if(charsetName == null) {
					write(s.getBytes());
				} else {
					write(s.getBytes(charsetName));
				}
				write(networkLineSeparator);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public final void println(final String s) {
		try {
			if(s != null) {
				if(charsetName == null) {
					write(s.getBytes());
				} else {
					write(s.getBytes(charsetName));
				}
				write(localLineSeparator);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public final void print(final String s) {
		try {
			if(s != null) {
				if(charsetName == null) {
					write(s.getBytes());
				} else {
					write(s.getBytes(charsetName));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
