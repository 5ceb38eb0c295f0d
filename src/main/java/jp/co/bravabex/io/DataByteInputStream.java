/*
 * Reads big-endian fixed-width integers and one-byte-length-prefixed strings from an in-memory
 * byte array, which is the layout DataByteOutputStream writes. Each typed read pulls single bytes
 * from the ByteArrayInputStream buffer. When the buffer runs out it throws IOException instead of
 * returning -1.
 */
package jp.co.bravabex.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class DataByteInputStream extends ByteArrayInputStream {

	public DataByteInputStream(final byte[] buf) {
		super(buf);
	}
	
	public final int read(final byte[] buf) throws IOException {
		return super.read(buf, 0, buf.length);
	}

	public final byte readByte() throws IOException {
		int i = super.read();
		if(i==-1) throw new IOException("No data anymore");
		return (byte)i;
	}

	public final int readUnsignedByte() throws IOException {
		int i = super.read();
		if(i==-1) throw new IOException("No data anymore");
		return i;
	}

	public final short readShort() throws IOException {
		int c1 = super.read();
		int c2 = super.read();
		if(c1 == -1 || c2 == -1) throw new IOException("No data anymore");
		// The sum fits in 16 bits, and the short cast makes a high byte of 0x80 or more negative;
		// bytes 0xFF, 0xFE give -2.
		return (short)(((c1 << 8) + c2));
	}
	
	public final int readUnsignedShort() throws IOException {
		int c1 = super.read();
		int c2 = super.read();
		if(c1 == -1 || c2 == -1) throw new IOException("No data anymore");
		return ((c1 << 8) + c2);
	}
	
	public final int readInt() throws IOException {
		int c1 = read();
		int c2 = read();
		int c3 = read();
		int c4 = read();
		if(c1 == -1 || c2 == -1 || c3 == -1 || c4==-1) throw new IOException("No data anymore");
		return ((c1 << 24) + (c2 << 16) + (c3 << 8) + c4);
	}

	public final long readLong() throws IOException {
		int c1 = read();
		int c2 = read();
		int c3 = read();
		int c4 = read();
		int c5 = read();
		int c6 = read();
		int c7 = read();
		int c8 = read();
		
		if(c1 == -1 || c2 == -1 || c3 == -1 || c4==-1 ||
		   c5 == -1 || c6 == -1 || c7 == -1 || c8==-1) throw new IOException("No data anymore");
		
		// Each byte is widened to long before shifting, because an int shift by 32 or more would
		// wrap the shift distance.
		return   ( 
				 ((long)c1 << 56) + 
				 ((long)c2 << 48) +
				 ((long)c3 << 40) +
				 ((long)c4 << 32) +
				 ((long)c5 << 24) +
				 ((long)c6 << 16) +
				 ((long)c7 << 8) +
				 ((long)c8)
				 );
	}

	public final String readString() throws IOException {
		// The length is one unsigned byte, so a string holds 0 to 255 bytes.
		int strlen = super.read();
		if(strlen == -1) throw new IOException("No data anymore");
		byte[] buff = new byte[strlen];
		int readlen = read(buff);
		// The strlen > 0 test is needed because ByteArrayInputStream returns -1 for a zero-length
		// read at the end of the buffer, which would otherwise fail an empty string.
		if(strlen > 0 && readlen<strlen) throw new IOException("No data anymore");
		// Decodes with the platform default charset, not any charset set on the writer.
		return new String(buff);
	}
}
