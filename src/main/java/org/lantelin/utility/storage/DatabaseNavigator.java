package org.lantelin.utility.storage;

import java.io.IOException;

/**
 * The DatabaseNavigator walks an {@link org.lantelin.utility.storage.IndexNavigator} and returns
 * Record as well as key information.  DatabaseNavigators are returned by
 * instances of {@link org.lantelin.utility.storage.Database}.
 *
 * @see org.lantelin.utility.storage.IndexNavigator
 */

public
interface DatabaseNavigator
{

    // RETURN: Database
    /**
     * returns the {@link org.lantelin.utility.storage.Database} associated with this navigator.
     */

    public Database getDatabase();

    // RETURN: KEY
    /**
     * returns the key to the record.
     */

    public String getKey()
    throws IOException, StorageException;

    // RETURN: RECORD
    /**
     * returns the {@link org.lantelin.utility.storage.Record} that this navigator references.
     */

    public Record getRecord();

    // RETURN: KEY - MIN
    /**
     * returns the MIN key.
     */

    public String getMinKey();

    // VALID: NAV
    /**
     * returns true if the navigator currently references a record.
     */

    public
    boolean isValid();

    // NEXT: RECORD
    /**
     * advance to the next record in the index.
     */

    public
    void next()
    throws IOException, StorageException;

    // CLOSE: NAV
    /**
     * close the index navigator.
     */

    public
    void close();

}
