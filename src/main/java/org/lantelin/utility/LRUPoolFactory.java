package org.lantelin.utility;

/** Basic interface for building items for the LRUPool (such as a 
    class instance, factory method, etc...).
    @see LRUPool */
public interface LRUPoolFactory {

    /**
     * Each call must return a new item; the pool indexes items by identity and equality.
     */
    LRUsable createPoolItem();
    
}
