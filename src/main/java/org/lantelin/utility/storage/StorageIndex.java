/*
 * Declares the index contract mapping string keys to int record ids. put rejects a key already
 * present, get, remove and update fail on a missing key, and navigate begins a traversal at a
 * given key.
 */
package org.lantelin.utility.storage;

import java.io.IOException;

public interface StorageIndex extends Commitable {

	int getKeyLength();

	void close();

	void sync() throws IOException, StorageException;

	void abort();

	void put(String key, int value) throws IOException, StorageException, DuplicateKeyException;

	boolean exists(String key) throws IOException, StorageException;

	int get(String key) throws IOException, StorageException, UnknownKeyException;

	int remove(String key) throws IOException, StorageException, UnknownKeyException;

	void update(String key, int newvalue) throws IOException, StorageException, UnknownKeyException;

	IndexNavigator navigate(String to) throws IOException, StorageException;
}
