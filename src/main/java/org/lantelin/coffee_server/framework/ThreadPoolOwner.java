package org.lantelin.coffee_server.framework;

import org.lantelin.coffee_server.util.ThreadPool;

/**
 * Provides a hook that services can use to get a thread pool, selected by a key.
 */
public interface ThreadPoolOwner {
    /**
     * The key is handed through unchanged, and what it selects is up to the implementation; the
     * same key need not always give the same pool.
     */
    ThreadPool getThreadPool(Object key);
}
