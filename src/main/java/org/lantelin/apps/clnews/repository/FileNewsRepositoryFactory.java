package org.lantelin.apps.clnews.repository;

import java.io.IOException;
import java.text.MessageFormat;

import org.lantelin.coffee_server.config.ServiceConfigInfo;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.framework.FatalCoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.MessageRepository;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroupRepository;
import org.lantelin.coffee_server.services.nntp.pub.NewsRepositoryFactory;
import org.lantelin.coffee_server.services.nntp.pub.RoleRepository;
import org.lantelin.coffee_server.services.nntp.pub.UserRepository;
import org.lantelin.hdl.HDLException;
import org.lantelin.hdl.Statement;
import org.lantelin.hdl.Token;
import org.lantelin.utility.LockFile;
import org.lantelin.utility.Misc;
import org.lantelin.utility.RWLock;
import org.lantelin.utility.storage.CommitManager;
import org.lantelin.utility.storage.HdlSchema;
import org.lantelin.utility.storage.Sequence;
import org.lantelin.utility.storage.StorageException;

/**
 * This factory manages the repository objects. It is used to construct
 * repository objects that are references to the database structures. It is
 * responsible for providing the interface for update, deletion, creation and
 * retrieval of data sore in the repository.
 *
 */
public class FileNewsRepositoryFactory implements NewsRepositoryFactory, FileArchive {
	/**
	 * The database directory
	 */
	private String m_dbDirectory;
	/**
	 * The NewsGroup repository reference
	 */
	private FileNewsGroupRepository m_groups;
	/**
	 * The message repository reference
	 */
	private FileMessageRepository m_messages;
	/**
	 * The User repository reference
	 */
	private FileUserRepository m_users;
	/**
	 * The role repository reference
	 */
	private FileRoleRepository m_roles;
	/**
	 * Teh Read/Write Lock used to synchronise access to the DB
	 */
	private RWLock m_lock;
	/**
	 * <code>true</code> if file needs to be commited
	 */
	private boolean m_commit;
	/**
	 * The Hypercode Schema Definition
	 */
	private Statement m_schemaHDL;
	/**
	 * The configuration object of this service
	 */
	private ServiceConfigInfo m_config;
	/**
	 * The lock file
	 */
	private LockFile m_lockFile;
	private final static String SEQUENCE_DB_NAME = "sequences";
	/**
	 * The name of the file used to log the commits
	 */
	private final static String COMMIT_LOG_NAME = "commit.dat";
	/**
	 * The name of the file used as lock file
	 */
	private final static String LOCK_FILE_NAME = "lock.txt";
	/**
	 * Thread used to backup message files
	 */
	private BackupThread m_backup;
	/**
	 * The database
	 */
	private DBGroups m_dbGroups;
	private DBPosts m_dbPosts;
	private DBRoles m_dbRoles;
	private DBUsers m_dbUsers;
	private DBMessages m_dbMessages;
	private Sequence m_sequences;
	private CommitManager m_commitManager;

	/**
	 * Constructs a Repository Manager object.
	 *
	 * @param conf
	 *            the configuration info
	 * @param dbPath
	 *            the path where the database resides
	 * @param hdl
	 *            Statement_block the repository file definition
	 * @exception CoffeeServiceException
	 *                when something goes wrong
	 */
	public FileNewsRepositoryFactory(ServiceConfigInfo conf, String dbPath, Statement hdl) throws CoffeeServiceException {
		// The lock file object is only built here; the file itself is created in openDB, so a
		// second instance sharing dbPath fails there, before any store is opened.
		m_config = conf;
		m_dbDirectory = dbPath;
		m_schemaHDL = hdl;
		m_lock = new RWLock();
		m_lockFile = new LockFile(m_dbDirectory, LOCK_FILE_NAME);

		// Opening the stores, building the repositories and starting the backup thread all happen
		// from the constructor, so a new factory is fully live once it returns.
		reset();
	}

	/**
	 * Returns the maximum size a news message can be
	 *
	 * @return the maximum news size in bytes (default 60 KB)
	 */
	public int getMaxMessageSize() {
		Token x = m_config.getProperty("max_message_size");

		// The property is read in kilobytes and turned into bytes, e.g. 60 gives 61440; an absent
		// property falls back to 60.
		return (x == null ? 60 : x.intValue()) * 1024;
	}

	/**
	 * Returns the maximum time (in days) a news message can stay on the server.
	 *
	 * @return the maximum time to keep messages 0 = no limit (default 0)
	 */
	public int getMaxMessageDays() {
		Token x = m_config.getProperty("max_message_days");

		// Zero, the value when the property is absent, means messages are kept with no age limit.
		return (x == null ? 0 : x.intValue());
	}

	/**
	 * Returns the repository instance
	 *
	 * @return the NewsGroupRepository instance
	 */
	public synchronized NewsGroupRepository getNewsGroupRepository() {
		return m_groups;
	}

