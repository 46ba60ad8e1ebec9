package org.lantelin.workflow;

/**
 * Called once for each item taken from a queue.
 */
public interface WorkerStrategy {
	/**
	 * Called by target<code>Worker</code> when there is something for it to do.
	 */
	public void performWork(Object item);
}
