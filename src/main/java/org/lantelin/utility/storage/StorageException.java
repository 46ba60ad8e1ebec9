/*
 * Checked storage failure; being an IOException, I/O handlers catch it too.
 */
package org.lantelin.utility.storage;

import java.io.IOException;

public class StorageException extends IOException {

	public StorageException() {
		super();
	}

	public StorageException(String message) {
		super(message);
	}

}
