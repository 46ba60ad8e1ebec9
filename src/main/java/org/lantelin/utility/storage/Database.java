/*
 * Combines one record data storage, one blob storage and a set of named index storages into a
 * single record store. Insert and remove keep every index in step by computing each index's key
 * from the record through its IndexMeta. Lookups and navigation resolve an index name to a
 * position, use the index storage at that position to map a key to a record id, and read that id
 * back from data storage. setMeta and setStorage must both run before any other call. Persistence
 * and commit calls reach every storage in the same order: data, then blobs, then each index.
 */
package org.lantelin.utility.storage;

import java.io.IOException;
import java.util.Hashtable;

import org.lantelin.utility.RWLock;

/**
 * This class aggregates a collection of storages and indices into
 * a database body.  Iteration is done through the
 * {@link org.lantelin.utility.storage.DatabaseNavigator} interface.  Closes
 * are passed on to the {@link org.lantelin.utility.storage.Storage}
 * interface.
 */
public class Database
implements Commitable
{

    /**
     * Created lazily by getLocker; no method in this class acquires it, so callers that want
     * read/write coordination must lock it themselves.
     */
    private RWLock m_lock;
    private RecordMeta m_recordMeta;
    private IndexMeta [] m_indexMetaList;
    /**
     * Maps each index name to its Integer position in m_indexMetaList, which is also its position
     * in m_indexStorages; an unknown name yields null, and the unboxing in the lookup methods then
     * throws NullPointerException.
     */
    private Hashtable m_indexByName;
    private Storage m_dataStorage;
    private Storage m_blobStorage;
    /**
     * Parallel to m_indexMetaList: entry i holds the keys computed by m_indexMetaList[i]. Loops
     * run over this array's length, so the meta list must be at least as long.
     */
    private StorageIndex [] m_indexStorages;
    protected void setMeta(RecordMeta recordMeta, IndexMeta [] indexMetaList) {
        m_recordMeta = recordMeta;
        // The array is copied, so later changes to the caller's array don't change the index set;
        // with a repeated name, the later position wins in m_indexByName.
        m_indexMetaList = new IndexMeta[indexMetaList.length];
        m_indexByName = new Hashtable();
        for ( int i = 0; i < indexMetaList.length; ++i ) {
            m_indexByName.put(indexMetaList[i].getName(),new Integer(i));
            m_indexMetaList[i] = indexMetaList[i];
        }
    }
    protected void setStorage(Storage dataStorage, Storage blobStorage, StorageIndex [] indexStorages)
    {
        m_dataStorage = dataStorage;
        m_blobStorage = blobStorage;
        m_indexStorages = indexStorages;
    }

    // RECORD
    //

    public synchronized Record getBlank()
    {
        // A blank record has no id yet, which is what insert requires, since it accepts only
        // records whose id is -1.
        return new Record(m_recordMeta, m_blobStorage, this);
    }

    public synchronized Record read(int recordId)
    throws IOException, StorageException
    {
        return new Record(m_recordMeta, recordId, m_dataStorage.get(recordId), m_blobStorage, this);
    }

    public synchronized void insert(Record record)
    throws IOException, StorageException
    {
        // An id of -1 marks a record not yet stored, so inserting an already stored record is
        // refused rather than creating a second copy.
        if ( record.getId() != -1 )
            throw new BadRecordIdException();
        // Blobs are written first, so getBytes is taken only after blob storage has been updated.
        record.writeBlobs();
        byte [] data = record.getBytes();
        int recordId = m_dataStorage.put(data);
        // The id comes from data storage and is then stored under each index key; for example, a
        // record put at id 7 is entered as its key mapped to 7 in every index.
        record.setId(recordId);
        for ( int i = 0; i < m_indexStorages.length; ++i )
        {
            String key = m_indexMetaList[i].computeKey(record);
            m_indexStorages[i].put(key, recordId);
        }
    }

    public synchronized void remove(Record record)
    throws IOException, StorageException
    {
        if ( record.getId() == -1 )
            throw new BadRecordIdException();
        record.deleteBlobs();
        int recordId = record.getId();
        m_dataStorage.remove(recordId);
        // Index keys are computed from the record as passed in, after its id has been reset to -1,
        // and each computed key is removed from its index.
        record.setId(-1);
        for ( int i = 0; i < m_indexStorages.length; ++i )
        {
            String key = m_indexMetaList[i].computeKey(record);
            m_indexStorages[i].remove(key);
        }
    }

    public synchronized void update(Record record)
    throws IOException, StorageException
    {
        if ( record.getId() == -1 )
            throw new BadRecordIdException();
        record.writeBlobs();
        // Rewrites the record's bytes in place under the same id; only blob and data storage are
        // written, and the index storages keep the keys they already hold.
        m_dataStorage.set(record.getId(), record.getBytes());
    }

    public synchronized boolean exists(String indexName, Record record)
    throws IOException, StorageException
    {
        int index = ((Integer)m_indexByName.get(indexName)).intValue();
        return exists(index, record);
    }

    public synchronized boolean exists(int index, Record record)
    throws IOException, StorageException
    {
        // The key is derived the same way insert derives it, so this asks whether a stored record
        // has equal key values.
        String key = m_indexMetaList[index].computeKey(record);
        return m_indexStorages[index].exists(key);
    }

    public synchronized boolean exists(String indexName, String key)
    throws IOException, StorageException
    {
        int index = ((Integer)m_indexByName.get(indexName)).intValue();
        return m_indexStorages[index].exists(key);
    }

    public synchronized boolean exists(int index, String key)
    throws IOException, StorageException
    {
        return m_indexStorages[index].exists(key);
    }

    public synchronized Record find(String indexName, String key)
    throws IOException, StorageException
    {
        int index = ((Integer)m_indexByName.get(indexName)).intValue();
        return find(index, key);
    }

    public synchronized Record find(int index, String key)
    throws IOException, StorageException
    {
        // The index maps the key to a record id, which read then loads from data storage; the
        // result for an absent key depends on the index storage's get.
        return read(m_indexStorages[index].get(key));
    }

    public synchronized Record find(String indexName, Record record)
    throws IOException, StorageException
    {
        int index = ((Integer)m_indexByName.get(indexName)).intValue();
        return find(index, record);
    }

    public synchronized Record find(int index, Record record)
    throws IOException, StorageException
    {
        String key = m_indexMetaList[index].computeKey(record);
        return read(m_indexStorages[index].get(key));
    }

    // NAVIGATION
    //
    private class DBNavigator
    implements DatabaseNavigator
    {
        private IndexNavigator m_nav;
        /**
         * Record read at the current position. It is refreshed only while the index navigator is
         * valid, so after the final next it keeps the last record read, and it stays null if the
         * navigator started invalid.
         */
        private Record m_record;

        DBNavigator(IndexNavigator nav)
        throws IOException, StorageException
        {
            m_nav = nav;
            if ( m_nav.isValid() )
                m_record = read(m_nav.getRecordId());
        }
        public synchronized Database getDatabase()
        { return Database.this; }
        public synchronized String getKey()
        throws IOException, StorageException
        { return m_nav.getKey(); }
        public synchronized Record getRecord()
        { return m_record; }
        public synchronized String getMinKey()
        { return m_nav.getMinKey(); }
        public synchronized boolean isValid()
        { return m_nav.isValid(); }
        /**
         * Advances the index first, then loads the record for the new position through the
         * enclosing Database's read, which takes the Database's lock as well as this navigator's.
         */
        public synchronized void next()
        throws IOException, StorageException
        { m_nav.next(); if ( m_nav.isValid() ) m_record = read(m_nav.getRecordId()); }
        public synchronized void close()
        { m_nav.close(); }
    }

    public synchronized DatabaseNavigator navigate(String indexName, String minKey)
    throws IOException, StorageException
    {
        int index = ((Integer)m_indexByName.get(indexName)).intValue();
        return navigate(index, minKey);
    }

    public synchronized DatabaseNavigator navigate(String indexName, Record record)
    throws IOException, StorageException
    {
        int index = ((Integer)m_indexByName.get(indexName)).intValue();
        return navigate(index, record);
    }

    public synchronized DatabaseNavigator navigate(int index, String minKey)
    throws IOException, StorageException
    {
        // Wraps the index navigator started at minKey, so each position also yields its Record.
        return new DBNavigator(m_indexStorages[index].navigate(minKey));
    }

    public synchronized DatabaseNavigator navigate(int index, Record record)
    throws IOException, StorageException
    {
        String key = m_indexMetaList[index].computeKey(record);
        return new DBNavigator(m_indexStorages[index].navigate(key));
    }

    // COORDINATION
    //

    public synchronized org.lantelin.utility.RWLock getLocker()
    {
        if(m_lock == null)
            m_lock = new org.lantelin.utility.RWLock();
        return m_lock;
    }

    // PERSISTENCE
    //

    public synchronized void close()
    {
        // Closes data, then blobs, then each index; sync, abort and the commit methods use the
        // same order.
        m_dataStorage.close();
        m_blobStorage.close();
        for ( int i = 0; i < m_indexStorages.length; ++i )
            m_indexStorages[i].close();
    }

    public synchronized void sync()
    throws IOException, StorageException
    {
        m_dataStorage.sync();
        m_blobStorage.sync();
        for ( int i = 0; i < m_indexStorages.length; ++i )
            m_indexStorages[i].sync();
    }

    public synchronized void abort()
    {
        m_dataStorage.abort();
        m_blobStorage.abort();
        for ( int i = 0; i < m_indexStorages.length; ++i )
            m_indexStorages[i].abort();
    }

    // COMMITABLE INTERFACE
    //

    public void commitTo(CommitManager cm)
    throws IOException
    {
        // Every storage takes part in the same commit managed by cm. Unlike the other public
        // methods, the commit methods are not synchronized on the Database.
        m_dataStorage.commitTo(cm);
        m_blobStorage.commitTo(cm);
        for ( int i = 0; i < m_indexStorages.length; ++i )
            m_indexStorages[i].commitTo(cm);
    }

    public void commitWrite()
    throws IOException
    {
        m_dataStorage.commitWrite();
        m_blobStorage.commitWrite();
        for ( int i = 0; i < m_indexStorages.length; ++i )
            m_indexStorages[i].commitWrite();
    }

    public void commitFailed()
    {
        m_dataStorage.commitFailed();
        m_blobStorage.commitFailed();
        for ( int i = 0; i < m_indexStorages.length; ++i )
            m_indexStorages[i].commitFailed();
    }

    public void commitSuccessful()
    {
        m_dataStorage.commitSuccessful();
        m_blobStorage.commitSuccessful();
        for ( int i = 0; i < m_indexStorages.length; ++i )
            m_indexStorages[i].commitSuccessful();
    }

    public void commitRecovered()
    {
        m_dataStorage.commitRecovered();
        m_blobStorage.commitRecovered();
        for ( int i = 0; i < m_indexStorages.length; ++i )
            m_indexStorages[i].commitRecovered();
    }

}
