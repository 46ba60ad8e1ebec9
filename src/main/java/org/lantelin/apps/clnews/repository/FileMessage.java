package org.lantelin.apps.clnews.repository;

import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.Message;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;

/**
 * Message whose header and body are loaded from the archive on first request and then kept in this
 * instance.
 */
public class FileMessage extends Message
{
	/**
	 * Constructor
	 */
	FileMessage(FileArchive archive, long number)
	{
		super(number);
		m_archive = archive;
	}

	/**
	 * Return a message body.  The message body is loaded from the database unless
	 * it is already present in this instance.
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String[] getBody() throws CoffeeServiceException
	{
		// The read lock is held across both the check and the load.
		m_archive.acquireReadLock();
		try
		{
			String[] a = super.getBody();
			// null means not loaded yet. If the load itself yields null, the next call loads
			// again.
			if (a != null)
			{
				return (a);
			}
			setBody(m_archive.getDBMessages().loadMessageBody(getNumber()));
			return (super.getBody());
		}
		finally
		{
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Return a message's header.  The message header is loaded from the database unless
	 * it is already present in this instance.
	 *
	 *@exception CoffeeServiceException Error
	 */
	public String[] getHeader() throws CoffeeServiceException
	{
		m_archive.acquireReadLock();
		try
		{
			String[] a = super.getHeader();
			if (a != null)
			{
				return (a);
			}
			setHeader(m_archive.getDBMessages().loadMessageHeader(getNumber()));
			return (super.getHeader());
		}
		finally
		{
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Get all the newsgroups that this message is posted into.
	 *
	 *@exception CoffeeServiceException error
	 */
	public NewsGroup[] getNewsGroups() throws CoffeeServiceException
	{
		m_archive.acquireReadLock();
		try
		{
			// Group membership is looked up afresh on every call and is not cached.
			Long[] numbers = m_archive.getDBPosts().getNewsGroupsForMessage(this);
			NewsGroup[] groups = new NewsGroup[numbers.length];
			for (int i = 0; i < groups.length; i++)
			{
				groups[i] = m_archive.getDBGroups().loadGroup(numbers[i].longValue());
			}
			return(groups);
		}
		finally
		{
			m_archive.releaseReadLock();
		}
	}

	/**
	 * Convert a vector to an array of FileMessage's.
	 */
	public static FileMessage[] toArray(Vector messages)
	{
		// Locking the vector keeps its size and contents fixed between sizing the array and
		// copying. copyInto throws if any element is not a FileMessage.
		synchronized (messages)
		{
			FileMessage[] m2 = new FileMessage[messages.size()];
			messages.copyInto(m2);
			return (m2);
		}
	}

	private FileArchive m_archive;
}
