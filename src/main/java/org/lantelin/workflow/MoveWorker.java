/*
 * Worker thread that takes each item from its source queue and puts it onto the destination queue.
 */
package org.lantelin.workflow;

public class MoveWorker extends WorkerThread {
   public MoveWorker(Queue src, Queue dst) {
      super(src);
      m_dest = dst;
   }

   // implementing WorkerStrategy.performWork
   public void performWork(Object item) {
      m_dest.put(item);
   }

   private Queue m_dest;
}
