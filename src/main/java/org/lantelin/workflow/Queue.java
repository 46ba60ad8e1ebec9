package org.lantelin.workflow;

/**
 * Implementations must let put, get and both close calls be used from different threads at once.
 */
public interface Queue {

	/**
	 * Close the queue. All items previously in the queue will be flushed
	 * through before get() will throw QueueClosedException.
	 */
	public void close();

	/**
	 * Close the queue immediately. Items in the queue will be discarded and
	 * future calls to get will throw QueueClosedException.
	 */
	public void closeImmediately();

	/**
	 * Puts (adds) an item to the queue.
	 * 
	 * @param o
	 *            item
	 */
	public void put(Object o);

	/**
	 * Gets (removes) an item from the queue.
	 */
	public Object get() throws QueueClosedException;
}
