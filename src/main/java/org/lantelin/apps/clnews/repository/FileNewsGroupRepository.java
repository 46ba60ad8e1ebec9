/*
 * Implements the news group repository on a FileArchive's group and post stores. Lookups hold the
 * read lock, and changes hold the write lock, released with a completion flag. Removing a group
 * runs as separate write-locked steps. Posts are deleted in batches of ten until a batch comes
 * back short. Then the remaining posts and the group record go in one final step. Listing newer
 * groups filters the full group list through FileNewsGroup.isNewerThan.
 */
package org.lantelin.apps.clnews.repository;

import java.util.Date;
import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroup;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroupRepository;
import org.lantelin.coffee_server.services.nntp.pub.User;
import org.lantelin.utility.SuperVector;

public class FileNewsGroupRepository 
  implements NewsGroupRepository
{
   private FileArchive m_archive;
   
   
   public FileNewsGroupRepository(FileArchive archive) throws CoffeeServiceException
   {
      m_archive = archive;
   }

   
   public NewsGroup createNewsGroup(User user, String name, String description, String emailAddress)
     throws CoffeeServiceException
   {
      boolean committed = false;
      m_archive.acquireWriteLock();
      try
      {
         // committed is set before returning, so the finally block releases the lock as completed.
         FileNewsGroup group = m_archive.getDBGroups().createGroup(user, name, description, emailAddress);
         committed = true;
         return group;
      }
      finally
      {
         m_archive.releaseWriteLock(committed);
      }
   }


   public NewsGroup findNewsGroup(String name)
     throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         return m_archive.getDBGroups().loadGroup(name);
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }

   public NewsGroup[] getNewsGroups()
     throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         return m_archive.getDBGroups().loadGroups();
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }

   
   private boolean removeSomePosts(String name)
     throws CoffeeServiceException
   {
      /* If 10, we need to try again, so
       * we terminate the current transaction, and start a new one.
       */
      boolean committed = false;
      m_archive.acquireWriteLock();
      try
      {
         FileNewsGroup group = m_archive.getDBGroups().loadGroup(name);
         // Example: 25 posts are removed as 10, 10 and 5, so the third call returns false. With
         // exactly 20 posts, a third call removes 0 and returns false.
         long numRemoved = m_archive.getDBPosts().removeSomePostsForGroup(group, 10);
         committed = true;
         return (numRemoved == 10);
      }
      finally
      {
         m_archive.releaseWriteLock(committed);
      }
   }
   
   
   private void removeEntireGroup(String name)
     throws CoffeeServiceException
   {
      boolean committed = false;
      m_archive.acquireWriteLock();
      try
      {
         FileNewsGroup group = m_archive.getDBGroups().loadGroup(name);
         // Clears whatever posts remain, then deletes the group record, both under one write lock.
         m_archive.getDBPosts().removePostsForGroup(group);
         m_archive.getDBGroups().removeGroup(group);
         committed = true;
      }
      finally
      {
         m_archive.releaseWriteLock(committed);
      }
   }
   
   
   public void removeNewsGroup(User user, String name)
     throws CoffeeServiceException
   {
      //  We remove the group's posts a few at a time,
      // because a single transaction could be very large.
      while (removeSomePosts(name));
      // The write lock was released after each batch, so the group record is removed only once the
      // batch loop has ended.
      removeEntireGroup(name);
   }
   
   
   public NewsGroup[] getNewsGroupsNewerThan(Date date)
     throws CoffeeServiceException
   {
      m_archive.acquireReadLock();
      try
      {
         Vector vector = new SuperVector(1000 /* initialCapacity */,
                                         0 /* capacityIncrement */);                                   
         FileNewsGroup[] groups = m_archive.getDBGroups().loadGroups();
         for (int i = 0; i < groups.length; i++)
         {
            // A null date keeps every group; otherwise a group is kept only if its date is
            // strictly after the cutoff.
            if (groups[i].isNewerThan(date))
            {
               vector.addElement(groups[i]);
            }
         }
         // The matches come back as a FileNewsGroup array sized to exactly the groups kept.
         return FileNewsGroup.toArray(vector);
      }
      finally
      {
         m_archive.releaseReadLock();
      }
   }
}
