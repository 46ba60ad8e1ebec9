/*
 * Background daemon thread that, on a timer, zips the message directory into a rotating set of
 * backup files and deletes articles older than the archive's age limit. run loops forever and
 * sleeps between passes. Each pass calls makeBackup under the archive's read lock, then
 * expireArticles, which removes old messages in small batches through the FileMessageRepository,
 * taking the write lock for each batch. Exceptions are logged and counted, and too many of them
 * stop the thread.
 */
package org.lantelin.apps.clnews.repository;

import java.io.File;
import java.io.IOException;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.DateUtils;
import org.lantelin.utility.FileSequence;
import org.lantelin.utility.Zipper;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.MessagePriority;

//---------------------------------------------------------------------------

/**
* Class BackupThread periodically zips up all of our messages,
* and handles removing expired articles.
*/

public class BackupThread extends Thread
{
    private FileArchive m_archive;
    private String m_rootDirectoryName;
    private String m_directoryName;
    private FileSequence m_fileSequence;
    private FileMessageRepository m_messageRepository;


    //-----------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------


    public BackupThread(FileArchive archive
	,String directoryName
	,String prefixName
	,FileMessageRepository messageRepository)
    {
	m_archive = archive;

	// The directory path is split so the zip is made from the parent, with the last path element
	// as its content; for example, "/data/news" gives root "/data" and directory "news".
	File file = new File(directoryName);
	m_directoryName = file.getName();
	m_rootDirectoryName = file.getParent();

	// This is a java.text.MessageFormat-style pattern with an integer slot, and FileSequence is
	// given NUM_FILES (3) as its file count.
	String pattern = prefixName + "{0,number,integer}.zip";
	m_fileSequence = new FileSequence(pattern, NUM_FILES);
	m_messageRepository = messageRepository;

	setDaemon(true);  // allow server to shut down even if thread is running.
    }


    //-----------------------------------------------------------------------

    public void run()
    {
	long nextBackupTime = System.currentTimeMillis() + IDLE_SLEEP_TIME;
	int numExceptions = 0;

	while (true) {
	    try {
		long timeToBackup =
		    nextBackupTime - System.currentTimeMillis();
		// Sleep at least the minimum idle time, even if the
		// deadline has already passed.
		Thread.sleep(
		    timeToBackup > MIN_IDLE_SLEEP_TIME
			? timeToBackup : MIN_IDLE_SLEEP_TIME);
		// The next deadline is set before the work starts, so time spent backing up and expiring
		// counts against the 8-hour interval. A pass that takes 5 hours leaves 3 hours, which the
		// 4-hour minimum raises to 4.
		nextBackupTime =
		    System.currentTimeMillis() + IDLE_SLEEP_TIME;
		{
		    makeBackup();
		    expireArticles();
		}
		// Each clean pass pays back one counted failure, so only failures that outnumber successes
		// add up toward the limit.
		if (numExceptions > 0) {
		    numExceptions -= 1;
		}
	    }
	    catch (Exception e) {
		Logger.s().logSilently(MessagePriority.LOG_WARNING,
		    "backup thread caught exception: {0}", new Object[] { e.toString() });
		// The post-increment compares the count before adding one, so starting from zero, the 22nd
		// net failure sees 21 > 20 and ends the loop. Interruptions of either sleep also land in
		// this handler.
		if (numExceptions++ > MAX_EXCEPTIONS) {
		    break;
		}
	    }
	}

	Logger.s().logSilently(MessagePriority.LOG_EMERGENCY,
	    "backup thread caught too many exceptions, shutting down");
    }


    //-----------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------

    /**
     * Delete old articles.
     * @return the number of articles actually deleted
     */
    private int expireSomeArticles(String expireDate, int maxToExpire)
        throws CoffeeServiceException
    {
	boolean success = false;
	m_archive.acquireWriteLock();
	try {
	    FileMessage[] messages = m_archive.getDBMessages()
                .loadMessagesOlderThan(expireDate, maxToExpire);

	    for (int i = 0; i < messages.length; i++) {
		Logger.s().logSilently(
		    MessagePriority.LOG_INFO,
		    "removing old article {0}",
                    new Object[] { messages[i].messageId() });

		m_messageRepository.removeOneMessage(messages[i]);
	    }

	    success = true;
	    return messages.length;
	}
	finally {
	    // Runs on every exit from the method. success is false only if loading or removing threw
	    // an exception, and the archive is told which case occurred.
	    m_archive.releaseWriteLock(success);
	}
    }


    /**
     * Expire Old Articles.
     */
    private void expireArticles()
        throws CoffeeServiceException, InterruptedException
    {
	int maxAgeInDays = m_archive.getMaxMessageDays();
	if (maxAgeInDays == 0) {
	    return;
	}

	// The cutoff is one day more than the configured maximum age.
	String expireDate = DateUtils.nDaysAgoString(maxAgeInDays + 1);

	int totalArticlesExpired = 0;

	// Keep deleting articles until there are no more that old, but
	// stop after MAX_EXPIRED_LOOPS batches; the rest are removed
	// on a later pass.

	for (int i = 0; i < MAX_EXPIRED_LOOPS; i++) {
	    // A pass removes at most 150 batches of 20 articles, which is 3000. The write lock is
	    // released between batches, and the 2-second pause gives others a turn at the archive.
	    int expired = expireSomeArticles(expireDate, MAX_EXPIRED_PER_LOOP);
	    if (expired == 0) {
		break;
	    }
	    totalArticlesExpired += expired;
	    Thread.sleep(EXPIRE_SLEEP_TIME);
	}

	Logger.s().logSilently(
	    MessagePriority.LOG_INFO,
	    "removed {0} old articles",
            new Object[] { new Integer(totalArticlesExpired) });
    }


    private void makeBackup() throws IOException, CoffeeServiceException
    {
	m_archive.acquireReadLock();
	try {
	    // The sequence is shifted before the new file is named, and the read lock is held for the
	    // whole zip.
	    m_fileSequence.shift();
	    String backupFile = m_fileSequence.getFile().getPath();

	    Logger.s().logSilently(MessagePriority.LOG_INFO,
		"writing backup file {0}", new Object[] { backupFile });

	    Zipper.zip(backupFile, m_rootDirectoryName, m_directoryName);

	    Logger.s().logSilently(MessagePriority.LOG_NOTICE,
		"backup file {0} complete", new Object[] { backupFile });
	}
	finally {
	    m_archive.releaseReadLock();
	}
    }


    //-----------------------------------------------------------------------
    //  constants
    //-----------------------------------------------------------------------

    private static final int NUM_FILES = 3;
    private static final int MAX_EXCEPTIONS = 20;
    private static final int MAX_EXPIRED_PER_LOOP = 20;
    private static final int MAX_EXPIRED_LOOPS = 150;

    // 8 hours of sleep
    private static final long IDLE_SLEEP_TIME = 28800000L;
    // 4 hours of sleep
    private static final long MIN_IDLE_SLEEP_TIME = 14400000L;

    // Pause between batches of expired articles.
    private static final long EXPIRE_SLEEP_TIME = 2000;
}
