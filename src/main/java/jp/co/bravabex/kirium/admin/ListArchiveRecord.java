/*
 * Holds one archive index entry (subject, sender and date plus an enabled flag) and converts it to
 * and from a fixed-length byte record. Fields sit at fixed offsets in iso-2022-jp: a flag byte,
 * then 128 bytes of subject, 128 of sender and 10 of date, 267 bytes in all. newInstance and
 * setData decode a record. getData encodes one, cutting each field to its slot and leaving the
 * rest of the slot zero.
 */
package jp.co.bravabex.kirium.admin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.co.bravabex.io.Record;

/**
 * ListArchiveRecord
 */
public final class ListArchiveRecord extends Record {
	
	private static final int FLAG_SIZE = 1;
	
	private static final int SUBJECT_SIZE = 128;
	
	private static final int FROM_SIZE = 128;
	
	private static final int DATE_SIZE = 10;
	
	private static final int RECORD_SIZE = FLAG_SIZE + SUBJECT_SIZE + FROM_SIZE + DATE_SIZE;
	
	private static final String CHARSET = "iso-2022-jp";
	
	private byte enabled = 1;
	
	private String subject = null;
	
	private String from = null;
	
	private String date = null;
	
	/**
	 * Construct an instance of ListArchiveRecord class
	 */
	public ListArchiveRecord(String subject, String from, String date) {
		if (subject == null) {
			subject = "";
		}
		if (from == null) {
			from = "";
		}
		if (date == null) {
			date = "";
		}
		// Length is checked in the platform's default encoding. A longer value is cut at the slot
		// size without trimming, and a shorter one is trimmed; getData still clips the iso-2022-jp
		// bytes.
		byte[] b = subject.getBytes();
		if (b.length > SUBJECT_SIZE) {
			this.subject = new String(b, 0, SUBJECT_SIZE);
		} else {
			this.subject = subject.trim();
		}
		b = from.getBytes();
		if (b.length > FROM_SIZE) {
			this.from = new String(b, 0, FROM_SIZE);
		} else {
			this.from = from.trim();
		}
		b = date.getBytes();
		if (b.length > DATE_SIZE) {
			this.date = new String(b, 0, DATE_SIZE);
		} else {
			this.date = date.trim();
		}
	}
	
	/**
	 * Construct an instance of ListArchiveRecord class
	 */
	public ListArchiveRecord() {
	}
	
	/**
	 * Decodes a stored record into a fresh instance; only a flag byte of exactly 1 counts as
	 * enabled.
	 */
	public final Record newInstance(byte[] b) {
		date = "";
		from = "";
		String subject = "";
		try {
			subject = new String(b, 1, SUBJECT_SIZE, CHARSET).trim();
			from = new String(b, 1 + SUBJECT_SIZE, FROM_SIZE, CHARSET).trim();
			date = new String(b, 1 + SUBJECT_SIZE + FROM_SIZE, DATE_SIZE, CHARSET).trim();
		} catch (UnsupportedEncodingException ex) {
		}
		ListArchiveRecord r = new ListArchiveRecord(subject, from, date);
		r.setEnabled(b[0] == 1);
		return r;
	}
	
	public final int length() {
		return RECORD_SIZE;
	}

	/**
	 * Overloads rather than overrides Object.equals, since it takes a Record. Sender is compared
	 * ignoring case, subject and date exactly, and the enabled flag is not compared.
	 */
	public boolean equals(Record r) {
		if (r instanceof ListArchiveRecord) {
			ListArchiveRecord ar = (ListArchiveRecord)r;
			if (subject.equals(ar.getSubject()) && from.equalsIgnoreCase(ar.getFrom())
					&& date.equals(ar.getDate())) {
				return true;
			}
		}
		return false;
	}
	
	protected void setData(byte[] b) throws IOException {
		// The flag byte is kept as read; isEnabled is true only for 1.
		enabled = b[0];
		// trim also strips the zero padding written by getData, since it drops every character up
		// to U+0020.
		subject = new String(b, 1, SUBJECT_SIZE, CHARSET).trim();
		from = new String(b, 1 + SUBJECT_SIZE, FROM_SIZE, CHARSET).trim();
		date = new String(b, 1 + SUBJECT_SIZE + FROM_SIZE, DATE_SIZE, CHARSET).trim();
	}
	
	public final byte[] getData() throws IOException {
		byte[] bytes = new byte[RECORD_SIZE];
		bytes[0] = enabled;
		byte[] subjectBytes = subject.getBytes(CHARSET);
		byte[] fromBytes = from.getBytes(CHARSET);
		byte[] dateBytes = date.getBytes(CHARSET);
		// Copies the encoded bytes, cut to the size of each field's slot.
		System.arraycopy(subjectBytes, 0, bytes, FLAG_SIZE, Math.min(subjectBytes.length, SUBJECT_SIZE));
		System.arraycopy(fromBytes, 0, bytes, FLAG_SIZE + SUBJECT_SIZE, Math.min(fromBytes.length, FROM_SIZE));
		System.arraycopy(dateBytes, 0, bytes, FLAG_SIZE + SUBJECT_SIZE + FROM_SIZE, Math.min(dateBytes.length, DATE_SIZE));
		return bytes;
	}
	
	public final void setEnabled(boolean b) {
		enabled = (byte)(b ? 1 : 0);
	}
	
	public final boolean isEnabled() {
		return enabled == 1;
	}
	
	public final String getSubject() {
		return subject;
	}
	
	public final String getFrom() {
		return from;
	}
	
	public final String getDate() {
		return date;
	}
}
