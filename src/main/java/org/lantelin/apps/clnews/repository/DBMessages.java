package org.lantelin.apps.clnews.repository;

import java.io.IOException;
import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.DateUtils;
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
 * Message database class
 *
 * This class maintains an interface to the central message database.
 */
public class DBMessages {
    /**
     * Constructor
     *
     * @param sPath
     *            The location at which the data files are created
     * @param archive
     *            The FileArchive object to use when creating messages
     * @param schema
     *            The schema object
     * @param commitManager
     *            The CommitManager in which this DB should register itself
     */
    public DBMessages( String sPath, FileArchive archive, Schema schema, CommitManager commitManager )
            throws IOException, StorageException {
        // Message table named "messages" under sPath, built from the shared schema and registered
        // below for commit and abort.
        m_db = new SimpleDatabase( schema, sPath, DB_NAME );
        commitManager.addCommitable( m_db );
        m_archive = archive;
    }

    // //////////////////////////////////////////////////////////////////////
    // MESSAGE METHODS
    // //////////////////////////////////////////////////////////////////////
    /**
     * Insert Message
     *
     * Inserts a FileMessage into the message database.
     *
     * @param message
     *            Message to insert.
     */
    public void insertMessage( FileMessage message ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            // The message ID and the message number are both indexed, through ById and ByNumber,
            // so either can be used to find the message.
            r.setString( COL_MessageID, message.messageId() );
            r.setLong( COL_MessageNum, message.getNumber() );
            // New messages start with no references. DBPosts.postMessage adds one for each post,
            // and removeMessageRef deletes the message once the count drops to zero or below.
            r.setLong( COL_RefCount, 0 );
            // The date string feeds the ByDate index, which is ordered by string comparison. The
            // range queries below rely on that order matching time order.
            r.setString( COL_Date, DateUtils.dateToString( message.getDate() ) );
            r.setBlob( COL_Header, message.getHeaderAsString() );
            r.setBlob( COL_Body, message.getBodyAsString() );
            r.setBlob( COL_Overview, message.messageOverview() );

            m_db.insert( r );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Message Exists
     *
     * Returns true if the specified message exists in the message database.
     *
     * @param strMsgID
     *            Message ID of message.
     */
    public boolean messageExists( String strMsgID ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setString( COL_MessageID, strMsgID );

            // Uses the ById index only to check for presence; the record is not loaded.
            return m_db.exists( NDX_ById, r );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Load Message
     *
     * Loads a message by its messageid.
     */
    public FileMessage loadMessage( String strMessageID ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setString( COL_MessageID, strMessageID );

            try {
                // Only the number and ID are put into the message object; header and body stay in
                // storage and are read later through loadMessageHeader and loadMessageBody.
                return readMessageFromRecord( m_db.find( NDX_ById, r ) );
            } catch ( UnknownKeyException uke ) {
                return null;
            }
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Load Message
     *
     * Loads a message from a number.
     */
    public FileMessage loadMessage( Long lNumber ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            // lNumber is unboxed, so a null argument throws here before any lookup.
            r.setLong( COL_MessageNum, lNumber.longValue() );

            try {
                return readMessageFromRecord( m_db.find( NDX_ByNumber, r ) );
            } catch ( UnknownKeyException uke ) {
                return null;
            }
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Remove Message Reference
     *
     * Decrements a message's reference count.
     */
    public void removeMessageRef( long lMessageNum ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setLong( COL_MessageNum, lMessageNum );

            try {
                r = m_db.find( NDX_ByNumber, r );

                // The count is decremented on the stored value; a message posted to two groups
                // goes 2 to 1 (updated) and then 1 to 0 (removed).
                long lRefCount = r.getLong( COL_RefCount ) - 1;
                r.setLong( COL_RefCount, lRefCount );

                // Using <= rather than == also removes records whose count was already zero or
                // negative, for example a message that was never posted.
                if ( lRefCount <= 0 ) {
                    m_db.remove( r );
                } else {
                    m_db.update( r );
                }
            } catch ( UnknownKeyException uke ) {
            }
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Add Message Reference.
     *
     * Increments the reference count of the specified message.
     *
     * @param lMessageNum
     *            Message to add record for.
     */
    public void addMessageRef( long lMessageNum ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setLong( COL_MessageNum, lMessageNum );

            try {
                // A missing message is ignored silently, so the post record may exist without a
                // matching reference.
                r = m_db.find( NDX_ByNumber, r );
                long lRefCount = r.getLong( COL_RefCount ) + 1;
                r.setLong( COL_RefCount, lRefCount );
                m_db.update( r );
            } catch ( UnknownKeyException e ) {
            }
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Load Message Overview
     *
     * Loads an overview string for the specified number.
     *
     * @return Encoded overview string
     */
    public String loadMessageOverview( Long lNum ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setLong( COL_MessageNum, lNum.longValue() );

            try {
                // Returns null for an unknown number, while loadMessageBlob throws for the same
                // case.
                return m_db.find( NDX_ByNumber, r ).getBlobAsString( COL_Overview );
            } catch ( UnknownKeyException e ) {
                return null;
            }
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Remove Message.
     *
     * Removes the specified message.
     *
     * @param message
     *            Message to remove.
     */
    public void removeMessage( FileMessage message ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            // The message is looked up by number and removed directly, whatever its reference
            // count; posts that point to it are left alone.
            r.setLong( COL_MessageNum, message.getNumber() );

            try {
                r = m_db.find( NDX_ByNumber, r );
                m_db.remove( r );
            } catch ( UnknownKeyException uke ) {
            }
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Load Blob.
     *
     * Loads an arbitrary blob field by its message number.
     *
     * @param lMessageNum
     *            Number of the message.
     * @param sColumn
     *            Blob column to load.
     */
    private String loadMessageBlob( long lMessageNum, String sColumn ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setLong( COL_MessageNum, lMessageNum );

            // An unknown number surfaces as a CoffeeServiceException, not null, because
            // UnknownKeyException is not caught separately.
            return m_db.find( NDX_ByNumber, r ).getBlobAsString( sColumn );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    String loadMessageHeader( long lMessageNum ) throws CoffeeServiceException {
        return loadMessageBlob( lMessageNum, COL_Header );

    }

    String loadMessageBody( long lMessageNum ) throws CoffeeServiceException {
        return loadMessageBlob( lMessageNum, COL_Body );
    }

    /**
     * Read Message from Record.
     *
     * Creates a FileMessage object out of an appropriately formed record object
     * from the database.
     *
     * @param r
     *            Record encoded with message fields.
     * @return The FileMessage object described by the record.
     */
    private FileMessage readMessageFromRecord( Record r ) throws IOException, StorageException {
        FileMessage m = new FileMessage( m_archive, r.getLong( COL_MessageNum ) );
        m.setMessageID( r.getString( COL_MessageID ) );
        return m;
    }

    /**
     * Load Messages Newer Than
     *
     * Loads all messages received after a certain time.
     *
     * @param strTime
     *            Time from which messages are loaded.
     * @return Array of FileMessage objects.
     */
    public FileMessage[] loadMessagesNewerThan( String strTime ) throws CoffeeServiceException {
        // The all-nines stop bound is greater than or equal to any 14-digit date string, so
        // everything from strTime on is taken, with no count limit.
        return loadMessagesByDate( strTime, "99999999999999", Integer.MAX_VALUE );
    }

    /**
     * Load Messages Older Than
     *
     * Loads messages received before a certain time.
     *
     * @param strTime
     *            Time at which messages are loaded.
     * @param nLimit
     *            Maximum number of messages to load.
     * @return Array of FileMessage objects.
     */
    public FileMessage[] loadMessagesOlderThan( String strTime, int nLimit ) throws CoffeeServiceException {
        // The all-zero start bound is the lowest possible 14-digit date string, so the scan starts
        // at the oldest message.
        return loadMessagesByDate( "00000000000000", strTime, nLimit );
    }

    /**
     * Load Messages By Date
     *
     * Loads messages received in a certain time range.
     *
     * @param strStartTime
     *            Start of time range.
     * @param strStopTime
     *            End of time range.
     * @param nLimit
     *            Maximum number of messages to load.
     * @return Array of FileMessage objects.
     */
    public FileMessage[] loadMessagesByDate( String strStartTime, String strStopTime, int nLimit )
            throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setString( COL_Date, strStartTime );

            DatabaseNavigator nav;
            // The navigator starts at the first date at or after the start string, so the start
            // bound is inclusive.
            nav = m_db.navigate( NDX_ByDate, r );
            try {
                long lCount = 0;
                // When there is no limit, the vector starts at 500; otherwise it is sized to the
                // limit. A negative nLimit would reach SuperVector unchanged.
                Vector vOut = new SuperVector( ( nLimit == Integer.MAX_VALUE ) ? 500 : nLimit );
                while ( nav.isValid() && lCount < nLimit ) {
                    r = nav.getRecord();
                    String str = r.getString( COL_Date );
                    // The stop bound is exclusive: a record whose date equals strStopTime ends the
                    // scan.
                    if ( strStopTime.compareTo( str ) <= 0 ) {
                        break;
                    }
                    vOut.addElement( readMessageFromRecord( r ) );
                    nav.next();
                    lCount++;

                    // Yields the thread every 300 messages so that long scans let other threads
                    // run.
                    if ( lCount % 300 == 0 ) {
                        Thread.yield();
                    }
                }
                return FileMessage.toArray( vOut );
            } finally {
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
        m_db.sync();
    }

    /**
     * Abort the entire transaction.
     */
    public void abort() {
        m_db.abort();
    }

    // //////////////////////////////////////////////////////////////////////
    // PRIVATE MEMBERS
    // //////////////////////////////////////////////////////////////////////
    private FileArchive m_archive; // The FileArchive object used when
    // creating messages.
    private Database m_db; /* The database that is used to store the message
     * information. */

    /** Message database column names. */
    private static final String COL_MessageID = "MessageID";
    private static final String COL_MessageNum = "MessageNum";
    private static final String COL_RefCount = "RefCount";
    private static final String COL_Date = "Date";
    private static final String COL_Header = "Header";
    private static final String COL_Body = "Body";
    private static final String COL_Overview = "Overview";

    private static final String NDX_ById = "ById";
    private static final String NDX_ByDate = "ByDate";
    private static final String NDX_ByNumber = "ByNumber";

    private static final String DB_NAME = "messages";
}
