/*
 * Declares the record store contract: records addressed by int id that can be reserved or added
 * with put, overwritten, read whole or into a caller's buffer, removed and released. Stores also
 * sync, abort and close, and take part in commits through Commitable.
 */
package org.lantelin.utility.storage;

import java.io.IOException;

public interface Storage extends Commitable {

	/**
	 * getRecordLength returns VARIABLE when records have no fixed size, as VariableStorage does.
	 */
	public static final int		VARIABLE		= -1;
	public static final int		NULL			= -1;

	int getRecordLength();

	void close();

	void sync() throws IOException, StorageException;

	void abort();

	int reserve() throws IOException, StorageException, OutOfSpaceException;

	int nextRecord(int previous) throws IOException, StorageException;

	void release(int record_id) throws IOException, StorageException, BadRecordIdException;

	int put(byte[] data) throws IOException, StorageException, OutOfSpaceException;

	void set(int record_id, byte[] data) throws IOException, StorageException, BadRecordIdException;

	byte[] get(int record_id) throws IOException, StorageException, BadRecordIdException;

	void get(int record_id, byte[] data) throws IOException, StorageException, BadRecordIdException;

	byte[] remove(int record_id) throws IOException, StorageException, BadRecordIdException;

	void remove(int record_id, byte[] data) throws IOException, StorageException, BadRecordIdException;
}
