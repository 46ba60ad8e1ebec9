package org.lantelin.utility.storage;

/**
 * thrown when the record id is out of bounds or unassigned
 */
public class BadRecordIdException extends StorageException 
{
}
