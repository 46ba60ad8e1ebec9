/*
 * Non-reentrant lock on the object's monitor: lock waits until no thread owns it, swallowing
 * interrupts, and unlock clears the owner and wakes one waiter.
 */
package org.lantelin.utility;

/**
 A simple, non-reentrant mutex.
 */
public class Mutex {

    private Thread m_owner;

    public Mutex() {
        m_owner = null;
    }


    public synchronized void lock() {
        while (m_owner != null) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        m_owner = Thread.currentThread();
    }

    public synchronized void unlock() {
        m_owner = null;
        notify();
    }
}
