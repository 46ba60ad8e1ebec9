/*
 * Read/write lock on the object's monitor: readers share it while no writer waits or is active,
 * and a writer waits for readers to drain and for any active writer. Each thread's holding is a
 * LockerNode in m_lockers keyed by the thread, whose count lets that thread re-acquire without
 * blocking; only the last release updates the counters and wakes waiters. The Int methods pass
 * InterruptedException on, while acquireReadLock and acquireWriteLock retry until they succeed.
 */
package org.lantelin.utility;

import java.util.Hashtable;

/**
 A read/write lock that tracks the lock held by each thread,
 so a thread may acquire the same kind of lock more than once.
 */
public final class RWLock {


    /**
     * Thrown when a thread holding the read lock asks for the write lock.
     */
    private static class LockChangeException extends RuntimeException {
        LockChangeException() {
            super("current thread already has read lock, cannot promote read lock to "
                    + "write lock");
        }
    }

    /**
     * One per holding thread; the type never changes and the count starts at 1 for the first
     * acquire.
     */
    private static final class LockerNode {
        LockerNode(int type) {
            m_type = type;
            m_refCount = 1;
        }

        void addRef() {
            ++m_refCount;
        }

        /**
         * True when the count reaches zero, telling the caller to drop the thread's entry.
         */
        boolean removeRef() {
            --m_refCount;
            return m_refCount == 0;
        }

        int getRefCount() {
            return m_refCount;
        }

        int getType() {
            return m_type;
        }

        private int m_type;
        private int m_refCount;
    }


    public synchronized void acquireReadLockInt()
            throws InterruptedException {
        LockerNode node = getLocker();
        // A thread already holding either kind of lock only adds a hold here, so it never waits on
        // itself.
        if (node != null) {
            node.addRef();
            return;
        }
        while (m_numWriters > 0) {
            wait();
        }
        addLocker(READ_LOCK);
        ++m_numReaders;
    }

    public synchronized void acquireReadLock() {
        for (; ; ) {
            try {
                acquireReadLockInt();
                break;
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
    }


    public synchronized void acquireWriteLockInt()
            throws InterruptedException {
        LockerNode node = getLocker();
        if (node != null) {
            // Promoting would wait forever, since the writer waits for m_numReaders to reach zero
            // and this thread's own read counts there.
            if (node.getType() != WRITE_LOCK) {
                throw new LockChangeException();
            }
            node.addRef();
            return;
        }
        // Counted before waiting so that new readers, which wait while m_numWriters is positive,
        // are held off meanwhile.
        ++m_numWriters;
        try {
            while (m_numReaders > 0) {
                wait();
            }
            while (m_writerActive) {
                wait();
            }
        }
        catch (InterruptedException ex) {
            // Undoes the count so a writer that gave up no longer holds off readers.
            --m_numWriters;
            throw ex;
        }
        addLocker(WRITE_LOCK);
        m_writerActive = true;
    }

    public synchronized void acquireWriteLock() {
        for (; ; ) {
            try {
                acquireWriteLockInt();
                break;
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
    }

    public synchronized void releaseReadLock() {
        // The caller must hold a read lock; with no entry, getLocker returns null and this throws
        // NullPointerException.
        if (getLocker().removeRef()) {
            --m_numReaders;
            removeLocker(READ_LOCK);
            // notifyAll because readers and writers wait on different conditions.
            notifyAll();
        }
    }

    public synchronized void releaseWriteLock() {
        if (getLocker().removeRef()) {
            --m_numWriters;
            m_writerActive = false;
            removeLocker(WRITE_LOCK);
            notifyAll();
        }
    }

    private void addLocker(int type) {
        Thread self = Thread.currentThread();
        m_lockers.put(self, new LockerNode(type));
    }

    private void removeLocker(int type) {
        getLocker();
        m_lockers.remove(Thread.currentThread());
    }

    private LockerNode getLocker() {
        return (LockerNode) m_lockers.get(Thread.currentThread());
    }

    /**
     Returns true if the current thread holds the write lock exactly once.
     */
    public boolean isOuterWriteLock() {
        // Throws NullPointerException if the current thread holds no lock, since getLocker then
        // returns null.
        LockerNode node = getLocker();
        return (node.getType() == WRITE_LOCK) && (node.getRefCount() == 1);

    }

    /**
     Returns true if the current thread holds the read lock exactly once.
     */
    public boolean isOuterReadLock() {
        LockerNode node = getLocker();
        return (node.getType() == READ_LOCK) && (node.getRefCount() == 1);
    }

    /**
     * Threads holding read locks, counted once per thread rather than per hold.
     */
    private int m_numReaders = 0;
    /**
     * Writers waiting plus the active one.
     */
    private int m_numWriters = 0;
    private boolean m_writerActive = false;
    private Hashtable m_lockers = new Hashtable();
    private static final int READ_LOCK = 1;
    private static final int WRITE_LOCK = 2;
}
