/*
 * Caches a read-write file in fixed 512-byte blocks, each held by a Buffer taken from an LRU pool
 * and indexed in a hashtable by block number. Reads and writes go through the current Buffer, and
 * when a call runs past a block's end, seek moves to the next block, reusing a cached Buffer or
 * recycling one from the pool. Writes only mark a byte range dirty. flush writes the dirty ranges
 * to the file in order of block start, while the Commitable methods hand those ranges to a
 * CommitManager log and then clear or drop them by its outcome. The logical length is kept in
 * memory and grows as writes pass it.
 */
package org.lantelin.utility.storage;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

import org.lantelin.utility.BinaryComparator;
import org.lantelin.utility.LRUPool;
import org.lantelin.utility.LRUPoolFactory;
import org.lantelin.utility.LRUsable;
import org.lantelin.utility.LinkedList;
import org.lantelin.utility.Sorter;
import org.lantelin.utility.SuperHashtable;

public class BufferedRandomAccessFile implements LRUPoolFactory, Commitable,
		BinaryComparator {

	/**
	 * Called by the pool to make a new block holder, which starts unplaced with BUFFER_SIZE bytes.
	 */
	public LRUsable createPoolItem() {
		return new Buffer();
	}

	/**
	 * One cached block: m_start is its file offset (a multiple of the array size, or -1 when
	 * unplaced), m_index is the cursor within it, m_length is the count of valid bytes, and
	 * [m_dirtyStart, m_dirtyEnd) is the half-open span changed since the last flush or commit.
	 */
	public final class Buffer implements LRUsable {

		private byte[] m_data;

		private long m_start;

		private int m_index;

		private int m_length;

		private boolean m_isDirty;

		private int m_dirtyStart;

		private int m_dirtyEnd;

		public Buffer() {
			m_data = new byte[BUFFER_SIZE];
			reset();
		}

		public void reset() {
			m_start = -1;
			m_index = 0;
			m_length = 0;
			
			m_isDirty = false;
			m_dirtyStart = -1;
			// The values -1 and -2 mark an empty span; they are read only while m_isDirty is set,
			// and markRegionDirty replaces them before that happens.
			m_dirtyEnd = -2;
		}

		public boolean isDirty() {
			return m_isDirty;
		}

		public void setNotDirty() {
			m_isDirty = false;
			m_dirtyStart = -1;
			m_dirtyEnd = -2;
		}

		/**
		 * Clean buffers report themselves reusable; a dirty one does not until it is flushed or
		 * committed.
		 */
		public boolean isAvailableForUse() {
			return !m_isDirty;
		}

		/**
		 * Widens the dirty span to the union of the old and new spans; e.g. old [10,20) plus a
		 * write of 5 at 30 gives [10,35), which also covers bytes 20..30, so those are rewritten
		 * from the array.
		 */
		private void markRegionDirty(int start, int length) {
			int end = start + length;
			if (m_isDirty) {
				//	grow range to include old and new

				//	this works because we know that the new range is either
				//	below, within, or above the old range
				//	(it cannot overlap both ends of the old range)
				if (m_dirtyStart > start)
					m_dirtyStart = start;
				if (m_dirtyEnd < end)
					m_dirtyEnd = end;
			} else {
				// just use range
				m_dirtyStart = start;
				m_dirtyEnd = end;
				m_isDirty = true;
			}
		}

		public int write(byte[] buf, int off, int len) {
			// Bounded by the array end, not m_length, so a write can extend the block to full
			// size; it returns 0 at the array end, and the caller then seeks to the next block.
			int count = m_data.length - m_index;
			if (count > len) {
				count = len;
			}
			if (count == 0) {
				return 0;
			}

			markRegionDirty(m_index, count);

			System.arraycopy(buf, off, m_data, m_index, count);
			m_index += count;
			// Raising m_length keeps the bytes just written readable and counted in
			// getEndPosition.
			if (m_index > m_length) {
				m_length = m_index;
			}

			return count;
		}

		public int read(byte[] buf, int off, int len) {
			// Bounded by m_length, so it returns 0 at the end of the valid data, whether that is
			// the block end or the file end.
			int count = m_length - m_index;
			if (count > len) {
				count = len;
			}
			if (count == 0) {
				return 0;
			}

			System.arraycopy(m_data, m_index, buf, off, count);
			m_index += count;

			return count;
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("Buffer{");
			buf.append(m_data);
			buf.append(",");
			buf.append(m_filename);
			buf.append(",start=");
			buf.append(m_start);
			buf.append(",length=");
			buf.append(m_length);
			buf.append(",dStart=");
			buf.append(m_dirtyStart);
			buf.append(",dEnd=");
			buf.append(m_dirtyEnd);
			buf.append("}");
			return buf.toString();
		}

		/**
		 * A position is inside when start <= pos < start+length. A position equal to the end
		 * counts only for a partial block ending at the file end, so appends stay in this block.
		 * E.g. start 512, length 100, file length 612: pos 612 is contained, but a full block
		 * ending at 1024 does not contain 1024.
		 */
		public boolean containsPosition(long pos) throws IOException {
			if (m_start < 0)
				return false;
			if (m_start > pos)
				return false;
			long endPos = m_start + m_length;
			if (pos > endPos)
				return false;
			if (pos < endPos)
				return true;
			//	end of file?
			return (m_length < m_data.length && pos == length());
		}

		public long getStartPosition() {
			return m_start;
		}

		public long getCurrentPosition() {
			return m_start + (long) m_index;
		}

		public long getEndPosition() {
			return m_start + m_length;
		}

		/**
		 * Writes only the dirty span at its file offset; e.g. start 1024 with span [10,35) writes
		 * 25 bytes at 1034.
		 */
		public void flush() throws IOException {
			if (m_isDirty) {
				m_file.seek(m_start + m_dirtyStart);
				m_file.write(m_data, m_dirtyStart, m_dirtyEnd - m_dirtyStart);
				m_isDirty = false;
			}
		}

		/**
		 * Sends the same span to the log instead of the file and leaves the buffer dirty;
		 * commitSuccessful or abort clears it later.
		 */
		public void commitTo(CommitManager log) throws IOException {
			if (m_isDirty) {
				log.addCommitEntry(m_filename, m_start + m_dirtyStart, m_data,
						m_dirtyStart, m_dirtyEnd - m_dirtyStart);
			}
		}

		/**
		 * Moves only the cursor when pos is in this block. Otherwise it rebinds to the block
		 * holding pos, rounding down to a multiple of the array size (pos 1300 gives start 1024),
		 * moves its table entry from the old block number to the new one, and reads that block
		 * from the file. Each call marks the buffer as most recently used.
		 */
		public void moveTo(long pos) throws IOException {
			if (containsPosition(pos)) {
				m_index = (int) (pos - m_start);
			} else {
				long length = length();
				// Positions past the logical length are rejected; pos equal to the length is
				// allowed so that writes can append.
				if (pos > length)
					throw new EOFException("file_length=" + length + " pos="
							+ pos);

				long oldStart = m_start;
				m_start = pos - (pos % m_data.length);

				// invalidate the old entry in the hashtable
				if (oldStart >= 0) {
					m_bufferTable.remove(keyForPosition(oldStart));
				}

				// make new entry in the hashtable
				m_bufferTable.put(keyForPosition(m_start), this);

				// A block starting exactly at the logical end has nothing to read yet, so it
				// starts empty.
				if (m_start == length) {
					m_index = 0;
					m_length = 0;
				} else {
					m_file.seek(m_start);
					m_length = m_file.read(m_data);
					m_index = (int) (pos - m_start);
				}
			}
			m_bufferPool.use(this);
		}
	}

	public BufferedRandomAccessFile(String filename) throws IOException {
		this(filename, -1);
	}

	/**
	 * Takes the file's current size as the logical length and places a first buffer at offset 0; a
	 * numBuffers of zero or less sizes the pool from that length.
	 */
	public BufferedRandomAccessFile(String filename, int numBuffers)
			throws IOException {
		m_filename = filename;

		m_file = new RandomAccessFile(m_filename, "rw");
		m_length = m_file.length();

		m_input = new MyInputStream(this);
		m_output = new MyOutputStream(this);

		if (numBuffers <= 0) {
			numBuffers = calcNumBuffers();
		}

		m_bufferPool = new LRUPool(this, numBuffers);
		m_bufferTable = new SuperHashtable();
		m_sorter = new Sorter(this);

		m_buffer = (Buffer) m_bufferPool.getNextAvailable();
		m_buffer.moveTo(0);
	}

	/**
	 * Self-test: writes 11 copies of bytes 0..216 (2387 bytes), then does 2387 random seeks, each
	 * reading 217 bytes and checking that byte j equals (pos + j) mod 217.
	 */
	public static void main(String args[]) throws Exception {
		String name = "_test.dat";

		{
			//	clear out old test
			File file = new File(name);
			file.delete();

			//	create contents
			BufferedRandomAccessFile out = new BufferedRandomAccessFile(name);
			byte data[] = new byte[217];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) i;
			for (int i = 0; i < 11; i++) {
				out.write(data, 0, data.length);
				out.flush();
			}
			out.flush();

			int length = 11 * data.length;

			//	verify contents
			Random rand = new Random();
			for (int i = 0; i < length; i++) {
				int pos = Math.abs(rand.nextInt()) % length;
				// Clamps so each read lies fully inside the written data; e.g. pos 2300 becomes
				// 2170.
				if (pos + data.length > length)
					pos = length - data.length;

				byte buf[] = new byte[data.length];
				System.out
						.println("seeking position " + pos);

				out.seek(pos);
				int count = out.read(buf, 0, buf.length);

				if (count != buf.length) {
					System.out.println("error: expected to read "
							+ buf.length + " but read " + count);
				}

				for (int j = 0; j < buf.length; j++) {
					byte test = (byte) ((pos + j) % data.length);
					if (buf[j] != test) {
						System.out.println("error: expected " + test
								+ " found " + buf[j]);
					}
				}
			}

		}
	}

	/**
	 * Adapts the owner to InputStream; the single-byte read locks the owner because every call
	 * reuses the shared one-byte array.
	 */
	private static class MyInputStream extends InputStream {

		private BufferedRandomAccessFile owner;

		private byte[] m_single;

		private MyInputStream(BufferedRandomAccessFile owner) {
			this.owner = owner;
			m_single = new byte[1];
		}

		public int available() throws IOException {
			return owner.available();
		}

		public int read() throws IOException {
			synchronized (owner) {
				// Masks to 0..255 so that byte 0xFF is not mistaken for the end-of-stream value
				// -1.
				return (owner.read(m_single, 0, 1) == 1) ? (m_single[0] & 0xFF)
						: -1;
			}
		}

		public int read(byte[] buf, int off, int len) throws IOException {
			// The owner reads 0 bytes at end of file, which a stream reports as -1.
			int count = owner.read(buf, off, len);
			return (count == 0 && len > 0) ? -1 : count;
		}
	}

	/**
	 * Adapts the owner to OutputStream, passing every write to it.
	 */
	private static class MyOutputStream extends OutputStream {

		private BufferedRandomAccessFile owner;

		private byte[] m_single;

		private MyOutputStream(BufferedRandomAccessFile owner) {
			this.owner = owner;
			m_single = new byte[1];
		}

		public void write(int b) throws IOException {
			synchronized (owner) {
				m_single[0] = (byte) b;
				owner.write(m_single, 0, 1);
			}
		}

		public void write(byte[] buf, int off, int len) throws IOException {
			owner.write(buf, off, len);
		}

		public void flush() throws IOException {
			owner.flush();
		}

		public void close() throws IOException {
			//	only flushes; the underlying file stays open
			owner.flush();
		}
	}

	public InputStream getInput() {
		return m_input;
	}

	public OutputStream getOutput() {
		return m_output;
	}

	/**
	 * Counts only the bytes left in the current block, not those to the end of the file.
	 */
	public synchronized int available() throws IOException {
		return (int) (m_buffer.getEndPosition() - m_buffer
				.getCurrentPosition());
	}

	public synchronized long getFilePointer() {
		return m_buffer.getCurrentPosition();
	}

	/**
	 * Block number used as the table key; e.g. positions 512 to 1023 map to 1.
	 */
	private Long keyForPosition(long pos) {
		long blockIndex = pos / BUFFER_SIZE;
		return new Long(blockIndex);
	}

	/**
	 * Looks first at the current buffer, then at the block table, then takes a recycled buffer
	 * from the pool; each path ends in moveTo, which records the use in the pool.
	 */
	public synchronized void seek(long pos) throws IOException {
		if (pos > m_length)
			throw new EOFException();

		// check current buffer first
		if (m_buffer.containsPosition(pos)) {
			m_buffer.moveTo(pos);
			return;
		}

		// check cache
		m_buffer = (Buffer) m_bufferTable.get(keyForPosition(pos));
		// A table hit serves the cached bytes, including unflushed writes, without rereading the
		// file.
		if (m_buffer != null) {
			m_buffer.moveTo(pos);
			return;
		}

		// find a buffer for reuse and initialize it
		m_buffer = (Buffer) m_bufferPool.getNextAvailable();
		m_buffer.moveTo(pos);
	}

	/**
	 * Flushes first so that buffered writes reach the file; afterwards the object cannot be used,
	 * as the file and table are dropped.
	 */
	public synchronized void close() throws IOException {
		flush();
		m_file.close();
		m_file = null;
		m_buffer = null;
		m_bufferTable = null;
	}
	
	private int calcNumBuffers() {
		// One buffer per 100 blocks of the current length; e.g. 1,024,000 bytes is 2000 blocks and
		// gives 20, while any length under 51,200 bytes gives 0.
		int size = (int)((m_length / BUFFER_SIZE) / 100);
		if (size >= 0) return size;
		return 1;
	}

	/**
	 * Drops every cached block, including uncommitted writes, and reloads the length from disk.
	 * The current buffer is then placed again at its position, or at the new end of the file.
	 */
	public synchronized void abort() {
		// Saved first because reset clears each buffer's start position.
		long pos = m_buffer.getCurrentPosition();
		Buffer[] buffers = getBuffers();
		for (int count = 0; count < buffers.length; ++count) {
			buffers[count].reset();
		}
		m_bufferTable.clear();
		try {
			m_length = m_file.length();
			// Clamped to the reloaded length; e.g. a cursor at 5000 in a file now 4096 bytes long
			// goes to 4096.
			m_buffer.moveTo(Math.max(0, Math.min(pos, m_length)));
		} catch (IOException e) {
			e.printStackTrace();
			// The IOException is rethrown unchecked, so callers see a RuntimeException carrying
			// only the message.
			throw new RuntimeException( e.getMessage() );
		}
	}

	/**
	 * Collects the dirty buffers in the table and sorts them by block start through compare, so
	 * flushing and logging both go in ascending file order.
	 */
	private Buffer[] scheduleWrites() {
		LinkedList dirty = new LinkedList();
		Buffer[] buffers = getBuffers();
		for (int count = 0; count < buffers.length; ++count) {
			Buffer buffer = buffers[count];
			if (buffer.isDirty()) {
				dirty.append(buffer);
			}
		}
		Buffer[] dirtyBuffers = new Buffer[dirty.size()];
		dirty.copyInto(dirtyBuffers);
		m_sorter.sort(dirtyBuffers);
		return dirtyBuffers;
	}

	public void commitTo(CommitManager log) throws IOException {
		Buffer[] buffers = scheduleWrites();
		for (int count = 0; count < buffers.length; ++count) {
			buffers[count].commitTo(log);
		}
	}

	/**
	 * Used by the manager when it does not replay the log, writing the dirty spans straight to the
	 * file.
	 */
	public void commitWrite() throws IOException {
		flush();
	}

	public void commitFailed() {
		abort();
	}

	/**
	 * Clears the dirty flags once the changes are on disk, so the buffers become reusable.
	 */
	public void commitSuccessful() {
		Buffer[] buffers = getBuffers();
		for (int count = 0; count < buffers.length; ++count) {
			buffers[count].setNotDirty();
		}
	}

	/**
	 * A log replay changed the file underneath the cache, so every block is dropped and the length
	 * is reloaded.
	 */
	public void commitRecovered() {
		abort();
	}

	/**
	 * After the ordered writes, the pool minimum is recomputed from the current length.
	 */
	public synchronized void flush() throws IOException {
		Buffer[] buffers = scheduleWrites();
		for (int i = 0; i < buffers.length; ++i) {
			buffers[i].flush();
		}
		Buffer[] allBuffers = getBuffers();
		for (int count = 0; count < allBuffers.length; ++count) {
		}
		m_bufferPool.setMinSize(calcNumBuffers());
	}

	/**
	 * Each pass copies what the current buffer holds, then seeks to its end to load the next
	 * block; e.g. with the cursor at 500 and 30 bytes asked, 12 come from the first block and 18
	 * from the block at 512.
	 */
	public synchronized int read(byte[] buf, int off, int len)
			throws IOException {
		int total = 0;
		while (len > 0) {
			int count = m_buffer.read(buf, off, len);
			total += count;
			// Only the end of the file ends a short read, so fewer bytes than requested may be
			// returned; at the end of a block the read goes on in the next one.
			if (count == len || m_buffer.getCurrentPosition() >= m_length) {
				break;
			}
			off += count;
			len -= count;
			seek(m_buffer.getEndPosition());
		}
		return total;
	}

	/**
	 * Fills the current block up to its array end, then seeks to the block end for the rest; e.g.
	 * 30 bytes at 500 put 12 bytes in one block and 18 in the next. Nothing reaches the file until
	 * flush or a commit.
	 */
	public synchronized void write(byte[] buf, int off, int len)
			throws IOException {
		while (len > 0) {
			int count = m_buffer.write(buf, off, len);
			// Updated before the seek, so that seeking to the new block end stays within the
			// length and is not rejected.
			if (m_buffer.getCurrentPosition() > m_length) {
				m_length = m_buffer.getCurrentPosition();
			}
			if (count == len) {
				break;
			}
			off += count;
			len -= count;
			seek(m_buffer.getEndPosition());
		}
	}

	public synchronized long length() throws IOException {
		return m_length;
	}

	private Buffer[] getBuffers() {
		Buffer[] buffers = new Buffer[m_bufferTable.size()];
		m_bufferTable.copyInto(buffers);
		return buffers;
	}

	/**
	 * Orders buffers by file start; anything other than two Buffers compares equal.
	 */
	public int compare(Object obj1, Object obj2) {
		try {
			Buffer a = (Buffer) obj1;
			Buffer b = (Buffer) obj2;
			long startA = a.getStartPosition();
			long startB = b.getStartPosition();

			if (startA == startB) {
				return 0;
			}
			return startA < startB ? -1 : 1;
		} catch (ClassCastException cc) {
			return 0;
		}
	}

	/**
	 * Block size in bytes; it is also the divisor for table keys, so it must match each buffer's
	 * array length.
	 */
	private static final int BUFFER_SIZE = 512;

	private static final boolean DEBUG = false;

	private RandomAccessFile m_file;

	private InputStream m_input;

	private OutputStream m_output;

	/**
	 * Buffer holding the file pointer; each read and write starts here.
	 */
	private Buffer m_buffer;

	private LRUPool m_bufferPool;

	/**
	 * Maps block number to the Buffer placed there; moveTo and abort keep it in step.
	 */
	private SuperHashtable m_bufferTable;

	private String m_filename;

	/**
	 * Logical length, including buffered writes not yet on disk, so it can exceed the physical
	 * file size.
	 */
	private long m_length;

	private Sorter m_sorter;
}
