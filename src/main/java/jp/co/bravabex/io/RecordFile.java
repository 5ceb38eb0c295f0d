/*
 * Stores Record objects in fixed-size slots of a random-access file. An 8-byte header holds the
 * number of enabled records, and the slots follow it, numbered from 1. Deleting a record only
 * rewrites its slot's flag byte, so the slot stays in place and addRecord with update set can
 * reuse it. Each file access locks on the File object passed to the constructor, so instances
 * built from the same File instance run their work one at a time.
 */
package jp.co.bravabex.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public final class RecordFile {
	
	/**
	 * 64 bits / 8 = 8 bytes: one long holding the enabled-record count.
	 */
	public static final int HEADER_SIZE = Long.SIZE/Byte.SIZE/*long*/;

	private RandomAccessFile ra;
	private File file;

	private Record model;
	/**
	 * Slot i starts at HEADER_SIZE + (i-1) * recordSize; with a 9-byte record, slot 3 starts at 8
	 * + 2*9 = 26.
	 */
	private int recordSize;

	
	public RecordFile(final File file, final Record model) throws IOException {
		this.file = file;
		this.ra = new RandomAccessFile(file, "rw");
		this.model = model;
		recordSize = model.size();

		synchronized(file) {
			// A new or too-short file is reset to hold only a zero count.
			if(ra.length() < HEADER_SIZE) {
				ra.setLength(0);
				ra.writeLong(0);
			}	
		}
	}

	public final void close() throws IOException {
		synchronized(file) {
			ra.close();
		}
	}

	public long length() throws IOException {
		synchronized(file) {
			return ra.length();
		}
	}

	public final long getCount() throws IOException {
		synchronized(file) {
			ra.seek(0);
			return ra.readLong();
		}
	}

	public final long getCapacity() throws IOException {
		synchronized(file) {
			// Integer division drops a partial trailing slot; a 35-byte file with 9-byte records
			// holds (35-8)/9 = 3.
			return (ra.length() - HEADER_SIZE) / recordSize;
		}
	}

	public final void addRecord(Record record) throws IOException {
		synchronized(file) {
			ra.seek(ra.length());
			ra.write(record.toByteArray());
			// Only records flagged enabled raise the header count; a record appended with any
			// other flag takes a slot without being counted.
			if(record.getFlag()==Record.FLAG_ENABLED) increment();
		}
	}
	
	public final void addRecords(ArrayList<Record> recordList) throws IOException {
		synchronized(file) {
			for(int i = 0; i < recordList.size(); ++i) {
				Record r = recordList.get(i);
				ra.seek(ra.length());
				ra.write(r.toByteArray());
				if(r.getFlag()==Record.FLAG_ENABLED) increment();
			}
		}
	}
	
	public final void addRecord(Record record, boolean update) throws IOException {
		if(record.size() != model.size()) {
			throw new IOException("Invalid record size");
		}

		long index = -1;

		// Scans every slot. An enabled record equal to the given one is overwritten in place and
		// ends the scan; otherwise the first deleted slot found is reused. For slots enabled-A,
		// deleted, enabled-B, a given B picks slot 3 and a given C picks slot 2.
		if(update) {
			byte[] buffer = new byte[recordSize];
			// The size check runs before the lock is taken, and the slot chosen is written while
			// it is held.
			Record r = newInstance();
			synchronized(file) {
				long recordCapacity = getCapacity();
				ra.seek(HEADER_SIZE);
loop:
				for(long i = 1; i <= recordCapacity; ++i) {
					ra.read(buffer);
					r.setBytes(buffer);
					if(r.getFlag()==Record.FLAG_ENABLED) {
						if(r.equals(record)) {
							index = i;
							break loop;
						}
					}
					if(index==-1 && r.getFlag()==Record.FLAG_DELETED) {
						index = i;
					}
				}
				if(index != -1) {
					setRecord(index, record);
					return;
				}
			}
		}

		// Reached when update is false or no slot matched; the append takes the lock again on its
		// own.
		addRecord(record);
	}
	
	public boolean removeRecord(Record record) throws IOException {
		// findRecord returns -1 when nothing matches, and the index check below turns that into
		// false.
		return removeRecord(findRecord(record));
	}
	
	public boolean removeRecord(long index) throws IOException {
		if(index >= 1) {
			synchronized(file) {
				Record old = getRecord(index);
				// An already-deleted slot returns false, so the count is not decremented twice.
				if(old.getFlag()==Record.FLAG_DELETED) return false;
				ra.seek(HEADER_SIZE + (index-1) * recordSize);
				// Only the flag byte at the slot's start changes; the payload bytes stay in the
				// file.
				ra.writeByte((byte)Record.FLAG_DELETED);
				decrement();
			}
			return true;
		} else {
			return false;
		}
	}

	public final void setRecord(long index, Record record) throws IOException {
		if(record.size() != recordSize) {
			throw new IOException("Invalid record size");
		}
		if(index < 1 || index > getCapacity()) {
			throw new IOException("Invalid index");
		}
		synchronized(file) {
			Record old = getRecord(index);
			ra.seek(HEADER_SIZE + (index-1) * recordSize);
			ra.write(record.toByteArray());
			// The count rises only when a deleted slot becomes enabled; overwriting an enabled
			// slot leaves it as it was.
			if(old.getFlag()==Record.FLAG_DELETED && record.getFlag()==Record.FLAG_ENABLED) {
				increment();
			}
		}
	}

	public final Record getRecord(long index) throws IOException {
		if(index < 1 || index > getCapacity()) {
			throw new IOException("Invalid index");
		}

		Record r = newInstance();
		byte[] buffer = new byte[recordSize];

		synchronized(file) {
			ra.seek(HEADER_SIZE + (index-1) * recordSize);
			ra.read(buffer);
			r.setBytes(buffer);
			r.setIndex(index);
		}
		return r;
	}
	
	/**
	 * Linear scan from slot 1 that returns the first enabled slot whose record equals the given
	 * one, or -1; deleted slots never match.
	 */
	public final long findRecord(Record record) throws IOException {
		byte[] buffer = new byte[recordSize];
		long pointer = HEADER_SIZE;
		Record r = newInstance();

		synchronized(file) {
			long recordCapacity = getCapacity();
			ra.seek(pointer);

			for(long i = 1; i <= recordCapacity; ++i) {
				ra.read(buffer);
				r.setBytes(buffer);
				if(r.getFlag()==Record.FLAG_ENABLED) {
					if(r.equals(record)) {
						return i;
					}
				}
			}
			return -1;
		}
	}
	
	/**
	 * Walks forward from beginIndex, collecting up to count enabled records and skipping deleted
	 * ones. With 5 slots and slot 2 deleted, beginIndex 1 and count 2 return slots 1 and 3.
	 */
	public final ArrayList<Record> listNextRecords(long beginIndex, long count) throws IOException {
		ArrayList<Record> recordList = new ArrayList<Record>();
		long counter = 0;
		long index = beginIndex;
		byte[] buffer = new byte[recordSize];

		synchronized(file) {
			long recordCapacity = getCapacity();
			ra.seek(HEADER_SIZE + (index-1) * recordSize);

			while(true) {
				if(counter >= count) break;
				if(index > recordCapacity) break;
				ra.read(buffer);
				Record r = newInstance();
				r.setBytes(buffer);
				r.setIndex(index);
				if(r.getFlag()==Record.FLAG_ENABLED) {
					recordList.add(r);
					++counter;
				}
				++index;
			}			
		}

		return recordList;
	}

	public final ArrayList<Record> listPrevRecords(long beginIndex, long count) throws IOException {
		ArrayList<Record> recordList = new ArrayList<Record>();
		long counter = 0;
		long index = beginIndex;
		byte[] buffer = new byte[recordSize];

		synchronized(file) {
			while(true) {
				if(counter >= count) break;
				if(index < 1) break;
				// Seeks on each step because reading moves the file pointer forward while this
				// loop moves backward.
				ra.seek(HEADER_SIZE + (index-1) * recordSize);
				ra.read(buffer);
				Record r = newInstance();
				r.setBytes(buffer);
				r.setIndex(index);
				if(r.getFlag()==Record.FLAG_ENABLED) {
					recordList.add(r);
					++counter;
				}
				--index;
			}			
		}

		return recordList;
	}

	/**
	 * Reads the header count, changes it and writes it back; callers already hold the lock, and
	 * the nested synchronized on the same monitor is reentrant.
	 */
	private void increment() throws IOException {
		synchronized(file) {
			ra.seek(0);
			long count = ra.readLong();
			++count;
			ra.seek(0);
			ra.writeLong(count);
		}
	}

	private void decrement() throws IOException {
		synchronized(file) {
			ra.seek(0);
			long count = ra.readLong();
			--count;
			ra.seek(0);
			ra.writeLong(count);
		}
	}

	/**
	 * Wraps reflection failures in IOException, so callers handle one exception type.
	 */
	private Record newInstance() throws IOException {
		try {
			return model.newInstance();
		} catch(IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InstantiationException e) {
			throw new IOException(e.getMessage());
		}
	}
}
