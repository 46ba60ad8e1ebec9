package org.lantelin.apps.clnews.repository;

import java.io.IOException;
import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.utility.SuperHashtable;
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
 * Post database.
 *
 * Stores the posting information for messages.
 */
public class DBPosts {
    /**
     * Constructor.
     *
     * @param sPath
     *            The location at which the databases are created
     * @param archive
     *            The FileArchive object
     * @param schema
     *            The Schema object
     * @param commitManager
     *            The CommitManager in which these databases should be
     *            registered
     * @param messages The message database used to manage message references.
     */
    public DBPosts( String sPath, FileArchive archive, Schema schema, CommitManager commitManager, DBMessages messages )
            throws IOException, StorageException {
        // Post table named "posts", registered with the commit manager like the group and message
        // tables.
        m_db = new SimpleDatabase( schema, sPath, DB_NAME );
        commitManager.addCommitable( m_db );
        m_archive = archive;
        m_messages = messages;
    }

    // //////////////////////////////////////////////////////////////////////
    // POST TO NEWSGROUP METHODS
    // //////////////////////////////////////////////////////////////////////
    /**
     * Post message.
     *
     * @param message
     *            Message to post.
     * @param group
     *            Newsgroup to post to.
     * @param strDate
     *            Date string of the post.
     * @param lNumber
     *            Number of message in the group.
     */
    public void postMessage( FileMessage message, FileNewsGroup group, String strDate, long lNumber )
            throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            // Each post row ties one message to one group under an article number; the ByNumber
            // index is keyed on group and then number.
            r.setString( COL_Date, strDate );
            r.setLong( COL_GroupKey, group.getKey() );
            r.setLong( COL_Number, lNumber );
            r.setLong( COL_MessageKey, message.getNumber() );

