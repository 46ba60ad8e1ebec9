package org.lantelin.coffee_server.framework;

import org.lantelin.coffee_server.util.ThreadPool;
import org.lantelin.coffee_server.util.ThreadPoolClosedException;

/**
 * Handles a generic thread function: it processes tasks from a ThreadPool queue.
 */
public class ThreadPoolWorker extends Thread {
    /**
     * The thread pool that this worker should get tasks from.
     */
    private ThreadPool m_pool;

    /**
     * The exception handler given to this worker.
     */
    private ExceptionHandler m_handler;

    /**
     * Standard constructor. This just creates the objects needed by this worker; you still need to call start().
     * 
     * @param pool A reference to the thread pool that this worker will remove requests from.
     * @param expHandler An exception handler to call with exceptions.
     */
    public ThreadPoolWorker(ThreadPool pool, ExceptionHandler expHandler) {
        // The worker takes no task until start() runs the loop in run().
        m_pool = pool;
        m_handler = expHandler;
    }

    /**
     * The main processing loop for this thread. This just repeatedly gets a task from the thread pool and executes it, until the pool
     * is closed or the thread is interrupted.
     */
    public void run() {
        // Each task taken from the pool is cast to PendingRequest, so anything else put into the
        // pool makes this thread fail with a ClassCastException.
        while (true) {
            // Block until a request appears.

            try {
                ((PendingRequest) m_pool.get()).execute();
            } catch (ThreadPoolClosedException closedExp) {
                // A closed pool is the normal way for this worker to end.
                return;
            } catch (InterruptedException intExp) {
                // An interrupt while waiting for a task also ends the worker; it is not put back
                // into service.
                return;
            }
        }
    }

}
