package org.lantelin.apps.clnews.repository;

import java.util.Date;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.DateUtils;
import org.lantelin.coffee_server.services.nntp.pub.Message;
import org.lantelin.coffee_server.services.nntp.pub.MessageRepository;
import org.lantelin.coffee_server.services.nntp.pub.User;

/**
 * NNTP message repository backed by the archive. Reads take the archive read lock and changes take
 * the write lock.
 */
public class FileMessageRepository implements MessageRepository
{
	/**
	 * Constructor
	 */
	FileMessageRepository(FileArchive archive)
	{
		m_archive = archive;
	}

	/**
	 * Return a new message.  The message is not stored in the repository until it is
	 * posted.
	 *
	 *@exception CoffeeServiceException Error
	 */
	public Message createMessage() throws CoffeeServiceException
	{
		// Stays false if an exception escapes, so releaseWriteLock is told the work failed.
		boolean ok = false;
		m_archive.acquireWriteLock();
		try
		{
			// The number is used up even if the message is never stored.
			FileMessage msg = new FileMessage(m_archive, m_archive.nextInSequence(SEQ_NAME));
			ok = true;
			return(msg);
		}
		finally
		{
			m_archive.releaseWriteLock(ok);
		}
	}

	/**
	 * Post a message to this repository.
	 *
	 *@exception CoffeeServiceException Error.  If a duplicate message is posted, then the
	 *error message will be "Duplicate Message Ignored"
	 */
	public void storeMessage(User user, Message msg) throws CoffeeServiceException
	{
		boolean ok = false;
		m_archive.acquireWriteLock();
		try
		{
			// The check and the insert run under one write lock, so no other writer can store the
			// same ID between them.
			if (m_archive.getDBMessages().messageExists(msg.messageId()))
			{
				throw new CoffeeServiceException("Duplicate Message Ignored");
			}
			// Only FileMessage instances can be stored. Any other Message type causes a
			// ClassCastException here.
			m_archive.getDBMessages().insertMessage((FileMessage) msg);
			ok = true;
		}
		finally
		{
			m_archive.releaseWriteLock(ok);
		}
	}

	/**
	 * Does a message with the specified message ID exist?
	 *
	 *@exception CoffeeServiceException error
	 */
	public boolean messageExists(String messageId) throws CoffeeServiceException
	{
		m_archive.acquireReadLock();
		try
		{
			return(m_archive.getDBMessages().messageExists(messageId));
		}
		finally
		{
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Locate a message in this repository
	 *
	 *@exception CoffeeServiceException Error
	 */
	public Message findMessage(String messageId) throws CoffeeServiceException
	{
		m_archive.acquireReadLock();
		try
		{
			return(m_archive.getDBMessages().loadMessage(messageId));
		}
		finally
		{
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Remove one message from the database
	 *
	 *@exception CoffeeServiceException Error
	 */
	public void removeOneMessage(FileMessage msg) throws CoffeeServiceException
	{
		// No lock is taken here, so callers must already hold the write lock. Posts are cancelled
		// first to learn the affected groups, then the message is removed, then each group is
		// told.
		Long[] groupNumbers = m_archive.getDBPosts().cancelMessage(msg);
		m_archive.getDBMessages().removeMessage(msg);
		for (int i = 0; i < groupNumbers.length; i++)
		{
			m_archive.getDBGroups().loadGroup(groupNumbers[i].longValue()).messageRemoved();
		}
	}

	/**
	 * Remove a message from the database.
	 *@exception CoffeeServiceException Error
	 */
	public void removeMessage(User user, Message msg) throws CoffeeServiceException
	{
		// A null message is a no-op and takes no lock.
		if (msg == null)
		{
			return;
		}
		boolean ok = false;
		m_archive.acquireWriteLock();
		try
		{
			removeOneMessage((FileMessage) msg);
			ok = true;
		}
		finally
		{
			m_archive.releaseWriteLock(ok);
		}
	}


	/**
	 * Return an array of all messages which have been posted since the given
	 * date.  The dates are GMT.
	 *
	 * @exception CoffeeServiceException Error
	 */
	public Message[] getMessagesNewerThan(Date whenGMT) throws CoffeeServiceException
	{
		m_archive.acquireReadLock();
		try
		{
			// The date is passed to the message database in DateUtils string form.
			String ge = DateUtils.dateToString(whenGMT);
			return (m_archive.getDBMessages().loadMessagesNewerThan(ge));
		}
		finally
		{
			m_archive.releaseReadLock();
		}
	}

	private FileArchive m_archive;

	private static final String SEQ_NAME = "messages";
}
