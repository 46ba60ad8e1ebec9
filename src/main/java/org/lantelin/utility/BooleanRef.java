package org.lantelin.utility;

/** Wrapper class for passing boolean values by reference. */
public class BooleanRef {

    // Instance Variables
    private boolean m_value;

    // Construction
    public BooleanRef(boolean value)
    {
        // Holder is mutable so a callee can hand a result back through setValue.
        m_value = value;
    }

    // Access Methods
    public boolean getValue()
    {
        return m_value;
    }

    public void setValue(boolean value)
    {
        m_value = value;
    }
}
