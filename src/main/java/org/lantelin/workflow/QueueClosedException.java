/*
 * Checked exception that get throws to tell callers the queue is closed.
 */
package org.lantelin.workflow;

public class QueueClosedException extends Exception {
   public QueueClosedException() {
      super("queue closed");
   }
}
