package org.lantelin.apps.clnews.repository;

import java.io.IOException;
import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.DateUtils;
import org.lantelin.coffee_server.services.nntp.pub.User;
import org.lantelin.utility.SuperVector;
import org.lantelin.utility.storage.CommitManager;
import org.lantelin.utility.storage.Database;
import org.lantelin.utility.storage.DatabaseNavigator;
import org.lantelin.utility.storage.Record;
import org.lantelin.utility.storage.Schema;
import org.lantelin.utility.storage.SimpleDatabase;
import org.lantelin.utility.storage.StorageException;
import org.lantelin.utility.storage.UnknownKeyException;

/**
 * Newsgroup database.
 *
 * Maintains the newsgroup database using the Database class.
 */
public class DBGroups {
    /**
     * Constructor.
     *
     * Initialises the data structures to manage the newsgroups
     *
     * @param sPath
     *            The location in which the data files are created
     * @param archive
     *            The FileArchive object to use to create FileNewsGroup objects
     * @param schema
     *            The schema object
     * @param commitManager
     *            The CommitManager in which this DB should register itself
     */
    public DBGroups( String sPath, FileArchive archive, Schema schema, CommitManager commitManager )
            throws IOException, StorageException {
        // Each group table is a SimpleDatabase named "groups" under sPath, built from the shared
        // schema, so column and index names below must match that schema.
        m_db = new SimpleDatabase( schema, sPath, DB_NAME );
        // The database is registered with the commit manager before any use, so its changes are
        // flushed or rolled back with the other registered databases.
        commitManager.addCommitable( m_db );
        m_archive = archive;
    }

    /**
     * Inner class to hold newsgroup counters
     */
    public static class GroupCounters {
        /**
         * Next article number to hand out in the group. createGroup starts it at 1.
         */
        public long nextIndex;
        /**
         * Lowest article number still held in the group. createGroup starts it at 0.
         */
        public long lowIndex;
        /**
         * Highest article number held in the group. createGroup starts it at 0.
         */
        public long highIndex;
        /**
         * Number of articles held. createGroup starts it at 0, so a new group reads next=1, low=0,
         * high=0, count=0.
         */
        public long count;

        /**
         * Copies the four counter columns out of a group record. The fields are public and not
         * checked against each other here.
         */
        GroupCounters( Record r ) throws StorageException {
            nextIndex = r.getLong( COL_NextNum );
            lowIndex = r.getLong( COL_LowNum );
            highIndex = r.getLong( COL_HighNum );
            count = r.getLong( COL_MsgCount );
        }

