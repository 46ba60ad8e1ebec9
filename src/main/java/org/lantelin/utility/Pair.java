package org.lantelin.utility;

/**
 A key value pair. Pair does not override equals() or hashCode(),
 so pairs are compared by identity.
 */
public final class Pair {
    public Pair(Object key, Object value) {
        m_key = key;
        m_value = value;
    }

    public Object key() {
        return m_key;
    }

    public Object value() {
        return m_value;
    }

    /**
     * Pairs use identity equality, so changing key or value never changes how a pair hashes.
     */
    public void setKey(Object key) {
        m_key = key;
    }

    public void setValue(Object value) {
        m_value = value;
    }

    private Object m_key;
    private Object m_value;
}
