/*
 * Hands out independent counters keyed by a name of up to 24 characters, each stored as one row of
 * a single-table database indexed by name. next(name) returns the stored number and saves it plus
 * one, so a name yields 0, 1, 2 and so on. Commit, sync, abort and close calls go straight to the
 * database. One shared instance is created by initSingleton, read by s() and closed by
 * destroySingleton; s() returns null before the first or after the last of these.
 */
package org.lantelin.utility.storage;

import java.io.IOException;

public class Sequence implements Commitable {
	private Database		m_db;

	private static Sequence	instance;

	private static final int	MAX_NAME_LENGTH		= 24;

	private static final String	COL_Name			= "Name";
	private static final String	COL_Number			= "Number";

	private static final String	NDX_ByName			= "ByName";

	public Sequence(String dir, String name) throws IOException, StorageException {
		FieldMeta[] dfields = new FieldMeta[] { new FieldMeta(COL_Name, MAX_NAME_LENGTH, FieldMeta.TYPE_STRING),
				new FieldMeta(COL_Number, FieldMeta.TYPE_LONG), };

		final RecordMeta dmeta = new RecordMeta(dfields);
		IndexMeta[] indexes = new IndexMeta[] { new IndexMeta(NDX_ByName, dmeta, new String[] { COL_Name }), };
		m_db = new SimpleDatabase(dmeta, indexes, dir, name);
	}

	// Commitable interfaces

	public void commitTo(CommitManager manager) throws IOException {
		m_db.commitTo(manager);
	}

	public void commitWrite() throws IOException {
		m_db.commitWrite();
	}

	public void commitFailed() {
		m_db.commitFailed();
	}

	public void commitSuccessful() {
		m_db.commitSuccessful();
	}

	public void commitRecovered() {
		m_db.commitRecovered();
	}

	public synchronized void sync() throws IOException, StorageException {
		m_db.sync();
	}

	public synchronized void abort() {
		m_db.abort();
	}

	public synchronized void close() {
		m_db.close();
	}

	// sequence methods

	public synchronized long next(String name) throws IOException, StorageException {
		// The blank record serves both as the lookup key and, if the name is absent, as the new
		// row to insert.
		Record scratch = m_db.getBlank();
		scratch.setString(COL_Name, name);
		try {
			Record entry = m_db.find(NDX_ByName, scratch);
			long r = entry.getLong(COL_Number);
			entry.setLong(COL_Number, r + 1);
			m_db.update(entry);
			return r;
		}
		catch (UnknownKeyException ex) {
			// A first use stores 1 and returns 0, so the next call on the same name finds the row
			// and returns 1.
			scratch.setLong(COL_Number, 1);
			m_db.insert(scratch);
			return 0;
		}
	}

	// singleton management

	public synchronized static Sequence initSingleton(String dir, String name) throws IOException, StorageException {
		if (instance != null) {
			throw new RuntimeException("singleton already initialized");
		}
		instance = new Sequence(dir, name);
		return instance;
	}

	public synchronized static void destroySingleton() {
		if (instance == null) {
			throw new RuntimeException("no singleton to destroy");
		}
		instance.close();
		instance = null;
	}

	public synchronized static Sequence s() {
		return instance;
	}
}
