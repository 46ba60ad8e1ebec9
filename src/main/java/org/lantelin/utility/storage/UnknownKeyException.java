/*
 * Thrown for a key the index lacks; Sequence.next uses it to detect a first use.
 */
package org.lantelin.utility.storage;

public class UnknownKeyException extends StorageException {

	public UnknownKeyException(String message) {
		super(message);
	}

}
