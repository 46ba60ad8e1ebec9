/*
 * Coordinates a logged commit across registered Commitables: callers register with addCommitable,
 * call initialize once, then call precommit and commit for each transaction. precommit has each
 * participant append entries (marker, file name, offset, length, bytes) to the log file, closed by
 * an end marker and a CRC over all entry bytes. commit then writes the changes, either through
 * each participant or, when the storage.always_apply_log property is set, by replaying the log,
 * and tells each participant whether it succeeded or failed. initialize replays a valid log left
 * by an earlier run and deletes an invalid one.
 */
package org.lantelin.utility.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.lantelin.utility.CrcCalc;
import org.lantelin.utility.SuperVector;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.MessagePriority;

public class CommitManager {

	/**
	 * Only records the log path; nothing is read or written until initialize.
	 */
	public CommitManager(String dir, String name) {
		m_file = new File(dir, name);
		m_commitables = null;
		m_scratch = new SuperVector();
		m_test_log = (System.getProperties().getProperty(
				"storage.always_apply_log") != null);
		if (m_test_log) {
			Logger.s().logSilently(MessagePriority.LOG_INFO,
					"using log for commit");
		} else {
			Logger.s().logSilently(MessagePriority.LOG_INFO,
					"using standard commit logic");
		}
	}

	public synchronized void addCommitable(Commitable commitable) {
		m_scratch.addElement(commitable);
	}

	/**
	 * Every addCommitable call must come first, because the list is copied here and the scratch
	 * vector is dropped.
	 */
	public synchronized void initialize() throws IOException {
		m_commitables = new Commitable[m_scratch.size()];
		m_scratch.copyInto(m_commitables);
		m_scratch = null;

		//	check for recovery
		if (m_file.exists()) {

			// A log that passes its CRC check was written completely, so its writes are replayed
			// and each participant reloads its cache.
			if (logFileIsValid()) {
				Logger.s().logSilently(MessagePriority.LOG_NOTICE,
						"recovering previous commit log");

				//	recover
				applyLogFile();

				//	notify
				for (int count = 0; count < m_commitables.length; ++count) {
					m_commitables[count].commitRecovered();
				}
			} else {
				Logger.s().logSilently(MessagePriority.LOG_WARNING,
						"ignoring corrupt commit log");
				m_file.delete();
			}
		}
	}

	/**
	 * Valid only inside precommit, while m_logOutput is open; the running CRC covers the data
	 * bytes, not the headers.
	 */
	public synchronized void addCommitEntry(String filename, long position,
			byte[] data, int start, int length) throws IOException {
		m_logOutput.writeInt(NEW_ENTRY);
		m_logOutput.writeUTF(filename);
		m_logOutput.writeLong(position);
		m_logOutput.writeInt(length);
		m_logOutput.write(data, start, length);
		m_crc = CrcCalc.crc32(data, start, length, m_crc);
	}

	/**
	 * Reads the whole log without applying it; a truncation, a wrong marker, a CRC mismatch or any
	 * read error makes it invalid.
	 */
	private boolean logFileIsValid() {
		try {
			//	compute the CRC
			int crc = 0;
			DataInputStream in = new DataInputStream(new BufferedInputStream(
					new FileInputStream(m_file)));
			try {

				int sectionMarker = in.readInt();

				while (sectionMarker == NEW_ENTRY) {
					in.readUTF();
					in.readLong();
					int length = in.readInt();
					byte[] data = new byte[length];
					in.readFully(data);
					crc = CrcCalc.crc32(data, crc);
					sectionMarker = in.readInt();
				}

				int fileCrc = in.readInt();
				return (sectionMarker == END_OF_LOG && fileCrc == crc);

			} finally {
				in.close();
			}
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Reopens the target file only when the name changes, so consecutive entries for one file
	 * share a handle; the log is deleted only after the end marker and CRC match.
	 */
	private void applyLogFile() throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream(m_file)));
		int crc = 0;
		RandomAccessFile outFile = null;
		String currentFilename = null;
		try {
			int sectionMarker = in.readInt();

			while (sectionMarker == NEW_ENTRY) {
				String filename = in.readUTF();
				long position = in.readLong();
				int length = in.readInt();
				byte[] data = new byte[length];
				in.readFully(data);
				crc = CrcCalc.crc32(data, crc);

				//	open new file?
				if (outFile == null || !currentFilename.equals(filename)) {

					if (outFile != null) {
						outFile.close();
					}

					outFile = new RandomAccessFile(filename, "rw");
					currentFilename = filename;
				}

				outFile.seek(position);
				outFile.write(data);

				sectionMarker = in.readInt();
			}

			int fileCrc = in.readInt();
			if (sectionMarker != END_OF_LOG || fileCrc != crc) {
				throw new IOException("log file corrupted");
			}

		} finally {
			in.close();
			if (outFile != null) {
				outFile.close();
			}
		}

		//	delete apply log
		m_file.delete();
	}

	private void applyWrites() throws IOException {
		if (!m_test_log) {
			// perform normal writes
			for (int count = 0; count < m_commitables.length; ++count) {
				m_commitables[count].commitWrite();
			}
		} else {
			// use the log
			applyLogFile();
		}
	}

	/**
	 * On a write error the partial log is deleted, so no incomplete log remains on disk.
	 */
	public synchronized void precommit() throws IOException {
		try {
			//	create log file
			m_logOutput = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(m_file)));

			//	write log file
			try {
				m_crc = 0;

				for (int count = 0; count < m_commitables.length; ++count) {
					m_commitables[count].commitTo(this);
				}
				m_logOutput.writeInt(END_OF_LOG);
				m_logOutput.writeInt(m_crc);

			} finally {
				m_logOutput.flush();
				m_logOutput.close();
				m_logOutput = null;
			}
		} catch (IOException ioe) {
			m_file.delete();
			throw ioe;
		}
	}

	/**
	 * The log is deleted only after each participant hears of success; if writing fails, the log
	 * stays on disk and the next initialize can replay it.
	 */
	public synchronized void commit() throws IOException {
		try {
			applyWrites();
		} catch (IOException ioe) {
			for (int count = 0; count < m_commitables.length; ++count) {
				m_commitables[count].commitFailed();
			}
			throw ioe;
		}

		//	all successful
		for (int count = 0; count < m_commitables.length; ++count) {
			m_commitables[count].commitSuccessful();
		}
		m_file.delete();
	}

	/**
	 * Returns null until initSingleton has been called.
	 */
	public synchronized static CommitManager s() {
		return instance;
	}

	public synchronized static CommitManager initSingleton(String dir,
			String name) {
		instance = new CommitManager(dir, name);
		return instance;
	}

	public synchronized static void destroySingleton() {
		instance = null;
	}

	private File m_file;

	private Commitable[] m_commitables;

	private SuperVector m_scratch;

	private DataOutputStream m_logOutput;

	private int m_crc;

	private boolean m_test_log = false;

	private static CommitManager instance;

	private static final boolean DEBUG = false;

	/**
	 * Entry marker; reading any other int ends the entry loop, and the value is then checked
	 * against END_OF_LOG.
	 */
	private static final int NEW_ENTRY = 0x41414141;

	private static final int END_OF_LOG = 0x5A5A5A5A;

	public static final String DEFAULT_FILENAME = "commit.dat";

}
