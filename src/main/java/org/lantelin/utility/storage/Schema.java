/*
 * Supplies the record layout and index descriptions for a database named by a string.
 */
package org.lantelin.utility.storage;

import java.io.IOException;

public interface Schema
{
    public RecordMeta getRecordMetaFor(String name) throws StorageException, IOException;
    public IndexMeta[] getIndexMetaFor(String name, RecordMeta meta) throws StorageException, IOException;
}
