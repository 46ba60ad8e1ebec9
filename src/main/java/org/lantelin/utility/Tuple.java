/*
 * Fixed-length ordered group of objects that compares by value. equals and hashCode both walk
 * every element in order, so tuples can serve as hashtable keys. The 2-, 3- and 4-argument
 * constructors fill every slot. The size constructor leaves the slots null until setElement fills
 * them.
 */
package org.lantelin.utility;

public class Tuple {
    private Object[] m_elements;

    public Tuple(int size) {
        m_elements = new Object[size];
    }

    public Tuple(Object e1, Object e2) {
        this(2);
        m_elements[0] = e1;
        m_elements[1] = e2;
    }

    public Tuple(Object e1, Object e2, Object e3) {
        this(3);
        m_elements[0] = e1;
        m_elements[1] = e2;
        m_elements[2] = e3;
    }

    public Tuple(Object e1, Object e2, Object e3, Object e4) {
        this(4);
        m_elements[0] = e1;
        m_elements[1] = e2;
        m_elements[2] = e3;
        m_elements[3] = e4;
    }

    public void setElement(int index, Object obj) {
        m_elements[index] = obj;
    }
    public Object getElement(int index) {
        return m_elements[index];
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName()).append("{");

        for (int i = 0; i < m_elements.length; i++) {
            if (i > 0) {
                buf.append(",");
            }
            // Every element must be non-null here, since its toString is called.
            buf.append(m_elements[i].toString());
        }

        buf.append("}");
        return buf.toString();
    }

    public int hashCode() {
        int val = 0;

        for (int i = 0; i < m_elements.length; i++) {
            // Rotates val left by 8 bits, then XORs in the next element's hash, so order matters.
            // For element hashes 1 then 2: 0 becomes 1, then 1 rotates to 256 and 256 ^ 2 gives
            // 258.
            val = (val << 8 | val >>> 24) ^ m_elements[i].hashCode();
        }

        return val;
    }

    /**
     * True only when the lengths match and each pair of elements is equal by equals. A non-Tuple
     * argument fails the cast and returns false.
     */
    public boolean equals(Object obj) {
        try {
            Tuple t = (Tuple)obj;
            if (m_elements.length != t.m_elements.length) {
                return false;
            }

            for (int i = 0; i < m_elements.length; i++) {
                if (!m_elements[i].equals(t.m_elements[i])) {
                    return false;
                }
            }
        }
        catch (ClassCastException e) {
            return false;
        }

        return true;
    }
}
