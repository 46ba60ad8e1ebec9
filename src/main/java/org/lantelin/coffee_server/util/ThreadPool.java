package org.lantelin.coffee_server.util;

import java.util.LinkedList;

/**
 * A blocking first-in first-out queue of work shared by producer and worker threads. Closing it
 * refuses new work; the work already queued is still handed out.
 */
public class ThreadPool {
  private LinkedList<Object> m_queue = new LinkedList<Object>();
  private boolean m_closed = false;

  public ThreadPool() {
  }

  public synchronized void put(Object item) throws ThreadPoolClosedException {
    if (m_closed) {
      throw new ThreadPoolClosedException();
    }
    m_queue.addLast(item);
    // One notify is enough because one item was added, and only one waiting get can take it.
    notify();
  }

  /**
   * Queues the item only while fewer than max items are waiting.
   *
   * @return false, with nothing queued, when the queue already holds max items.
   */
  public synchronized boolean put(Object item, int max) throws ThreadPoolClosedException {
    // A closed pool falls through to put, which throws, so the caller sees the closure instead of
    // false. A max of 0 or less refuses every item while open.
    if (!m_closed && m_queue.size() >= max) {
      return false;
    }
    put(item);
    return true;
  }

  /**
   * Waits for an item and removes it from the queue.
   */
  public synchronized Object get() throws ThreadPoolClosedException, InterruptedException {
    // A loop, not an if: after waking, another getter may already have taken the item, or the pool
    // may have closed.
    while (m_queue.isEmpty()) {
      if (m_closed) {
        throw new ThreadPoolClosedException();
      }
      wait();
    }
    return m_queue.removeFirst();
  }

  public synchronized void close() {
    m_closed = true;
    // notifyAll wakes every waiting get, so each one throws once the queue is empty.
    notifyAll();
  }

  public synchronized boolean isClosed() {
    return m_closed;
  }

  public synchronized int size() {
    return m_queue.size();
  }
}