        /**
         * Writes the counters back into the given record only. Nothing is persisted until the
         * caller passes the record to update.
         */
        void store( Record r ) throws StorageException {
            r.setLong( COL_NextNum, nextIndex );
            r.setLong( COL_LowNum, lowIndex );
            r.setLong( COL_HighNum, highIndex );
            r.setLong( COL_MsgCount, count );
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // NEWSGROUP METHODS
    // //////////////////////////////////////////////////////////////////////
    /**
     * Load a group.
     *
     * Loads a FileNewsgroup object from a database Record object.
     *
     * @param r Record to load the FileNewsgroup from.
     * @return Newly created group.
     */
    private FileNewsGroup loadGroup( Record r ) throws IOException, StorageException, CoffeeServiceException {
        // The date column is stored as a string and converted back through DateUtils, so it must
        // stay in the format that DateUtils.now writes.
        return new FileNewsGroup( r.getString( COL_Name ), r.getLong( COL_DBKey ), DateUtils.stringToDate( r
                .getString( COL_Date ) ), m_archive );
    }

    /**
     * Load Counters.
     *
     * Loads group counters for a specified group.
     *
     * @param lDBKey
     *            Unique key of group.
     */
    public GroupCounters loadGroupCounters( long lDBKey ) throws CoffeeServiceException {
        // A missing key is not caught apart from other StorageExceptions here, so any lookup
        // failure comes out as a CoffeeServiceException.
        try {
            return new GroupCounters( findGroupRecord( lDBKey ) );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Load Description.
     *
     * Loads group description field.
     *
     * @param lDBKey
     *            Unique key of group.
     * @return Description of group.
     */
    public String loadGroupDescription( long lDBKey ) throws CoffeeServiceException {
        try {
            return findGroupRecord( lDBKey ).getString( COL_Description );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Load Email Address.
     *
     * Loads group email address field.
     *
     * @param lDBKey
     *            Unique key of group.
     * @return Email address of group.
     */
    public String loadGroupEmailAddress( long lDBKey ) throws CoffeeServiceException {
        try {
            return findGroupRecord( lDBKey ).getString( COL_Email );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Store Counters.
     *
     * Stores FileNewsGroup counters.
     *
     * @param counters
     *            FileNewsgroup counters.
     * @param lDBKey
     *            Newsgroup key.
     */
    public void storeGroupCounters( GroupCounters counters, long lDBKey ) throws CoffeeServiceException {
        try {
            // The record is re-read by key so that columns other than the counters keep their
            // stored values when the whole record is updated.
            Record r = findGroupRecord( lDBKey );
            counters.store( r );
            // Nothing reaches storage without this update; changing the Record alone has no
            // lasting effect.
            m_db.update( r );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Load Group.
     *
     * Loads a FileNewsGroup object using its name.
     *
     * @param sName
     *            Name of group.
     * @return Newsgroup or null if invalid group name.
     */
    public FileNewsGroup loadGroup( String sName ) throws CoffeeServiceException {
        try {
            // This is the only group lookup that maps an unknown key to null. The lookups by key
            // throw instead.
            return loadGroup( findGroupRecord( sName ) );
        } catch ( UnknownKeyException e ) {
            // An unknown name means no such group, so null is returned to the caller rather than
            // an exception.
            return null;
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Load Group.
     *
     * Loads a FileNewsGroup object using its DBKey value.
     *
     * @param lDBKey
     *            Newsgroup key.
     * @return Newsgroup.
     */
    public FileNewsGroup loadGroup( long lDBKey ) throws CoffeeServiceException {
        try {
            return loadGroup( findGroupRecord( lDBKey ) );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Find Newsgroup Record.
     *
     * Internal function designed to translate from a newsgroup name to the
     * Record object containing the relevant information for that newsgroup.
     */
    private Record findGroupRecord( String sName ) throws IOException, StorageException, CoffeeServiceException {
        // A blank record serves as the search key; only the name column is filled, and it is
        // matched through the ByName index.
        Record key = m_db.getBlank();
        key.setString( COL_Name, sName );
        return m_db.find( NDX_ByName, key );
    }

    /**
     * Find Newsgroup Record.
     *
     * Internal function designed to translate from a newsgroup key to the
     * Record object containing the relevant information for that newsgroup.
     */
    private Record findGroupRecord( long lDBKey ) throws IOException, StorageException, CoffeeServiceException {
        // Same lookup as by name, but through the ByKey index with only the key column set.
        Record key = m_db.getBlank();
        key.setLong( COL_DBKey, lDBKey );
        return m_db.find( NDX_ByKey, key );
    }

    /**
     * Create Newsgroup.
     *
     * Create a new newsgroup.
     *
     * @param user
     *            User who created the newsgroup.
     * @param sName
     *            Name of newsgroup.
     * @param sEmail
     *            Email address of newsgroup.
     * @param sDesc
     *            Description of newsgroup.
     * @return The FileNewsGroup object for the newsgroup that is created.
     */
    public FileNewsGroup createGroup( User user, String sName, String sEmail, String sDesc )
            throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setString( COL_Name, sName );
            r.setString( COL_Email, sEmail );
            r.setString( COL_Description, sDesc );
            // The creation time is stored as the string from DateUtils.now, the same form that
            // loadGroup parses back.
            r.setString( COL_Date, DateUtils.now() );
            // Article numbering starts at 1, while low and high are 0, which marks the group as
            // empty.
            r.setLong( COL_NextNum, 1 );
            r.setLong( COL_LowNum, 0 );
            r.setLong( COL_HighNum, 0 );
            r.setLong( COL_MsgCount, 0 );
            // The group key is taken from the archive sequence named "groups". This call uses up a
            // number even if the insert below fails.
            r.setLong( COL_DBKey, m_archive.nextInSequence( SEQ_NAME ) );

            // Nothing here checks whether the name is already used before the insert.
            m_db.insert( r );
            // The group object is built from the record just inserted, so it carries the same key
            // and date that were stored.
            return loadGroup( r );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Change Newsgroup Attributes.
     *
     * Change the editable attributes of a newsgroup, ie: email address and
     * description.
     *
     * @param lDBKey
     *            Unique key of group.
     * @param sEmail
     *            Email address of group.
     * @param sDescription
     *            Description of group.
     */
    public void changeGroupAttributes( long lDBKey, String sEmail, String sDescription ) throws CoffeeServiceException {
        try {
            // Only email and description change. Name, date, key and counters keep the values read
            // back from storage.
            Record r = findGroupRecord( lDBKey );
            r.setString( COL_Email, sEmail );
            r.setString( COL_Description, sDescription );

            m_db.update( r );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Remove Group.
     *
     * Removes a newsgroup from the metabase (note that the messages remain in
     * the message base).
     *
     * @param group
     *            Group to remove.
     */
    public void removeGroup( FileNewsGroup group ) throws CoffeeServiceException {
        try {
            // The record is looked up again by key from the group object before it is removed.
            // Post and message records are not touched here.
            Record r = findGroupRecord( group.getKey() );
            m_db.remove( r );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Load Groups.
     *
     * Returns an array of newgroups that the system maintains. Note that no
     * security is implemented at this point so all newsgroups are returned.
     *
     * @return Array of newsgroup objects in the system.
     */
    public FileNewsGroup[] loadGroups() throws CoffeeServiceException {
        try {
            Record key = m_db.getBlank();
            // An empty name is the smallest string key, so the navigator starts at the first group
            // in name order.
            key.setString( COL_Name, "" );

            // The vector starts with room for 1000 groups; the second argument is passed to
            // SuperVector as given.
            Vector vOut = new SuperVector( 1000, 0 );
            DatabaseNavigator nav = m_db.navigate( NDX_ByName, key );
            try {
                // Every group is read until the index runs out. The result is in name order and
                // has no upper limit.
                while ( nav.isValid() ) {
                    Record r = nav.getRecord();
                    vOut.addElement( loadGroup( r ) );
                    nav.next();
                }
                return FileNewsGroup.toArray( vOut );
            } finally {
                // The navigator is closed in the finally block, so it is released even if loading
                // a group throws partway through.
                nav.close();
            }
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // COMMIT METHODS
    // //////////////////////////////////////////////////////////////////////
    /**
     * Flush the database to storage.
     */
    public void sync() throws IOException, StorageException {
        // Flushes only this database; the commit manager is expected to coordinate syncing across
        // databases.
        m_db.sync();
    }

    /**
     * Abort the entire transaction.
     */
    public void abort() {
        // Discards this database's uncommitted changes.
        m_db.abort();
    }

    // //////////////////////////////////////////////////////////////////////
    // PRIVATE MEMBERS
    // //////////////////////////////////////////////////////////////////////
    private FileArchive m_archive; // The FileArchive used to create groups
    // and sequence numbers.
    private Database m_db; /* The database that is used to store the group
     * information. */

    /** Group database column names. */
    private static final String COL_DBKey = "DBKey";
    private static final String COL_Name = "Name";
    private static final String COL_Email = "Email";
    private static final String COL_Description = "Desc";
    private static final String COL_Date = "Date";
    private static final String COL_NextNum = "NextNum";
    private static final String COL_LowNum = "LowNum";
    private static final String COL_HighNum = "HighNum";
    private static final String COL_MsgCount = "MsgCount";

    private static final String NDX_ByName = "ByName";
    private static final String NDX_ByDate = "ByDate";
    private static final String NDX_ByKey = "ByKey";

    private static final String DB_NAME = "groups";
    private static final String SEQ_NAME = "groups";
}
