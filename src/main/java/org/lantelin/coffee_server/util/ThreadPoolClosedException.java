package org.lantelin.coffee_server.util;

/**
 * Thrown by a ThreadPool that has been closed: on put, and on get once the queue is empty.
 */
public class ThreadPoolClosedException extends Exception {
  public ThreadPoolClosedException() {
    super("thread pool closed");
  }
}
