/*
 * Uses the pool as a queue with an optional bound: put with a limit refuses an item once that many
 * are queued. Close blocks further puts but lets get drain what is queued, after which get throws.
 * A worker blocked in get is woken by close with ThreadPoolClosedException.
 */
package org.lantelin.coffee_server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ThreadPoolTest {
    @Test
    public void boundedPutAndCloseDrains() throws Exception {
        ThreadPool pool = new ThreadPool();
        assertTrue(pool.put("a", 2));
        assertTrue(pool.put("b", 2));
        // With limit 2, "a" and "b" fit, "c" is refused, and the size stays 2.
        assertFalse(pool.put("c", 2));
        assertEquals(2, pool.size());
        pool.close();
        assertTrue(pool.isClosed());
        try {
            // After close, even an unbounded put throws.
            pool.put("d");
            fail();
        } catch (ThreadPoolClosedException e) {
        }
        // Items queued before close still come out, in the order they were put.
        assertEquals("a", pool.get());
        assertEquals("b", pool.get());
        try {
            pool.get();
            fail();
        } catch (ThreadPoolClosedException e) {
        }
    }

    @Test
    public void closeWakesWaitingWorker() throws Exception {
        final ThreadPool pool = new ThreadPool();
        final Object[] got = new Object[1];
        Thread worker = new Thread() {
            public void run() {
                try {
                    got[0] = pool.get();
                    // The second get finds the queue empty and blocks until close wakes it.
                    pool.get();
                } catch (Exception e) {
                    // The item already taken is kept and the exception's class name is appended,
                    // so the assert sees both steps.
                    got[0] = got[0] + " " + e.getClass().getSimpleName();
                }
            }
        };
        worker.start();
        pool.put("job");
        // The pause lets the worker take "job" and block in its second get before close; join is
        // bounded so a missed wake-up fails the test instead of hanging it.
        Thread.sleep(100);
        pool.close();
        worker.join(5000);
        assertEquals("job ThreadPoolClosedException", got[0]);
    }
}
