/*
 * A StorageException subtype with no members, told apart only by its type.
 */
package org.lantelin.utility.storage;

public class InvalidRecordLengthException extends StorageException {
}
