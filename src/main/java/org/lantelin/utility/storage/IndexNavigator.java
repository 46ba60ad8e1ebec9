package org.lantelin.utility.storage;

import java.io.IOException;

/*
 * A navigator is used to traverse records in an index in sequential order.
 */
public interface IndexNavigator {

    /*
     * Return the index over which this navigator traverses.
     */
    public StorageIndex getIndex();

    /*
     * Return the next key that is to be iterated over.
     */
    public String getKey() throws IOException, StorageException;

    /*
     * Return the id of the next record to be retrieved.
     */
    public int getRecordId() throws IOException, StorageException;

    /*
     * Return the beginning of the range that is to be queried.
     */
    public String getMinKey();

    /*
     * Return true if this key is valid and false if it is past the end of the range.
     */
    public boolean isValid();

    /*
     * Advance to the next entry in the navigator.
     */
    public void next() throws IOException, StorageException;

    /*
     * Close the navigator.
     */
    public void close();
}