            // The post is inserted before the reference is added; if addMessageRef fails, the post
            // row is kept but the count is not raised.
            m_db.insert( r );
            m_messages.addMessageRef( message.getNumber() );
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Cancel Message.
     *
     * Removes all posts of a message.
     *
     * @param message
     *            File Message to cancel.
     * @return Array of groups from which the message was removed.
     */
    public Long[] cancelMessage( FileMessage message ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setLong( COL_MessageKey, message.getNumber() );

            DatabaseNavigator nav = null;

            SuperHashtable sh = new SuperHashtable();
            Vector vToRemove = new SuperVector();
            // The ById index is positioned at the message number, and the loop reads rows while
            // the message key matches.
            nav = m_db.navigate( NDX_ById, r );
            Long longKey = null;

            try {
                while ( nav.isValid() ) {
                    r = nav.getRecord();
                    if ( r.getLong( COL_MessageKey ) != message.getNumber() ) {
                        break;
                    }
                    // Records are collected first and removed after the navigator is closed, so
                    // the index is not changed while it is being walked.
                    vToRemove.addElement( r );

                    longKey = new Long( r.getLong( COL_GroupKey ) );
                    // The hashtable drops repeats, so a message posted twice to one group reports
                    // that group only once.
                    sh.put( longKey, longKey );

                    nav.next();
                }
            } finally {
                nav.close();
            }
            Record[] r1 = Record.toArray( vToRemove );
            for ( int i = 0; i < r1.length; i++ ) {
                // Only the post rows are removed; message reference counts are not lowered here,
                // unlike removePosts.
                m_db.remove( r1[ i ] );
            }
            return sh.getLongs();
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Count Posts for Group.
     *
     * Retrieves a total record count for the specified group.
     *
     * @param group
     *            The group to count the number of posts in.
     *
     * @return number of posts in the group.
     */
    public int countPostsForGroup( FileNewsGroup group ) throws CoffeeServiceException {
        try {
            // Counting loads every post record of the group into memory; the size is limited only
            // by the int array length.
            return getSomePostsForGroup( group, 0, Long.MAX_VALUE ).length;
        } catch ( Exception e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * List Group.
     *
     * Returns a list of numbers for all the posts in a group.
     *
     * @param group
     *            Group to populate.
     * @param lFirstPost
     *            First post to load.
     * @param laNumbers
     *            Array to fill with numbers.
     * @param lLimit
     *            Maximum number of items to load.
     * @return Number of items actually loaded.
     */
    public int listGroup( FileNewsGroup group, long lFirstPost, long[] laNumbers, long lLimit )
            throws CoffeeServiceException {
        try {
            // laNumbers must have room for at least min(lLimit, posts from lFirstPost) entries, or
            // an ArrayIndexOutOfBoundsException is wrapped and thrown.
            Record[] r = getSomePostsForGroup( group, lFirstPost, lLimit );
            for ( int i = 0; i < r.length; i++ ) {
                laNumbers[ i ] = r[ i ].getLong( COL_Number );
            }
            return r.length;
        } catch ( Exception e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Get Some Posts for News Group.
     *
     * Retrieves a set number of posts from a newsgroup.
     *
     * @param group
     *            Group to get posts from.
     * @param lStartPost
     *            Number of first post to retrieve.
     * @param lCount
     *            Number of posts to retrieve.
     * @return An array of records each representing a post..
     */
    private Record[] getSomePostsForGroup( FileNewsGroup group, long lStartPost, long lCount ) throws IOException,
            StorageException {
        // Collect the post records of the group, starting at the given number.
        Record key = m_db.getBlank();
        key.setLong( COL_GroupKey, group.getKey() );
        // The scan starts at the given number within the group, inclusively, because the index is
        // ordered by group key and then number.
        key.setLong( COL_Number, lStartPost );

        long lCurrCount = 0;
        Vector messageVec = new SuperVector( 10000, 0 );
        DatabaseNavigator nav = m_db.navigate( NDX_ByNumber, key );
        try {
            while ( nav.isValid() && lCurrCount < lCount ) {
                Record r = nav.getRecord();
                // The index crosses into the next group's posts after the last post of this one,
                // so a change of group key ends the scan.
                if ( r.getLong( COL_GroupKey ) != group.getKey() ) {
                    break;
                }
                messageVec.addElement( r );
                nav.next();
                lCurrCount++;
            }
            return Record.toArray( messageVec );
        } finally {
            nav.close();
        }
    }

    /**
     * Remove Posts.
     *
     * Removes the post records and releases their message references.
     *
     * @param list
     *            Post records to remove.
     */
    private void removePosts( Record[] list ) throws IOException, StorageException, CoffeeServiceException {
        for ( int i = 0; i < list.length; i++ ) {
            // The reference is released before the post row is removed; a message whose count
            // falls to zero or below is deleted at once.
            m_messages.removeMessageRef( list[ i ].getLong( COL_MessageKey ) );
            m_db.remove( list[ i ] );
        }
    }

    /**
     * Remove Posts for group.
     *
     * Removes all the posts for a specific group.
     *
     * @param group
     *            Group to remove posts for.
     * @return Number of items removed.
     */
    public long removePostsForGroup( FileNewsGroup group ) throws CoffeeServiceException {
        return removeSomePostsForGroup( group, Long.MAX_VALUE );
    }

    /**
     * Remove Some Posts for group.
     *
     * Removes a set of posts for a specific group.
     *
     * @param group
     *            Group to remove posts for.
     * @param lLimit
     *            Number of posts to remove.
     * @return Number of items removed.
     */
    public long removeSomePostsForGroup( FileNewsGroup group, long lLimit ) throws CoffeeServiceException {
        try {
            // Removes from the lowest numbers up, because the scan starts at number 0 within the
            // group.
            Record[] list = getSomePostsForGroup( group, 0, lLimit );

            removePosts( list );
            return list.length;
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Get News Groups For Message.
     *
     * @param message
     *            File Message object to get data for.
     * @return An array of group key values.
     */
    public Long[] getNewsGroupsForMessage( FileMessage message ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setLong( COL_MessageKey, message.getNumber() );
            DatabaseNavigator nav = null;
            SuperVector vKeys = new SuperVector();
            nav = m_db.navigate( NDX_ById, r );
            try {
                while ( nav.isValid() ) {
                    r = nav.getRecord();
                    if ( r.getLong( COL_MessageKey ) != message.getNumber() ) {
                        break;
                    }
                    // Unlike cancelMessage, repeats are kept, so one group key appears for every
                    // post in that group.
                    vKeys.addElement( new Long( r.getLong( COL_GroupKey ) ) );
                    nav.next();
                }
                return vKeys.getLongs();
            } finally {
                nav.close();
            }
        } catch ( StorageException e ) {
            throw new CoffeeServiceException( e );
        } catch ( IOException e ) {
            throw new CoffeeServiceException( e );
        }
    }

    /**
     * Get Message Key for Post.
     *
     * Retrieves the database message key for the specified post.
     *
     * @param group
     *            Group message is posted to.
     * @param lNumber
     *            Number in post.
     * @return Key for message, or null if there is no such post.
     */
    public Long getMessageKeyForPost( FileNewsGroup group, long lNumber ) throws CoffeeServiceException {
        try {
            Record r = m_db.getBlank();
            r.setLong( COL_GroupKey, group.getKey() );
            r.setLong( COL_Number, lNumber );

            try {
                r = m_db.find( NDX_ByNumber, r );
                // The group key together with the post number names at most one post here, because
                // find returns a single record.
                return new Long( r.getLong( COL_MessageKey ) );
            } catch ( UnknownKeyException e ) {
                return null;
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
    private FileArchive m_archive; // The FileArchive object.
    private Database m_db; /* The database that is used to store the post
     * information. */
    private DBMessages m_messages; /* The message database, used to manage
     * message references. */

    /** Post database column names. */
    private static final String COL_MessageKey = "MessageKey";
    private static final String COL_Number = "Number";
    private static final String COL_Date = "Date";
    private static final String COL_GroupKey = "GroupKey";

    private static final String NDX_ByNumber = "ByNumber";
    private static final String NDX_ById = "ById";
    private static final String NDX_ByDate = "ByDate";

    private static final String DB_NAME = "posts";
}
