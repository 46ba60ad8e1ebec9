/*
 * Thread that keeps taking items from a queue and hands each one to a strategy, itself by default,
 * until get throws QueueClosedException.
 */
package org.lantelin.workflow;

public class WorkerThread extends Thread implements WorkerStrategy {
   public WorkerThread(Queue queue, WorkerStrategy worker) {
      m_queue = queue;
      m_worker = worker;
   }

   public WorkerThread(Queue queue) {
      m_queue = queue;
      // With no separate strategy, a subclass overrides performWork to do the work.
      m_worker = this;
   }

   // queue server
   public void run() {
      for (;;) {
         try {
               do {
                  m_worker.performWork(m_queue.get());
               } while (true);

            } catch (QueueClosedException e) {
               // Only the closed-queue exception ends run normally, and an unchecked exception
               // from performWork ends the thread instead.
               break;
            }
      }
   }

   // implementing WorkerStrategy.performWork

   public void performWork(Object item) {
      // does nothing by default
   }

   private WorkerStrategy m_worker;
   private Queue m_queue;
}
