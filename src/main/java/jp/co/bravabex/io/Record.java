/*
 * Base for fixed-size records stored by RecordFile: one flag byte followed by a payload whose
 * length subclasses report through length(). toByteArray and setBytes convert between that layout
 * and an object. The file index is kept here for RecordFile to fill in.
 */
package jp.co.bravabex.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Record  {
	public static final int FLAG_ENABLED = 0;
	public static final int FLAG_DELETED = 15;

	private byte flag = 0;
	/**
	 * Stays -1 until RecordFile sets the 1-based slot number on a record it reads.
	 */
	private long index = -1;


	public Record() {
	}

	/**
	 * Reflection needs the subclass to have an accessible no-argument constructor.
	 */
	public final Record newInstance() throws InstantiationException, IllegalAccessException {
		return (Record)this.getClass().newInstance();
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public final long getIndex() {
		return index;
	}
	
	public final void setFlag(final byte f) {
		flag = f;
	}
	
	public final byte getFlag() {
		return flag;
	}
	
	protected abstract void setData(final byte[] bytes) throws IOException;
	
	protected abstract byte[] getData() throws IOException;
	
	/**
	 * RecordFile rejects records whose size differs from its model's, so every instance of a
	 * subclass should report the same length.
	 */
	protected abstract int  length() throws IOException;
	
	public abstract boolean equals(final Record record);

	public final int size() throws IOException {
		//flag 1 byte
		return 1 + length();
	}
	
	public final void setBytes(final byte[] bytes) throws IOException {
		try(DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes))) {
			flag = data.readByte();
			byte[] buf = new byte[length()];
			// The payload goes into a buffer of exactly length() bytes, so setData always gets
			// that many; if bytes was shorter, the tail stays zero.
			data.read(buf);
			setData(buf);
		}
	}
	
	public final byte[] toByteArray() throws IOException {
		try(ByteArrayOutputStream out = new ByteArrayOutputStream(size()); DataOutputStream data = new DataOutputStream(out)) {
			data.writeByte(flag);
			byte[] buf = getData();
			data.write(buf, 0, buf.length);
			return out.toByteArray();
		}
	}
}
