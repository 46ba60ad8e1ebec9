package org.lantelin.utility;

import java.util.Hashtable;

/** A simple "Least Recently Used" cache.  The cache keeps a fixed number
    of objects.  If an object is requested and it isn't available, then
    the caller will need to get the object from its original source (such
    as creating it manually or reading it from an I/O resource).
*/
public class LRUCache {

    private Hashtable m_cache;
    private LinkedList m_lruList;
    private int m_maxSize;
    
    public LRUCache(int maxSize)
    {
        m_cache = new Hashtable();
        m_lruList = new LinkedList();
        m_maxSize = maxSize;
    }
    
    /**
     * Evicts the tail, the least recently used entry, only when the cache is exactly full; callers
     * hold the lock.
     */
    private void checkSize()
    {
        // With maxSize 0 nothing is evicted, so the cache grows without limit.
        if(m_maxSize > 0 && m_lruList.size() == m_maxSize) {
            LinkedList.Node node = m_lruList.tail();
            node.unlink();
            Pair pair = (Pair)node.value();
            m_cache.remove(pair.key());
        }
    }
    
    public Object get(Object key)
    {
        synchronized(m_lruList) {
            LinkedList.Node node = (LinkedList.Node)m_cache.get(key);
            if(node == null) {
                return null;
            }
            node.unlink();
            // Moves the hit to the head so the tail stays least recently used.
            m_lruList.push(node);
            return ((Pair)node.value()).value();
        }
    }
    
    public int maxSize()
    {
        return m_maxSize;
    }
    
    public void put(Object key, Object obj)
    {
        synchronized(m_lruList) {
            LinkedList.Node node = (LinkedList.Node)m_cache.get(key);
            if(node == null) {
                checkSize();
                node = m_lruList.push(new Pair(key, obj));
                m_cache.put(key, node);
            } else {
                ((Pair)node.value()).setValue(obj);
                node.unlink();
                m_lruList.push(node);
            }
        }
    }
    
    public void remove(Object key)
    {
        synchronized(m_lruList) {
            LinkedList.Node node = (LinkedList.Node)m_cache.get(key);
            if(node != null) {
                m_cache.remove(key);
                node.unlink();
            }
        }
    }
    
    public int size()
    {
        // Read without the lock.
        return m_lruList.size();
    }
    
    public void clear()
    {
        synchronized(m_lruList) {
            m_cache.clear();
            m_lruList.clear();
        }
    }
}
