package org.lantelin.utility;

import java.util.Hashtable;

/** A pool of "Least Recently Used" items, so that "but not very recently
    used" items can be preferred for implementing access to a specific
    resource.  The pool *tries* to have at least X items in the pool,
    growing as needed when no "available items" exist.
    
    The base premise is that there are times we want to access a resource,
    and if that resource is not recently used, then the information 
    associated with that resource is irrelevant, so we might want to 
    modify that resource ("use" it).
    
    In order for this to be useful, all items in the pool MUST implement
    the LRUsable interface, which will allow the pool management system to
    determine if a resource is available.
    
    Each LRUPool is tied to a particular "resource item" type, so a 
    particular LRUPool might deal with "PrivateImage" items, for example.
*/
public class LRUPool {

    private LinkedList m_list;
    private Hashtable m_hash;
    private LRUPoolFactory m_factory;
    private int m_minSize;
    private int m_maxSize;
    
    public LRUPool(LRUPoolFactory factory, int minSize)
    {
        // -1 means no upper limit.
        this (factory, minSize, -1);
    }
    
    public LRUPool(LRUPoolFactory factory, int minSize, int maxSize)
    {
        m_factory = factory;
        m_list = new LinkedList();
        m_hash = new Hashtable();
        m_minSize = minSize;
        m_maxSize = maxSize;
    }
    
    public synchronized void setMinSize(int minSize)
    {
        m_minSize = minSize;
    }
    
    public static class ClassFactory implements LRUPoolFactory {

        private Class m_itemClass;
        
        public ClassFactory(Class itemClass)
        {
            m_itemClass = itemClass;
        }
    
        public LRUsable createPoolItem()
        {
            try {
                // The class needs an accessible no-argument constructor; failures become a
                // RuntimeException that keeps only the message.
                return (LRUsable)m_itemClass.newInstance();
            } catch(Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
    }
    
    public synchronized void use(Object obj)
    {
        // The object must have come from this pool, or node is null and this throws.
        LinkedList.Node node = (LinkedList.Node)m_hash.get(obj);
        node.unlink();
        // Most recently used items go to the tail, so the scan from the head finds the oldest
        // first.
        m_list.append(node);
    }
    
    public synchronized Object getNextAvailable()
    {
        // Below the minimum, a new item is always created without checking existing ones.
        if(m_list.size() < m_minSize) {
            return newItem();
        }
        LinkedList.Node node = m_list.head();
        while(node != null) {
            LRUsable obj = (LRUsable)node.value();
            if(obj.isAvailableForUse()) {
                node.unlink();
                m_list.append(node);
                return obj;
            }
            node = node.next();
        }
        // Only when maxSize is positive can the pool refuse, returning null.
        if((m_maxSize > 0) && (m_list.size() >= m_maxSize)) {
            return null;
        }
        // no resources available--make a new one
        return newItem();
    }
    
    private Object newItem()
    {
        Object obj = m_factory.createPoolItem();
        LinkedList.Node node = m_list.append(obj);
        // Keyed by the item itself so use() can find its node.
        m_hash.put(obj, node);
        return obj;        
    }
    
    public int size()
    {
        return m_list.size();
    }
}