	/**
	 * Returns the repository instance
	 *
	 * @return the MessageRepository instance
	 */
	public synchronized MessageRepository getMessageRepository() {
		return m_messages;
	}

	/**
	 * Returns the repository instance
	 *
	 * @return The UserRepository instance
	 */
	public synchronized UserRepository getUserRepository() {
		return m_users;
	}

	/**
	 * Returns the repository instance
	 *
	 * @return The RoleRepository instance
	 */
	public synchronized RoleRepository getRoleRepository() {
		return m_roles;
	}

	/**
	 * A false result from create means the file was already there, which is reported differently
	 * from an I/O failure while writing it.
	 */
	private void createLockFile() throws CoffeeServiceException {
		try {
			if (!m_lockFile.create(LOCK_FILE_TEXT)) {
				Object[] args = { m_lockFile.getPath() };
				throw new CoffeeServiceException(MessageFormat.format(
						LOCK_EXISTS_ERROR_MESSAGE, args));
			}
		} catch (IOException e) {
			Object[] args = { m_lockFile.getPath() };
			throw new CoffeeServiceException(MessageFormat.format(
					LOCK_WRITE_ERROR_MESSAGE, args));
		}
	}

	private void deleteLockFile() {
		m_lockFile.delete();
	}

	private synchronized void openDB() throws CoffeeServiceException {
		// The lock file is taken before any store is opened so that two servers never open the
		// same directory together.
		createLockFile();
		boolean opened = false;
		try {
			HdlSchema schema = new HdlSchema(m_schemaHDL);

			// Every store receives the same commit manager, so a single precommit and commit
			// covers all tables at once.
			m_commitManager = new CommitManager(m_dbDirectory, COMMIT_LOG_NAME);

			m_sequences = new Sequence(m_dbDirectory, SEQUENCE_DB_NAME);
			m_dbGroups = new DBGroups(m_dbDirectory, this, schema,
					m_commitManager);
			m_dbMessages = new DBMessages(m_dbDirectory, this, schema,
					m_commitManager);
			m_dbRoles = new DBRoles(m_dbDirectory, this, schema, m_commitManager);
			m_dbUsers = new DBUsers(m_dbDirectory, this, schema, m_commitManager);
			// DBPosts takes the DBMessages instance, so messages must be built first.
			m_dbPosts = new DBPosts(m_dbDirectory, this, schema,
					m_commitManager, m_dbMessages);

			// The sequence store is registered here by hand; the DB tables are given the commit
			// manager in their constructors.
			m_commitManager.addCommitable(m_sequences);
			// initialize runs only after every store is built and registered, since all of them
			// have to be known to it.
			m_commitManager.initialize();
			opened = true;
		} catch (HDLException e) {
			throw new CoffeeServiceException(e);
		} catch (StorageException e) {
			throw new CoffeeServiceException(e);
		} catch (IOException e) {
			throw new CoffeeServiceException(e);
		} finally {
			// A database that failed to open leaves no lock behind, so a later start can open it.
			if (!opened)
				deleteLockFile();
		}
	}

	/**
	 * Resets the repository.
	 *
	 * @exception CoffeeServiceException
	 *                when something goes wrong
	 */
	private synchronized void reset() throws CoffeeServiceException {
		openDB();

		m_groups = new FileNewsGroupRepository(this);
		m_messages = new FileMessageRepository(this);
		m_users = new FileUserRepository(this);
		m_roles = new FileRoleRepository(this);

		// Backups go to a sibling directory named after the database path with "_" added, e.g.
		// "db" is backed up to "db_".
		m_backup = new BackupThread(this, m_dbDirectory, m_dbDirectory + "_",
				m_messages);
		m_backup.start();
	}

	/**
	 * Acquire the read lock used to synchronize the access to the db
	 *
	 * @exception CoffeeServiceException
	 *                when unable to acquire the lock
	 */
	public void acquireReadLock() throws CoffeeServiceException {
		try {
			m_lock.acquireReadLockInt();
		} catch (InterruptedException e) {
			throw new CoffeeServiceException("thread interrupted");
		}
	}

	/**
	 * Acquire the write lock used to synchronize the access to the db
	 *
	 * @exception CoffeeServiceException
	 *                when unable to acquire the lock
	 */
	public void acquireWriteLock() throws CoffeeServiceException {
		try {
			m_lock.acquireWriteLockInt();
			// Only the outermost acquisition sets the commit flag, so nested write locks share one
			// transaction that commits or aborts as a whole.
			if (m_lock.isOuterWriteLock()) {
				m_commit = true;
			}
		} catch (InterruptedException e) {
			throw new CoffeeServiceException("thread interrupted");
		}
	}

	/**
	 * Shutdown the database. Abort any work in progress.
	 *
	 * @exception CoffeeServiceException
	 *                when unable to shutdown the db
	 */
	public void shutdown() throws CoffeeServiceException {
		// The write lock is taken first so no writer is partway through when changes are dropped;
		// it is never released here.
		acquireWriteLock();
		abort();
		// The lock file is removed last, after pending changes are aborted, so a restart can open
		// the directory.
		deleteLockFile();
	}

