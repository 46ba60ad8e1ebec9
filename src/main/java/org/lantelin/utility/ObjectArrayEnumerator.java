/*
 * Enumerates the given array front to back, keeping the array itself rather than a copy;
 * nextElement past the end throws ArrayIndexOutOfBoundsException.
 */
package org.lantelin.utility;

import java.util.Enumeration;

public final class ObjectArrayEnumerator implements Enumeration {
    public ObjectArrayEnumerator(Object[] values) {
        m_values = values;
        m_index = 0;
    }

    public synchronized boolean hasMoreElements() {
        return m_index < m_values.length;
    }

    public synchronized Object nextElement() {
        return m_values[m_index++];
    }

    private Object[] m_values;
    private int m_index;
}
