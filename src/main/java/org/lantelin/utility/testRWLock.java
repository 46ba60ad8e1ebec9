/*
 * Stress test for RWLock. main starts args[0] threads that share one tester, and so one lock. Each
 * thread loops forever, taking a write lock about one time in four and otherwise a read lock,
 * sometimes nesting one level deeper, and sleeping while the lock is held. m_readers and m_writers
 * count only outermost holders and change under the tester's monitor. checkCounters throws when
 * there is more than one writer, or readers and writers together; run prints the trace and exits
 * with status 1.
 */
package org.lantelin.utility;

import java.util.Random;

public class testRWLock implements Runnable {
    int m_readers = 0;
    int m_writers = 0;
    Random m_random;
    RWLock m_lock;
    private static final int MAX_RECURSION = 1;

    public testRWLock() {
        m_lock = new RWLock();
        m_random = new Random();
    }

    public void readerTest(int depth) throws InterruptedException {
        addReader(depth);
        // MAX_RECURSION of 1 limits nesting to a single extra read lock, taken about half the
        // time.
        if (depth < MAX_RECURSION && nextInt() % 2 == 0) {
            readerTest(depth+1);
        }
        // Holds the lock for 0 to 49 ms.
        Thread.sleep(nextInt() % 50);
        removeReader(depth);
    }

    public void writerTest(int depth) throws InterruptedException {
        addWriter(depth);
        if (depth < MAX_RECURSION) {
            // Case 0 nests a read lock inside the write lock and case 1 a second write lock; cases
            // 2 and 3 take nothing more.
            switch (nextInt() % 4) {
            case 0:
                System.out.println("writer acquiring read lock");
                readerTest(depth + 1);
                break;
            case 1:
                System.out.println("writer acquiring write lock");
                writerTest(depth + 1);
                break;
            default:
                break;
            }
        }
        Thread.sleep(nextInt() % 50);
        removeWriter(depth);
    }

    public void run() {
        try {
            while (true) {
                if (nextInt() % 4 == 0) {
                    writerTest(0);
                }
                else {
                    readerTest(0);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    synchronized public int nextInt() {
        return Math.abs(m_random.nextInt());
    }

    public void addReader(int depth) throws InterruptedException {
        // Taken outside the tester's monitor: a thread blocked here must not hold the monitor that
        // the synchronized remove methods need to release locks.
        m_lock.acquireReadLock();
        synchronized (this) {
            // Only depth 0 counts, so a thread's own nested acquisition doesn't look like a second
            // holder.
            if (depth == 0) {
                m_readers++;
            }
            checkCounters(depth);
        }
    }

    public void addWriter(int depth) throws InterruptedException {
        m_lock.acquireWriteLock();
        synchronized (this) {
            if (depth == 0) {
                m_writers++;
            }
            checkCounters(depth);
        }
    }

    /**
     * The counter is decremented and checked before the lock is released, all inside the monitor.
     * Otherwise another thread could acquire the lock and see a stale count, causing a false
     * failure.
     */
    public synchronized void removeReader(int depth) {
        if (depth == 0) {
            m_readers--;
        }
        checkCounters(depth);
        m_lock.releaseReadLock();
    }

    public synchronized void removeWriter(int depth) {
        if (depth == 0) {
            m_writers--;
        }
        checkCounters(depth);
        m_lock.releaseWriteLock();
    }

    private void checkCounters(int depth) {
        // Prints the counts whenever any holder is active.
        if (m_readers != 0 || m_writers != 0) {
            System.out.print("readers = ");
            System.out.print(m_readers);
            System.out.print(" writers = ");
            System.out.print(m_writers);
            System.out.print(" depth = ");
            System.out.print(depth);
            System.out.println();
        }
        if (m_writers > 1) {
            throw new RuntimeException("too many writers: " + m_writers);
        }
        if (m_readers > 0 && m_writers > 0) {
            throw new RuntimeException("readers and writers: " + m_readers + "/" + m_writers);
        }
    }

    public static void main(String args[]) {
        try {
            int count = Integer.parseInt(args[0]);
            testRWLock tester = new testRWLock();
            // Every thread runs the same tester, so they contend for one lock and one pair of
            // counters.
            for (int i = 0; i < count; i++) {
                (new Thread(tester)).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