	/**
	 * Release the read lock used to synchronize the access to the db
	 */
	public void releaseReadLock() {
		m_lock.releaseReadLock();
	}

	private void sync() throws CoffeeServiceException {
		/* write the commit log */
		try {
			// A precommit failure leaves the data files untouched, so aborting is enough to
			// recover and the error is not fatal.
			m_commitManager.precommit();
		} catch (java.io.IOException e) {
			abort();
			throw new CoffeeServiceException("precommit failed: "
					+ e.getMessage());
		}

		/* write the commit flag */
		try {
			// Once the commit flag is being written the stores can be half updated and abort
			// cannot undo that, so this failure is fatal.
			m_commitManager.commit();
		} catch (java.io.IOException e) {
			throw new FatalCoffeeServiceException("commit failed: "
					+ e.getMessage());
		}
	}

	/**
	 * Abort any changes made
	 */
	private void abort() {
		m_sequences.abort();
		m_dbPosts.abort();
		m_dbGroups.abort();
		m_dbMessages.abort();
		m_dbUsers.abort();
		m_dbRoles.abort();
	}

	/**
	 * Release the write lock used to synchronize the access to the db
	 *
	 * @exception CoffeeServiceException
	 *                when sonething goes wrong
	 */
	public void releaseWriteLock() throws CoffeeServiceException {
		releaseWriteLock(true);
	}

	/**
	 * Release the write lock used to synchronize the access to the db
	 *
	 * @param usecommit
	 *            true to commit, false to abort
	 * @exception CoffeeServiceException
	 *                when sonething goes wrong
	 */
	public void releaseWriteLock(boolean usecommit) throws CoffeeServiceException {
		// One nested release with usecommit false clears the flag, and the outermost release then
		// aborts the whole transaction.
		m_commit = m_commit && usecommit;
		// Inner releases only pop the nesting count; the sync or abort happens once, on the
		// outermost release.
		try {
			if (m_lock.isOuterWriteLock()) {
				if (m_commit) {
					sync();
				} else {
					abort();
				}
			}
		} finally {
			// The lock is released even when sync throws.
			m_lock.releaseWriteLock();
		}
	}

	/**
	 * Get the DBGroups object
	 *
	 * @return the DBGroups object
	 */
	public DBGroups getDBGroups() {
		return m_dbGroups;
	}

	/**
	 * Get the DBPosts object
	 *
	 * @return the DBPosts object
	 */
	public DBPosts getDBPosts() {
		return m_dbPosts;
	}

	/**
	 * Get the DBRoles object
	 *
	 * @return the DBRoles object
	 */
	public DBRoles getDBRoles() {
		return m_dbRoles;
	}

	/**
	 * Get the DBUsers object
	 *
	 * @return the DBUsers object
	 */
	public DBUsers getDBUsers() {
		return m_dbUsers;
	}

	/**
	 * Get the DBMessages object
	 *
	 * @return the DBMessages object
	 */
	public DBMessages getDBMessages() {
		return m_dbMessages;
	}

	/**
	 * Update the value of the sequence and return a new unused sequence number.
	 *
	 * @param seqname
	 *            the name of the sequence
	 * @return the next free sequence number
	 */
	public long nextInSequence(String seqname) throws CoffeeServiceException {
		try {
			// The new value joins the current transaction through the commit manager and is
			// dropped if that transaction aborts.
			return m_sequences.next(seqname);
		} catch (java.io.IOException e) {
			throw new CoffeeServiceException(e);
		}
	}

	/**
	 * The text is built once when the class loads; each numbered point is wrapped at 70 columns
	 * with a 3-space hang.
	 */
	private static final String LOCK_EXISTS_ERROR_MESSAGE = "CoffeeLink Open News Server failed to start because "
			+ "the lock file \"{0}\" already exists.  This generally happens "
			+ "for one of two reasons:\n \n"
			+ Misc.joinStrings(Misc.wrapString(
					"1. There is another instance of "
							+ "CoffeeLink Open News Server running using the "
							+ "same database.  Only one instance can use a "
							+ "database at a time.  Running more than one at "
							+ "a time would cause the database to become "
							+ "corrupted.", 70, 0, 3), '\n')
			+ " \n"
			+ Misc.joinStrings(Misc.wrapString(
					"2. The server was shut down improperly the last "
							+ "time it was run. If that is the case, simply "
							+ "delete the lock file and restart the server.  "
							+ "DO NOT DO THIS IF ANOTHER INSTANCE OF THE "
							+ "SERVER IS CURRENTLY USING THE DATABASE!", 70,
					0, 3), '\n');
	private static final String LOCK_WRITE_ERROR_MESSAGE = "Server failed to start because the lock file "
			+ "{0} could not be created.";
	private static final String LOCK_FILE_TEXT = "This file is used to ensure that two instances "
			+ "of CoffeeLink Open News Server are never run simultaneously with the "
			+ "same database directory.";
}
