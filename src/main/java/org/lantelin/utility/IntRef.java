package org.lantelin.utility;

/** Wrapper class for passing integer values by reference. */
public class IntRef {

    // Instance Variables
    private int m_value;

    // Construction
    public IntRef(int value)
    {
        // Holder is mutable so a callee can hand a result back through setValue.
        m_value = value;
    }

    // Access Methods
    public int getValue()
    {
        return m_value;
    }

    public void setValue(int value)
    {
        m_value = value;
    }

}
