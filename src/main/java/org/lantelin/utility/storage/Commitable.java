/*
 * Callbacks a CommitManager makes on each participant to log, write and settle its pending
 * changes.
 */
package org.lantelin.utility.storage;

import java.io.IOException;

public interface Commitable {

	void commitTo(CommitManager log) throws IOException;

	void commitWrite() throws IOException;

	void commitFailed();

	void commitRecovered();

	void commitSuccessful();
}
