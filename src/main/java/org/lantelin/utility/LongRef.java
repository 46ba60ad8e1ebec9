package org.lantelin.utility;

/**
 Wrapper class for a long.
 @see ObjectRef
 */
public class LongRef {
    /**
     * Mutable holder, so a callee can pass a long back through an argument.
     */
    public LongRef(long value) {
        m_value = value;
    }

    public long getValue() {
        return m_value;
    }

    public void setValue(long value) {
        m_value = value;
    }

    private long m_value;
}
