/*
 * Monitor-guarded blocking queue: put adds an item and wakes a waiting thread, while get waits
 * until an item arrives or a close flag tells it to throw QueueClosedException.
 */
package org.lantelin.workflow;

import org.lantelin.utility.LinkedList;

public class BasicQueue implements Queue {
   public synchronized void close() {
      m_closed = true;
      notify();
   }

   public synchronized void closeImmediately() {
      m_immediate = true;
      notify();
   }

   public synchronized void put(Object item) {
      m_queue.push(item);
      notify();
   }

   public synchronized Object get() throws QueueClosedException {
      for (;;) {
         boolean unread = !m_queue.isEmpty();
         // After close, items still left are handed out before get throws, but closeImmediately
         // makes get throw even when items remain.
         if (m_immediate || (m_closed && !unread))
            break;
         if (unread) {
            // notify wakes only one thread, so each getter passes the wakeup on to another waiter.
            notify();
            return m_queue.popLast();
         }
         try {
            wait();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
      // Passes the wakeup on so every blocked getter also sees the close and throws.
      notify();
      throw new QueueClosedException();
   }

   private boolean m_closed = false;
   private boolean m_immediate = false;
   private LinkedList m_queue = new LinkedList();
}
