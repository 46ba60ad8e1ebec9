/*
 * Represents one news group stored in a FileArchive. Each accessor holds the archive's read lock.
 * Each change holds its write lock, and releases it with a flag that says whether the work
 * finished. Name, key and creation date live in the object. Description, email address and the
 * low/high/next/count counters are loaded from the archive's group store on every call. A message
 * lookup maps a group index to a message key in the post store, then loads from the message store.
 * postMessage and messageRemoved keep the counters in step with the posts.
 */
package org.lantelin.apps.clnews.repository;

import java.util.Date;
import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.DateUtils;
import org.lantelin.coffee_server.services.nntp.pub.Message;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.User;

public class FileNewsGroup
  implements NewsGroup
{
   private String m_name;
   private long m_dbKey;
   private Date m_date;
   private FileArchive m_archive;
   
   
   /**
    * Package-private default: empty name, key -1 and the current time as the creation date.
    */
   FileNewsGroup(FileArchive archive) throws CoffeeServiceException
   {
      this("", -1, new Date(), archive);
   }
   
   public FileNewsGroup(String name, long dbKey, Date date, FileArchive archive) throws CoffeeServiceException
   {
      m_name = name;
      m_dbKey = dbKey;
      m_archive = archive;
      m_date = date;
   }
   
  
   /**
    * Only description and email address reach the group store; m_name is not touched by this call.
    */
   public void changeAttributes(String name, String description, String emailAddress)
     throws CoffeeServiceException
   {
      // If the store call throws, committed stays false, so the finally block releases the write
      // lock without marking the work as completed.
      boolean committed = false;
      m_archive.acquireWriteLock();
      try
      {
         m_archive.getDBGroups().changeGroupAttributes(m_dbKey, description, emailAddress);
         committed = true;
      }
      finally
      {
         m_archive.releaseWriteLock(committed);
      }
   }
   
   
   public long getAgeInSeconds() throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         Date now = new Date();
         // Milliseconds are turned into whole seconds, truncated: a group created 2500 ms ago
         // reports 2.
         return (now.getTime() - m_date.getTime()) / 1000;
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   public String getDescription() throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         return m_archive.getDBGroups().loadGroupDescription(m_dbKey);
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   public String getEmailAddress() throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         return m_archive.getDBGroups().loadGroupEmailAddress(m_dbKey);
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   public boolean isNewerThan(Date date) throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try 
      {
         // A null cutoff makes every group count as newer.
         if (date == null)
         {
            return true;
         }
         else
         {
            // The comparison is strict, so a group whose date equals the cutoff is not newer.
            return m_date.after(date);
         }
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   public void postMessage(User user, Message message)
     throws CoffeeServiceException
   {
      /*
       * Post the message in the right places, and update the
       * low/high/count stats in the group counters.
       */
      boolean committed = false;
      m_archive.acquireWriteLock();
      try
      {
         // Reading the counters, writing the post and storing the counters all happen while the
         // write lock is held.
         DBGroups.GroupCounters counters = m_archive.getDBGroups().loadGroupCounters(m_dbKey);
         // A Message that is not a FileMessage fails here with ClassCastException, before anything
         // is stored.
         FileMessage fileMessage = (FileMessage)message;
         m_archive.getDBPosts().postMessage(fileMessage, this, DateUtils.now(), counters.nextIndex);
         
         counters.highIndex = counters.nextIndex;
         // Example: for an empty group with nextIndex 5, the post gets index 5, and low and high
         // both become 5, count 1 and nextIndex 6. A second post gets 6 and high becomes 6, while
         // low stays 5.
         if (counters.count == 0)
         {
            counters.lowIndex = counters.nextIndex;
         }
         counters.count++;
         counters.nextIndex++;
         m_archive.getDBGroups().storeGroupCounters(counters, m_dbKey);
         committed = true;
      }
      finally
      {
         m_archive.releaseWriteLock(committed);
      }
   }


   /**
    * When a message has been removed, we need to update our group's "low index", "high index", and
    * "count" stats. If we just removed the low-index message, we need to find out what the new
    * lowest-numbered message is for this group. If we just removed the high-index message, we need
    * to find the new highest-numbered message.
    */
   void messageRemoved() throws CoffeeServiceException
   {
      // Takes no archive lock itself; each isValidMessageIndex probe in the loops takes the read
      // lock on its own.
      DBGroups.GroupCounters counters = m_archive.getDBGroups().loadGroupCounters(m_dbKey);
      // Example: with low 3 and high 7, after posts 3 and 4 are gone, low advances to 5. Low stops
      // once it reaches high, so it never passes high.
      while (counters.lowIndex < counters.highIndex && !isValidMessageIndex(counters.lowIndex))
      {
         counters.lowIndex++;
      }
      // If the only post, at index 5, was removed, low stays 5 and high drops to 4, leaving high
      // below low while count reaches 0.
      while (counters.highIndex >= counters.lowIndex && !isValidMessageIndex(counters.highIndex))
      {
         counters.highIndex--;
      }
      // Count drops by exactly one per call, so the method must be called once for each removed
      // message.
      counters.count--;
      m_archive.getDBGroups().storeGroupCounters(counters, m_dbKey);
   }
   
   
   public long getLowMessageIndex() throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         return m_archive.getDBGroups().loadGroupCounters(m_dbKey).lowIndex;
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   /**
    * Unlike the public counter getters, this one reads the counters without taking the read lock.
    */
   long getNextMessageIndex() throws CoffeeServiceException
   {
      return m_archive.getDBGroups().loadGroupCounters(m_dbKey).nextIndex;
   }
   
   
   public long getHighMessageIndex() throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         return m_archive.getDBGroups().loadGroupCounters(m_dbKey).highIndex;
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   public long getMessageCount() throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         return m_archive.getDBGroups().loadGroupCounters(m_dbKey).count;
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   public String getMessageOverview(long messageIndex) throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         // A null key means no post exists at that index, and the method then returns null instead
         // of loading an overview.
         Long messageKey = m_archive.getDBPosts().getMessageKeyForPost(this, messageIndex);
         return (messageKey == null) ? null 
           : m_archive.getDBMessages().loadMessageOverview(messageKey);
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   public boolean isValidMessageIndex(long messageIndex) throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         Long messageKey = m_archive.getDBPosts().getMessageKeyForPost(this, messageIndex);
         return (messageKey != null);
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   public int listGroup(long startIndex, long[] indexes, long numIndexes)
     throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         // Whatever the post store reports for the range starting at startIndex is returned
         // unchanged.
         return m_archive.getDBPosts().listGroup(this, startIndex, indexes, numIndexes);
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }

   
   public Message getMessage(long messageIndex) throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         Long messageKey = m_archive.getDBPosts().getMessageKeyForPost(this, messageIndex);
         return (messageKey == null) ? null
           : m_archive.getDBMessages().loadMessage(messageKey);
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   public String getName()
     throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         return m_name;
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
   
   
   /**
    * Read without the archive lock, unlike getName.
    */
   public Date getDate()
   {
      return m_date;
   }
   
   
   public long getKey()
   {
      return m_dbKey;
   }
   
   
   /**
    * Holding the vector's monitor keeps the size and the copy consistent with other synchronized
    * Vector operations; copyInto throws ArrayStoreException if any element is not a FileNewsGroup.
    */
   public static FileNewsGroup[] toArray(Vector vector)
   {
      synchronized (vector)
      {
         FileNewsGroup[] array = new FileNewsGroup[vector.size()];
         vector.copyInto(array);
         return array;
      }
   }
}
